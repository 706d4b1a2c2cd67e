/*
 * Holds the result of discovering import files: the names of missing document, signature,
 * attachment and link files in separate lists, plus the files found. The found files can be
 * checked for locks and zero length.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;

import java.io.File;
import java.util.ArrayList;

public class XMLDiscoverFilesInfo {
    
    public ArrayList<String> MissingDocFiles=new ArrayList<String>();
    public ArrayList<String> MissingSigFiles=new ArrayList<String>();
    public ArrayList<String> MissingAttFiles=new ArrayList<String>();
    public ArrayList<String> MissingLinkFiles=new ArrayList<String>();
    
    public ArrayList<File> FoundFiles=new ArrayList<File>();       
    
    /**
     * Merges the four lists in the order document, signature, attachment, link and keeps the first
     * occurrence of each name, so a name missing from two lists appears once.
     */
    public ArrayList<String> allMissingFiles() {
        ArrayList<ArrayList<String>> lists=new ArrayList<ArrayList<String>>();
        ArrayList<String> ret=new ArrayList<String>();
        
        lists.add(MissingDocFiles);
        lists.add(MissingSigFiles);
        lists.add(MissingAttFiles);
        lists.add(MissingLinkFiles);
        
        for(ArrayList<String> arr: lists) {
            for(String missingFile:arr) {
                if(!ret.contains(missingFile))
                    ret.add(missingFile);
            }
        }
        
        return ret;
    }
    
    public File[] getLockedFiles() {
        ArrayList<File> ret=new ArrayList<File>();
        
        for(File f:FoundFiles) {
            // A found file counts as locked when FileLockChecker cannot get exclusive access to
            // it.
            if(!FileLockChecker.checkExclusiveAccess(f))
                ret.add(f);
        }
        
        return ret.toArray(new File[0]);            
    }
    
    public File[] getEmptyFiles() {
        ArrayList<File> ret=new ArrayList<File>();
        
        for(File f:FoundFiles) {
            // The isFile check keeps directories out; only regular files of zero bytes are
            // returned.
            if(f.isFile() && f.length()==0)
                ret.add(f);
        }
        
        return ret.toArray(new File[0]);        
       
    }
    
    public boolean areFilesMissing() {
        if(MissingDocFiles.size()>0 ||
                MissingSigFiles.size()>0 ||
                MissingAttFiles.size()>0 ||
                MissingLinkFiles.size()>0)
            return true;
        
        return false;
    }

}
