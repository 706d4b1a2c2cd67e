/*
 * Runs a pattern-driven analysis over the matching files of an import directory. execute resolves
 * a pattern file, builds a Profile from the action's boolean parameters and hands each file to a
 * Processor. Files that process cleanly move into month-named archive folders when the profile has
 * an archive dir, and failing files move into its error dir. destroy raises a flag that the loop
 * checks before each file, and the Processor's temp dir is cleaned up on every exit. executeOnFile
 * separately decrypts a PDF and prints each page's text to standard output.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.cold.PatternFile;
import eu.fenvatia.ftp4elo.activeimport.cold.Processor;
import eu.fenvatia.ftp4elo.activeimport.cold.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Analyzes PDF documents
 */
public class PDFAnalyzerAction extends ActionBase {
  /**
   * Raised by destroy and read before each file, so a running batch stops after the current file.
   */
  private boolean shutdownFlag= false;

  public void destroy() {
    this.shutdownFlag= true;
    
  } // destroy
  
  private void executeOnFile(File file, ImportAction ia)
   throws FileNotFoundException
        , IOException
        , BadSecurityHandlerException
        , CryptographyException {
    // Read from the password parameter; only used when the document turns out to be encrypted.
    PDDocument doc= null;
    String pdfPassword= ia.getString("password");
    
    try {
      doc= PDDocument.load(file);
      
      // Encrypted documents can only be read with the configured password
      if (doc.isEncrypted()) {
        // An encrypted file without a non-empty password, or one whose permissions forbid
        // extraction, fails with IOException, and finally still closes it.
        if ((pdfPassword != null) && (pdfPassword.length()>0)) {
          StandardDecryptionMaterial sdm = new StandardDecryptionMaterial(pdfPassword);
              
          doc.openProtection(sdm);
            
          AccessPermission ap = doc.getCurrentAccessPermission();
            
          if (!ap.canExtractContent()) {
            throw new IOException("You do not have permission to extract text");
          }
        } else {
          throw new IOException("PDF seems to be protected by a password. Provide it to me");  
        } // else
     } // if encrypted     
      
     PDFTextStripper stripper = new PDFTextStripper();
        
     // Pages count from zero here but from one in PDFTextStripper, so i=0 extracts page 1 only,
     // with start and end set to the same page.
     for (int i= 0; i < doc.getNumberOfPages(); i++) {
       ByteArrayOutputStream bos= new ByteArrayOutputStream();
       PrintWriter writer= new PrintWriter(bos);
 
       stripper.setStartPage(i+1);
       stripper.setEndPage(i+1);
       stripper.writeText(doc, writer);
       writer.flush();
       
       // The bytes are decoded with the platform default charset, the same one the PrintWriter
       // used to encode them.
       String fulltext= new String(bos.toByteArray());
       if (fulltext.length()>0) {
         System.out.println(fulltext);
       } // if
       
       bos.close();
       writer.close();
     } // for each page  

    } finally {
      if (doc != null) doc.close(); 
    } // finally
  } // executeOnFile
  
  
  
  public static void main(String[] args) {
    ImportAction action= new ImportAction();
    action.parameters().put("patternfile", "E:\\Testdaten\\COLD\\Patterns_Lieferschein.xml");
    
    ImportDir dir= new ImportDir();
    dir.setPath("E:\\TestDaten\\COLD");
    
    PDFAnalyzerAction aa= new PDFAnalyzerAction();
    
    aa.execute(dir, action);
  } // main -- TEST --
  
  
  
