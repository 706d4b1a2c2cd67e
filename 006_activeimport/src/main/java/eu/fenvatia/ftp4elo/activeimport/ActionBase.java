package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Base implementation for actions 
 *
 */
public abstract class ActionBase implements Action {
    /**
     * Logger for the action 
     */
    protected Logger logger=null;
    /**
     * Logger for the action (Alias for logger)
     */
    protected Logger log=null;    
    /**
     * Set TRUE for using the "global" logger,
     * set FALSE for using the directory specific logger
     */
    protected boolean sharedLogger=true;

    @Override
    public void initLogger() {
        this.initLogger(null);
    }
    
    /**
     * Builds the logger once; later calls keep the first logger even if a different import
     * directory is passed.
     */
    protected void initLogger(ImportDir importDir) {
        
        if(this.logger==null) {
            String sLoggerName = null;
            if(importDir!=null) {
                // A per-directory logger name is the directory's logger name plus the class name,
                // so its settings can be tuned under that directory's logger hierarchy.
                sLoggerName = importDir.getLoggerName() + "." + this.getClass().getCanonicalName();
            } else {
                sLoggerName = ImportDir.class.getName();
            }
            this.logger = LoggerFactory.getLogger(sLoggerName);
            this.log = this.logger;

            // Set to false whenever a logger is created here, including the no-directory case that
            // uses the ImportDir class name.
            this.sharedLogger = false;
        }        
    }
    
    /**
     * Intentionally does nothing; the logger comes only from initLogger.
     */
    public void setLogger(Logger log) {
        // ignore 
    }         
    
    @Override
    public boolean getBool(ImportAction importAction,String name,boolean bDefault) {
        boolean bRet=bDefault;
        if(importAction.parameters().containsKey(name)) {
            // Only "1" or "true" in any case count as true; any other present value, including
            // "yes", gives false rather than the default.
            bRet = importAction.parameters().get(name).compareToIgnoreCase("1")==0 || importAction.parameters().get(name).compareToIgnoreCase("true")==0;
        }
        return bRet;
    }    
    
    @Override
    public int getInteger(ImportAction importAction,String name,int iDefault) {
        int iRet=iDefault;
        if(importAction.parameters().containsKey(name)) {
            try
            {
                // A present but non-numeric value such as "12a" falls back to the default instead
                // of failing.
                iRet=Integer.parseInt(importAction.parameters().get(name));
            } catch(Exception ex) {
                iRet=iDefault;
            }
        }
        return iRet;
    }    

    @Override
    public String getString(ImportAction importAction,String name,String sDefault) {
        return importAction.getString(name,sDefault);
    }        
    
    /**
     * Test for a file if it can be locked for exclusive access
     * @param file A file that should be checked
     * @return TRUE if the file could be locked, FALSE otherwise
     */
    public boolean checkExclusiveAccess(java.io.File file) {
        return FileLockChecker.checkExclusiveAccess(file);
    }
    
    public String parseArchiveSubDir(String sArchiveSubDir) throws Exception {
        if(sArchiveSubDir!=null && sArchiveSubDir.length()>0) {
            // Expressions are evaluated by the parser; only plain strings get the #-placeholder
            // substitution below.
            if(ExpressionParser.isExpression(sArchiveSubDir)) {
                sArchiveSubDir = ExpressionParser.EvalAsString(sArchiveSubDir, new ExpressionDictionary());
            } else {
                Date dt = new Date();
                GregorianCalendar gcal = new GregorianCalendar();
                gcal.setTime(dt);

                // Replace #-prefixed date/time placeholders 
                String[] keys ={"yyyy","MM","dd","HH","mm","ss","ms","guid"};
                // Calendar months are zero-based, so one is added: January gives 1, padded to
                // "01".
                String[] values={Integer.toString(gcal.get(Calendar.YEAR)),Integer.toString(gcal.get(Calendar.MONTH)+1),Integer.toString(gcal.get(Calendar.DAY_OF_MONTH)),
                                    Integer.toString(gcal.get(Calendar.HOUR_OF_DAY)),Integer.toString(gcal.get(Calendar.MINUTE)),Integer.toString(gcal.get(Calendar.SECOND)),
                                    Integer.toString(gcal.get(Calendar.MILLISECOND)),UUID.randomUUID().toString()};
                for(int i=0;i<keys.length;i++) {
                    // Pads one-digit values to two digits, e.g. 7 seconds becomes "07";
                    // milliseconds are padded only to two digits, so 5 gives "05" but 123 stays
                    // "123".
                    if(values[i].length()==1) values[i]="0"+values[i];
                    // Keys are replaced in array order, so "#mm" is replaced after "#MM" and the
                    // two never clash; each "#guid" occurrence gets the same UUID.
                    sArchiveSubDir = sArchiveSubDir.replace("#"+keys[i], values[i]);
                }
            }
        }
        return sArchiveSubDir;
    }    
    
    /**
     * Returns a list of files in a directory, optionally including its subdirectories
     * @param inputDir The directory to search in
     * @param filter An optional filter for the file names
     * @param subDirectories TRUE to also search the subdirectories
     * @return The files found
     */
    public static File[] listFiles(File inputDir,FilenameFilter filter,boolean subDirectories) {
        ArrayList<File> listFiles=new ArrayList<File>();
        ActionBase.listFilesInternal(inputDir, filter, subDirectories, listFiles);        
        return listFiles.toArray(new File[] {});        
    }
    
    private static void listFilesInternal(File inputDir,FilenameFilter filter,boolean subDirectories,List<File> list) {
        File[] files;
        files=inputDir.listFiles();
        for(File file : files) {
            if(file.isDirectory())  {
                if(subDirectories)
                    listFilesInternal(file, filter, subDirectories, list);
            } else  {
                // The filter is given the directory being scanned, so files in subdirectories are
                // tested against their own parent.
                if(filter==null || filter.accept(inputDir, file.getName())) {
                    list.add(file);
                }
            }
        }
    }    
    
}
