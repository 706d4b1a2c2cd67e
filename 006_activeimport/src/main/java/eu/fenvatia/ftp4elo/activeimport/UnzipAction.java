/*
 * Scans an import directory, recursively if configured, for archives whose names match the
 * configured extensions (default *.zip) and extracts each one. A password selects the zip4j path,
 * which can open encrypted archives; otherwise entries are streamed with java.util.zip. Both paths
 * share the same rules: every entry must resolve inside the output folder, and a successful
 * archive is deleted. On any failure the files already written are deleted and the archive gets an
 * .err suffix. With createdirectories, each archive is extracted into a name.tmp folder that is
 * then renamed, optionally followed by a name.importdir signal file.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Extracts files from a zip archive to a given output folder.
 *
 */
@FileBasedAction
public class UnzipAction extends ActionBase
{
    /**
     * Set by destroy; execute checks it before each archive, so an archive already being extracted
     * finishes but no further one starts.
     */
    private boolean shutdownFlag = false;

    public UnzipAction()
    {
    }

    public void destroy()
    {
        this.shutdownFlag = true;
    }

    @Override
    public boolean execute(ImportDir importDir, ImportAction action)
    {
        initLogger(importDir);
        boolean ret = true;
        String extensions = null;
        File outputDir = null;
        boolean createDirectories = false;
        File dir = new File(importDir.getPath());
        // Signal files are written only when createdirectories is also true.
        boolean writeXmlSignalFiles = super.getBool(action, "writesignalfiles", false);

        String archiveDir = action.getString("archivedir");
        action.getString("archivesubdir");
        String password = action.getString("password");
        boolean isArchive = ((archiveDir != null) && (archiveDir.trim().length() > 0));
        File archiveDirFile = isArchive ? new File(archiveDir) : null;
        boolean recursive = getBool(action, "recursive", false);

        if(archiveDirFile != null && !archiveDirFile.isAbsolute()) archiveDirFile = new File(importDir.getPath(), archiveDir);

        if(action.hasParameter("extensions")) extensions = action.getString("extensions");
        if(action.hasParameter("createdirectories")) createDirectories = Boolean.parseBoolean(action.getString("createdirectories"));
        if(action.hasParameter("outputdir"))
        {
            outputDir = new File(action.getString("outputdir"));
            // A relative outputdir is resolved against the import directory; it is overridden when
            // createdirectories is true, because each archive then gets its own folder beside it.
            if(!outputDir.isAbsolute()) outputDir = new File(dir, outputDir.getPath());
        }
        if((extensions == null)||(extensions.length() == 0)) extensions = "*.zip";

        // Directories among the matches are skipped; an exception for one archive is logged and
        // the loop goes on, so execute returns true even when archives fail.
        for(File zipFile : ActionBase.listFiles(dir, new ExtensionFilter(extensions, true), recursive))
        {
            if(!zipFile.isDirectory())
            {
                if(!this.shutdownFlag)
                {
                    if(logger.isInfoEnabled()) logger.info("Trying to unzip " + zipFile.getName() + " ...");
                    //try to unzip file
                    try
                    {
                        // A non-empty password selects zip4j; an empty string counts as no
                        // password.
                        if((password != null) && (password.length() > 0)) this.unzipFile(zipFile, createDirectories, outputDir, writeXmlSignalFiles, password);
                        else this.unzipFile(zipFile, createDirectories, outputDir, writeXmlSignalFiles);
                    }
                    catch(Exception ex)
                    {
                        if(logger.isErrorEnabled()) logger.error("Error while unzipping " + zipFile.toString() + ": ", ex);
                    }
                }
                else break;
                
            }
        }

        return ret;
    }

