/*
 * Runs an export job driven by XML request files in an import directory. Each request file is
 * parsed into meta documents. For each document an ELO search is built from its external date,
 * insert date and mask id. Matching objects are read in pages of 200 and their document files are
 * downloaded into a new temporary folder. That folder is then moved into the document's export
 * path or into the import directory. A request file is deleted once all its documents are done,
 * and renamed to ".err" on failure.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class XMLExportAction extends ActionBase {    
    /**
     * Static and created on first use by getIxWrapper, so all instances share one connection.
     */
    private static ELOIXWrapper ixWrapper=null;
            
    /**
     * Returns the shared wrapper. On first call it builds it from the URL and credentials of the
     * first configured repository, with its own application ID. The connection is checked on every
     * call, including the first.
     */
    protected ELOIXWrapper getIxWrapper() throws Exception {
        ELOIXWrapper wrapper=ixWrapper;
        
        if(wrapper==null) {
            String appID="FTP4ELO XMLExporter";
        
            ELOIXConfig ixConfigSrc=ELOFtpConfig.getCurrentConfig().repositories().getELORepositories()[0];
        
            ELOIXConfig ixConfigDst=new ELOIXConfig();
            ixConfigDst.setApplicationID(appID);
            ixConfigDst.setUserName(ixConfigSrc.getUserName());
            ixConfigDst.setPassword(ixConfigSrc.getPassword());
            ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
        
            wrapper=new ELOIXWrapper(ixConfigDst);        
            wrapper.checkConnection();
            
            // The wrapper is cached only after checkConnection returned, so a failed first connect
            // leaves the field null and the next call tries again.
            ixWrapper=wrapper;
        } else
            wrapper.checkConnection();
        
        return wrapper;
    }
    
    public void destroy() {
        
    }
    
    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);
        
        boolean ret=true;
        
        // Document download is on when the action gives no value.
        boolean exportDocuments=getBool(action, "exportdocuments", true);
        getBool(action, "exportmetadata", false);
        
        
        try {
            File dir=new File(importDir.getPath());
            
            File[] files=dir.listFiles(new ExtensionFilter("*.xml",true));
            
            for(File xmlFile:files) {               
                if(logger.isInfoEnabled())
                    logger.info("Processing export document "+xmlFile.getName());
                
                // Errors inside this try affect only the current file: it is logged and renamed,
                // and the loop moves on to the next file.
                try {
                    // When checkExclusiveAccess returns false, the file is skipped without error
                    // and stays in place.
                    if(checkExclusiveAccess(xmlFile)) {
                        InputStream xmlStream=new FileInputStream(xmlFile);
                        
                        XMLMetaDocument[] docs=XMLMetaDocument.fromXmlFile(xmlFile,xmlStream);
                       
                        
                        for(XMLMetaDocument metadoc:docs) {
                            File exportBaseDir=null;
                            // Each document gets its own temporary folder under the TMP
                            // environment directory, named "Export-" plus the current time in
                            // milliseconds; downloads collect there before the folder is moved.
                            File exportTmpDir=new File(System.getenv("TMP"),"Export-"+System.currentTimeMillis());                            
                            logger.info("Creating new temporary export path: "+exportTmpDir.getPath());
                            
                            // A missing or empty export path falls back to the import directory
                            // itself.
                            if(metadoc.getExportPath()!=null && metadoc.getExportPath().length()>0) {
                                exportBaseDir=new File(metadoc.getExportPath());                            
                            } else
                                exportBaseDir=new File(importDir.getPath());
                            
                            if(!exportBaseDir.isDirectory())
                                exportBaseDir.mkdir();
                            
                            if(!exportTmpDir.isDirectory())
                                exportTmpDir.mkdir();
                                                        
                            FindOptions findOptions=new FindOptions();
                            FindByIndex fbi=new FindByIndex();
                            FindInfo findInfo=new FindInfo();
                            findInfo.setFindOptions(findOptions);
                            
                            // Only the criteria the request actually sets are added to the search.
                            if(metadoc.getExternalDate()!=null && metadoc.getExternalDate().length()>0)
                                fbi.setXDateIso(metadoc.getExternalDate());
                            
                            if(metadoc.getInsertDate()!=null && metadoc.getInsertDate().length()>0)
                                fbi.setIDateIso(metadoc.getInsertDate());
                            
                            if(metadoc.getMaskId()!=null && metadoc.getMaskId().length()>0)
                                fbi.setMaskId(metadoc.getMaskId());
                            
                            // The Sord member selector starts from the lean preset; the version
                            // bit is ORed into it only when documents are exported.
                            SordZ sordz=SordC.mbLean;
                            findInfo.setFindByIndex(fbi);
                                                        
                            // request the document version info as well
                            if(exportDocuments)
                                sordz.setBset(sordz.getBset()|0x40000000000000L);
                            
                            
                            
                            // Results come in pages of at most 200. totalIndex counts the objects
                            // already received and is passed as the start index of the next page,
                            // so after two full pages the third request starts at 400.
                            FindResult findResult=getIxWrapper().getIx().ix().findFirstSords(findInfo, 200, sordz);
                            
                            int totalIndex=0;
                            
                            while(true) {
                                
                                if(findResult.getSords()!=null && findResult.getSords().length>0) {
                                    logger.info("Found "+findResult.getSords().length+" objects ...");
                                    
                                    for(Sord sord:findResult.getSords()) {
                                        logger.info("Processing object #"+sord.getId()+" ...");
                                                                                
                                        // This branch is also taken when document export is turned
                                        // off, so the "no version" log line then appears for
                                        // objects that do have a version.
                                        if(sord.getDocVersion()!=null && exportDocuments) {
                                            try {
                                                logger.info("Downloading document file for object #"+sord.getId());
                                                DocVersion dv=sord.getDocVersion();
                                                String ext=dv.getExt();
                                                
                                                // Normalises the extension: "pdf" becomes ".pdf",
                                                // ".pdf" stays, and an empty extension leaves the
                                                // file with none, e.g. "Document$123.pdf".
                                                if(ext.length()>0 && !ext.startsWith("."))
                                                    ext="."+ext;
                                                
                                                File localFile=new File(exportTmpDir,"Document$"+sord.getId()+ext);
                                                
                                                ixWrapper.getIx().download(dv.getUrl(),localFile);
                                            } catch(Exception exDownload) {
                                                logger.error("Error while downloading the document: ",exDownload);
                                            }
                                        } else {
                                            logger.info("No version information for object "+sord.getId());
                                            logger.info("No document download necessary");
                                        }                                       
                                    }                                    
                                    
                                    totalIndex+=findResult.getSords().length;
                                }                                                                
                                                                
                                // The search is closed on the server once the last page has been
                                // read.
                                if(!findResult.isMoreResults()) {
                                    getIxWrapper().getIx().ix().findClose(findResult.getSearchId());
                                    break;
                                } else
                                    findResult=getIxWrapper().getIx().ix().findNextSords(findResult.getSearchId(), totalIndex, 200, sordz);
                            }
                            
                            // The temporary folder keeps its name inside the base directory.
                            // FileUtils.moveDirectory throws if that target already exists, which
                            // sends the request file to the ".err" path.
                            FileUtils.moveDirectory(exportTmpDir, new File(exportBaseDir,exportTmpDir.getName()));
                        }
                        
                        // Reached only after every document of the file was exported.
                        xmlFile.delete();
                    }                        
                }catch(Exception processEx) {
                    logger.error("Error while processing export file: "+xmlFile.getName(),processEx);
                    
                    File errFileName=new File(xmlFile.getParentFile(),xmlFile.getName()+".err");
                    logger.info("Renaming file "+xmlFile.getName()+" -->  "+errFileName.getName());
                    
                    // ".err" is appended to the full name, e.g. "orders.xml" becomes
                    // "orders.xml.err".
                    xmlFile.renameTo(errFileName);
                }
            }
            
            
        }catch(Exception ex){
            logger.error("General exception while collecting export files: ",ex);
        }
        
        // Failures are logged, per file and for the directory listing; the method returns true in
        // every case.
        return ret;
    }

}