  /**
   * Import data
   * @param importDir
   * @param ia
   * @return
   */
  @Override
  public boolean execute(ImportDir importDir, ImportAction ia) {
    this.initLogger(importDir);
    // Stays false unless the file loop finishes; an outer exception or a missing pattern file
    // leaves it false.
    boolean ret= false;
    String extensions= "*.pdf";
    String outputDir= null;
    boolean exportMetadata= super.getBool(ia, "exportmetadata", false);
    boolean exportTextFiles= super.getBool(ia, "exporttextfiles", false);
    boolean clipPages= super.getBool(ia, "clippages", false);
    boolean unclipPages= super.getBool(ia, "unclippages", false);
    boolean convertToPDFA= super.getBool(ia, "usepdfabmode", false);
    String spatternFile= null;
    
    if (ia.hasParameter("extensions"))
      extensions= ia.getString("extensions");
    
    if (ia.hasParameter("outputdir"))
      outputDir= ia.getString("outputdir");
    
    if (ia.hasParameter("patternfile"))
      spatternFile= ia.getString("patternfile");
    
    Processor processor= null;
      
    try {
      File dir= new File(importDir.getPath());
      File[] fileArray= dir.listFiles(new ExtensionFilter(extensions, true));
      
      if ((spatternFile != null) && (spatternFile.length()>0)) {
         File patternFile= null;
          
         // A bare name without / or \ is looked up in ELOFtpGlobals.ConfigDir, e.g. "Patterns.xml"
         // becomes ConfigDir/Patterns.xml; anything else is used as a path.
         if (!spatternFile.contains("/") && !spatternFile.contains("\\")) {
           patternFile= new File(ELOFtpGlobals.ConfigDir, spatternFile);
         } else {
           patternFile= new File(spatternFile);
         } // else
        
         PatternFile pfile= PatternFile.fromFile(patternFile);
         
         if (logger.isInfoEnabled())
           logger.info("Using pattern file " + patternFile.toString());
         
         Profile profile= new Profile();
         // Without outputdir, the import directory itself serves as the master directory.
         if ((outputDir != null) && (outputDir.length()>0))
           profile.setMasterDir(outputDir);
         else
           profile.setMasterDir(importDir.getPath());
           
         profile.mkdirs();
         profile.setWriteMetaFile(exportMetadata);
         profile.setFullText(exportTextFiles);
         profile.setClipPages(clipPages);
         profile.setUnclipPages(unclipPages);
         profile.setConvertToPDFA(convertToPDFA);
         
         processor= new Processor(profile, pfile);
         
         int index= 0;
         // Archive folders are named by the year and month of the file's last-modified time; the
         // second format prefixes archive file names on a clash.
         SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM");
         SimpleDateFormat sdfRename= new SimpleDateFormat("yyyyMMddHHmmss");
         
         
         for (File pdfFile: fileArray) {
           if (this.shutdownFlag) break;
           
           if (logger.isInfoEnabled()) 
             logger.info("Processing PDF document " + pdfFile.getName());
          
           // Directories, and files without exclusive access, are skipped and stay in place for a
           // later run.
           if (pdfFile.isFile() && FileLockChecker.checkExclusiveAccess(pdfFile, true)) {
             try {
               processor.processFile(pdfFile);
               
               if ((profile.getArchiveDir() != null) && (profile.getArchiveDir().length()>0)) {
                 GregorianCalendar gcal= (GregorianCalendar) GregorianCalendar.getInstance();
                 gcal.setTimeInMillis(pdfFile.lastModified());
                
                 Date lmd= gcal.getTime();
                 String arcDirName= sdf.format(lmd);
                 File arcDir= new File(profile.getArchiveDir(), arcDirName);
                 File arcFile= new File(arcDir, pdfFile.getName());
                 if (!arcDir.isDirectory()) arcDir.mkdirs();
                 
                 // Resolves name clashes in the archive folder: the first retry uses
                 // timestamp_name, later ones timestamp_1_name, timestamp_2_name and so on, until
                 // a free name is found.
                 int idx= 0;
                 while (arcFile.isFile()) {
                   arcFile= new File(arcFile.getParentFile(), sdfRename.format(lmd) + "_" +  (idx > 0 ? Integer.toString(idx) + "_" : "") + pdfFile.getName());
                   idx++;   
                 }
                 
                 pdfFile.renameTo(arcFile);
               } // if
             } catch (Exception ex) {
               // Any failure while processing or archiving moves the file into the profile's error
               // dir under its original name, and the loop goes on with the next file.
               logger.error("Error while analyzing PDF file: " + pdfFile.getName(), ex);
               
               File errDir= new File(profile.getErrorDir());
               File errFile= new File(errDir, pdfFile.getName());
               if (!errDir.isDirectory()) errDir.mkdirs();
               
               pdfFile.renameTo(errFile);
             } // except
            } // if PDF-file
         } // for each PDF in speified dir
         // Reached even when single files failed, because those failures are handled inside the
         // loop.
         ret= true;
       } else return false;
      
    } catch (Exception ex) {
      logger.error("Error while executing analyzer action: ", ex);
    } // except
    finally {
     // Runs on the early return and after exceptions too; processor is still null when no pattern
     // file was given.
     if (processor != null) processor.cleanupTempDir();
    } // finally
    
    return ret;
  } // execute
} // PDFAnalyzerAction