    /**
     * Extracts with zip4j, which also handles encrypted archives; an encrypted archive with no
     * password fails before any entry is written.
     */
    private void unzipFile(File zipFile, boolean createDirectories, File specifiedOutputDir, boolean writeXmlSignalFiles, String password) throws Exception
    {
        ArrayList<File> alOutputFiles = new ArrayList<>();

        try
        {
            // The default output is the folder that holds the archive.
            File outputDir = (specifiedOutputDir == null) ? zipFile.getParentFile() : specifiedOutputDir;
            File moveToDir = null;

            if(createDirectories)
            {
                // Strips only the last extension: orders.zip gives orders, extracted first into
                // orders.tmp beside the archive; the final name appears only after every entry and
                // the archive deletion have succeeded.
                String fn = zipFile.getName();
                if(fn.contains("."))fn = fn.substring(0, fn.lastIndexOf("."));
                moveToDir = new File(zipFile.getParent(), fn);
                outputDir = new File(zipFile.getParent(), fn + ".tmp");
                outputDir.mkdir();
            }

            ZipFile zf = new ZipFile(zipFile);

            if(zf.isEncrypted())
            {
                if((password!=null)&&(password.length()>0)) zf.setPassword(password);
                else throw new Exception("ZIP file is encrypted. No password given.");
            }

            // Loop through all the fileHeaders
            for (int i = 0; i < zf.getFileHeaders().size(); i++) 
            {
                FileHeader fileHeader = (FileHeader)zf.getFileHeaders().get(i);
                // Each entry path is checked before extraction and recorded for cleanup; directory
                // entries are recorded too, but cleanup skips them because it deletes only files.
                File outputFile = resolveEntryFile(outputDir, fileHeader.getFileName());
                alOutputFiles.add(outputFile);
                // zip4j takes the folder to extract into and adds the entry's path itself
                zf.extractFile(fileHeader, outputDir.toString());
            }

            // A failed delete also lands in the catch, which then removes the extracted files and
            // renames the archive.
            Files.delete(zipFile.toPath());

            if(moveToDir != null)
            {
                outputDir.renameTo(moveToDir);
                outputDir=moveToDir;
            }

            // The signal file is a sibling of the final folder, e.g. orders.importdir next to
            // orders.
            if(writeXmlSignalFiles && createDirectories)
            {
                File signalFile = new File(outputDir.getPath() + ".importdir");
                signalFile.createNewFile();
            }
        }
        catch(Exception ex)
        {
            //remove all files that have been added before unzipping failed
            for (File delFile : alOutputFiles) {
                // Only files are removed; directories created during extraction, including the
                // .tmp folder, remain.
                if (delFile.isFile()) delFile.delete();
            }

            //rename zipFile to make it unavailable to further processing
            File errFileName = new File(zipFile.toString() + ".err");
            zipFile.renameTo(errFileName);

            //rethrow exception
            throw ex;
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links: with output /in/x,
     * entry a/b.txt passes, while ../y.txt resolves to /in/y.txt, lacks the /in/x/ prefix and
     * throws IOException. The separator is appended so that a sibling such as /in/xy does not
     * match by prefix.
     */
    private static File resolveEntryFile(File outputDir, String entryName) throws IOException
    {
        File outputFile = new File(outputDir, entryName);
        String basePath = outputDir.getCanonicalPath();
        String filePath = outputFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if(!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) throw new IOException("Zip entry is outside of the output directory: " + entryName);
        return outputFile;
    }

    /**
     * Streams entries through ZipInputStream with a 64 KiB buffer; this path does no password
     * handling.
     */
    private void unzipFile(File zipFile, boolean createDirectories, File specifiedOutputDir, boolean writeXmlSignalFiles) throws Exception
    {
        ZipInputStream zis = null;
        ArrayList<File> alOutputFiles = new ArrayList<>();
        byte[] buffer = new byte[65536];

        try
        {
            File outputDir = (specifiedOutputDir == null) ? zipFile.getParentFile() : specifiedOutputDir;
            File moveToDir = null;

            if(createDirectories)
            {
                String fn = zipFile.getName();
                if(fn.contains("."))fn = fn.substring(0, fn.lastIndexOf("."));
                moveToDir = new File(zipFile.getParent(), fn);
                outputDir = new File(zipFile.getParent(), fn + ".tmp");
                outputDir.mkdir();
            }

            zis = new ZipInputStream(new FileInputStream(zipFile));

            for(ZipEntry entry; (entry = zis.getNextEntry()) != null;)
            {                
                // Directory entries are also checked, then created with mkdirs but not recorded,
                // so cleanup never removes them.
                File outputFile = resolveEntryFile(outputDir, entry.getName());
                if(entry.isDirectory())
                {
                    outputFile.mkdirs();
                    continue;
                }
                // Parent folders are created because a file entry may come before its directory
                // entry, or have none; the file is recorded before writing, so a partly written
                // file is also deleted on failure.
                outputFile.getParentFile().mkdirs();
                alOutputFiles.add(outputFile);
                FileOutputStream fos = null;

                try
                {
                    fos = new FileOutputStream(outputFile);
                    int read;

                    // read returns -1 at the end of the current entry, which ends the copy and
                    // lets getNextEntry move on.
                    while((read = zis.read(buffer, 0, buffer.length)) > 0)
                    {
                        fos.write(buffer, 0, read);
                    }
                }
                finally
                {
                    if(fos != null)
                    {
                        fos.close();
                        fos = null;
                    }
                }
            }
            // The stream is closed and cleared before the archive is deleted, so the archive is no
            // longer held open and the finally block skips it.
            zis.close();
            zis = null;

            Files.delete(zipFile.toPath());

            if(moveToDir != null)
            {
                outputDir.renameTo(moveToDir);
                outputDir=moveToDir;
            }

            if(writeXmlSignalFiles && createDirectories)
            {
                File signalFile = new File(outputDir.getPath() + ".importdir");
                signalFile.createNewFile();
            }
        }
        catch(Exception ex)
        {
            //remove all files that have been added before unzipping failed
            for (File delFile : alOutputFiles) {
                if (delFile.isFile()) delFile.delete();
            }

            //close ZipInputStream
            if(zis != null)
            {
                zis.close();
                zis = null;
            }

            //rename zipFile to make it unavailable to further processing
            File errFileName = new File(zipFile.toString() + ".err");
            zipFile.renameTo(errFileName);

            //rethrow exception
            throw ex;
        }
        finally
        {
            // Closes the stream only if neither the success path nor the catch block has already
            // closed and cleared it.
            if(zis != null) zis.close();
        }
    }
}
