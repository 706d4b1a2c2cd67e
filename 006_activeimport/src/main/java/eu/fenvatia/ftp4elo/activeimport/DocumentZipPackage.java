/*
 * Reads a ZIP package in which each document sits in a folder whose name starts with "BCD-". Each
 * folder holds one document file and optionally a Metadata.xml, and the entries are grouped per
 * folder. The constructor only indexes entries. expand extracts them into per-folder
 * subdirectories of one temporary directory, created on first use, and fills the Local*File
 * fields. close deletes that directory and closes the ZIP, so it must come after all use of the
 * extracted files. The static writeTo packs local files back into the same folder layout that init
 * reads.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *
 * Operations on ZIP packages with documents (pdf or whatever) and metadata  
 *
 */
public class DocumentZipPackage {
    
    /**
     * One folder of the package: the ZIP entries are set while indexing, and the local files are
     * set only by expand.
     */
    public class DocumentZipEntry {
        /**
         * Folder name with the case it had when first seen in the ZIP; expand uses it as the
         * subdirectory name and writeTo as the folder name.
         */
        public String EntryId = null;
        public File LocalDocumentFile = null;
        public File LocalMetadataFile = null;
        public ZipEntry DocumentEntry = null;
        public ZipEntry MetadataEntry = null;
    }

    /**
     * Keyed by the lower-cased folder name, so "BCD-a/x.pdf" and "BCD-A/Metadata.xml" merge into
     * one entry.
     */
    private HashMap<String, DocumentZipEntry> documents=new HashMap<String, DocumentZipEntry>();
    /**
     * Null until the first expand and reset to null by close, so a later expand creates a fresh
     * directory.
     */
    private File localDirectory=null;
    private ZipFile zipFile=null;

    public DocumentZipPackage(String sFileName) throws IOException {
        init(new File(sFileName));
    }
    
    public DocumentZipPackage(File file) throws IOException {
        init(file);
    }
    
    /**
     * Deletes the extracted files before closing the ZIP; the Local*File fields of the entries
     * still hold the now deleted paths.
     */
    public void close() throws IOException {
        if(this.localDirectory!=null) {
            deleteDir(this.localDirectory);
            this.localDirectory=null;
        }
        this.zipFile.close();
    }
    
    public HashMap<String, DocumentZipEntry> getDocuments() {
        return this.documents;
    }    
    
    /**
     * Depth-first delete that stops at the first child it cannot remove and returns false, leaving
     * the remaining files in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }    
    
    public void expand() throws IOException {
        for(Map.Entry<String, DocumentZipEntry> doc : documents.entrySet()) {
            expand(doc.getValue());
        }
    }
    
    public void expand(DocumentZipEntry dze) throws IOException {
        if(this.localDirectory==null) {
            // createTempFile reserves a unique name as a file; deleting that file lets mkdirs
            // below reuse the name as a directory.
            this.localDirectory = File.createTempFile("DZE", null);
            if(this.localDirectory.isFile()) {
                this.localDirectory.delete();
            }
        }
        
        File expandDir = new File(this.localDirectory,dze.EntryId);
        String sBasePath = this.localDirectory.getCanonicalPath() + File.separator;
        // EntryId comes from the ZIP and may contain ".." segments; comparing canonical paths,
        // with a trailing separator, rejects any folder that resolves outside the temp directory.
        if(!expandDir.getCanonicalPath().startsWith(sBasePath)) {
            throw new IOException("Entry directory " + dze.EntryId + " is outside of the expand directory");
        }
        expandDir.mkdirs();
        
        if(dze.DocumentEntry!=null) {
            // Only the last name segment of the entry is kept, so the file lands directly inside
            // expandDir.
            dze.LocalDocumentFile = expand(dze.DocumentEntry,new File(expandDir,new File(dze.DocumentEntry.getName()).getName()));
        }
        if(dze.MetadataEntry!=null) {
            dze.LocalMetadataFile = expand(dze.MetadataEntry,new File(expandDir,new File(dze.MetadataEntry.getName()).getName()));
        }        
    }
    
    /**
     * Copies the entry in 16 KiB chunks until read reports the end of the stream.
     */
    private File expand(ZipEntry ze,File outputFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = this.zipFile.getInputStream(ze);
            os = new FileOutputStream(outputFile);
            int read = 0;
            byte[] buffer = new byte[16384];
            while((read = is.read(buffer,0,buffer.length))>0) {
                os.write(buffer,0,read);
            }            
        } finally {
            if(is!=null) try { is.close(); } catch(Exception ex) { }
            if(os!=null) try { os.close(); } catch(Exception ex) { } 
            
            // getTime gives -1 when the entry has no timestamp. Because this runs in finally, the
            // time is also set after a failed copy.
            if(ze.getTime()>=0) {
                outputFile.setLastModified(ze.getTime());
            }
        }
        return outputFile;
    }

    private void init(File file) throws IOException {
        this.zipFile = new ZipFile(file,ZipFile.OPEN_READ);
        Enumeration<? extends ZipEntry> al = this.zipFile.entries();
        
        while(al.hasMoreElements()) {
            ZipEntry ze = al.nextElement();
            if(ze.isDirectory()) continue;
            
            String sName = ze.getName();
            
            // A name without "/" keeps an empty folder name and is skipped by the prefix test
            // below.
            String sDirName = "";
            if(sName.contains("/")) {
                sDirName = sName.substring(0,sName.lastIndexOf("/"));
                sName = sName.substring(sName.lastIndexOf("/")+1);
            }
            
            // Only the last folder level counts. "BCD-7/scan.pdf" gives folder "BCD-7" and is
            // kept, while "x/BCD-7/scan.pdf" gives "x/BCD-7" and is skipped.
            if(sDirName.startsWith("BCD-")) {
                DocumentZipEntry dze = null;              
                
                if(this.documents.containsKey(sDirName.toLowerCase())) {
                    dze = this.documents.get(sDirName.toLowerCase());
                } else {
                    dze = new DocumentZipEntry();
                    dze.EntryId = sDirName;
                    this.documents.put(sDirName.toLowerCase(),dze);
                }
                
                
                
                // Any other file name counts as the document; if a folder has several, the one
                // enumerated last wins.
                if(sName.compareToIgnoreCase("Metadata.xml")==0) {
                    dze.MetadataEntry = ze;
                } else {
                    dze.DocumentEntry = ze;
                }               
            }    
        }
    }    
    
    public static void writeTo(List<DocumentZipEntry> documents,File zipFile) throws Exception {
        ZipOutputStream zout = null;
        // The archive is written to a sibling .tmp file and replaces the target only once it is
        // complete, so a failed write leaves an existing target untouched.
        File tmpFile = new File(zipFile.getAbsolutePath() + ".tmp");
        
        byte[] buffer = new byte[16384];
        
        try {
            zout = new ZipOutputStream(new FileOutputStream(tmpFile));
            for(DocumentZipEntry doce: documents) {
                for(File file : new File[] { doce.LocalDocumentFile,doce.LocalMetadataFile}) {
                    if(file!=null) {
                        ZipEntry ze = new ZipEntry(doce.EntryId + "/" + file.getName());
                        ze.setTime(file.lastModified());
                        // Fixed low compression level, applied to every entry.
                        zout.setLevel(2);
                        zout.putNextEntry(ze);
                        FileInputStream fin = null;
                        try {
                            fin = new FileInputStream(file);
                            int read = 0;
                            while((read = fin.read(buffer, 0, buffer.length))>0)
                                zout.write(buffer,0,read);
                        } finally {
                            if(fin!=null) fin.close();
                        }                        
                    }
                }
            }
            zout.close();
            zout=null;
            // The existing target is removed first because renameTo may refuse to overwrite it.
            if(zipFile.isFile())
                zipFile.delete();
            if(!tmpFile.renameTo(zipFile))
                throw new IOException("Could not rename " + tmpFile.getAbsolutePath() + " to " + zipFile.getAbsolutePath());
        } catch(Exception ex) {
            // zout is still set only if the failure happened before the archive was closed; in
            // that case the partial temp file is removed before rethrowing.
            if(zout!=null) {
                zout.close();
                zout=null;
                if(tmpFile.isFile())
                    tmpFile.delete();
            }
            
            throw ex;
        } finally {
            if(zout!=null) {
                zout.close();
            }
        }
    }    

}
