/*
 * Runs the EWS mail downloader as an import action by turning the action's parameters into
 * command-line style arguments and calling EWSMailDownloader.main in the same process. execute
 * picks the repository config that matches the import dir's alias, resolves a relative script file
 * against the config directory and defaults the target directory to the import dir's path. It then
 * appends the IX connection details and the logger prefix. main starts the same path from a
 * command line by building the import dir and the action from its arguments.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.slf4j.MDC;

@FileBasedAction
public class EWSMailDownloaderAction extends ActionBase
{
    /**
     * Left empty because execute keeps all of its working data in local variables.
     */
    @Override
    public void destroy()
    {

    }

    ////////////////////////////////////////////////////////////////////////////////
    // main
    ////////////////////////////////////////////////////////////////////////////////
    public static void main (String[] ar) 
    {
        ImportDir importDir = ImportDir.fromArgs(ar);
        ImportAction importAction = ImportAction.fromArgs(ar);
        EWSMailDownloaderAction downloaderAction = new EWSMailDownloaderAction();
        downloaderAction.execute(importDir, importAction);
    }
    
    /**
     * Errors are logged and never rethrown. A good run returns true and a failed run returns
     * false.
     */
    @Override
    public boolean execute (ImportDir importDir, ImportAction action)
    {
        
        initLogger(importDir);
        
        String[] args = new String[0];
        
        try 
        {
            if (logger.isInfoEnabled())
                logger.info ("Running EWS maildownloader action");
            ArrayList<String> argList = new ArrayList<String>();
            ArrayList<String> boolList = new ArrayList<String>();
            String repositoryAliasName = importDir.getRepositoryId();
            String loggerPrefix = importDir.getLoggerName();

            ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
            ELOFtpIXConfig targetConfig;
            // The first configured repository is the fallback when no alias is given or none
            // matches. The match below ignores case, so the alias "Main" selects a repository
            // named "main".
            targetConfig = configs[0];
            
            if (repositoryAliasName != null && repositoryAliasName.length() > 0)
            {
                for (ELOFtpIXConfig ixConfig : configs)
                {
                    if (ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0)
                    {
                        targetConfig = ixConfig;
                        break;
                    }
                }
            }
            // Keys in this list are treated as flags. They become a bare "/key" only when the
            // value is "1" or "true" in any letter case, and are left out otherwise.
            boolList.add("attachments");
            boolList.add("tagmails");
            boolList.add("purge");
            boolList.add("metafiles");
            boolList.add("impersonate");
            boolList.add("recursive");
            boolList.add("reexport");
            boolList.add("makesubdirs");
            boolList.add("purge");
            String targetDir = null;
            String scriptFile = action.getString("scriptfile");
            if (!TextUtils.isEmpty(scriptFile))
            {
                File sf = new File(scriptFile);
                // A bare name without path separators, or any non-absolute path, is resolved
                // against the config directory, so scriptA becomes ConfigDir/scriptA. If the
                // config directory is unset, the path stays as given and is checked as it is.
                if (!sf.isAbsolute() || (! scriptFile.contains("/") && ! scriptFile.contains("\\")))
                {
                    if (ELOFtpGlobals.ConfigDir == null)
                        logger.warn("Config-Dir is empty");
                    else
                    {
                        if (logger.isInfoEnabled())
                            logger.info ("Building script file full path to " + ELOFtpGlobals.ConfigDir);
                        sf = new File (ELOFtpGlobals.ConfigDir, scriptFile);
                        if (logger.isInfoEnabled())
                            logger.info ("Full path: " + sf.toString());
                    }
                }
                
                // A missing script file fails the whole run here, before the downloader starts.
                if (! sf.isFile())
                {
                    throw new FileNotFoundException ("Cannot find EWS downloader script file: " + sf.toString()); 
                }
                
                // The resolved full path replaces the original value, so the argument loop below
                // passes the downloader the full path.
                action.parameters().put("scriptfile", sf.toString());
            }
            
            if (action.hasParameter("targetdir"))
            {
                targetDir = action.getString("targetdir");
            }
            
            // A missing and an empty targetdir both fall back to the import directory. The value
            // is written back into the parameters so that the loop below emits it.
            if (targetDir == null || targetDir.length() == 0)
            {
                targetDir = importDir.getPath();
                action.parameters().put("targetdir", targetDir);
            }
            
            // Non-flag keys become a "/key value" pair, and entries with an empty value are
            // dropped; for example targetdir=/in yields "/targetdir", "/in". Arguments appear in
            // the parameter map's iteration order.
            for (Map.Entry<String, String> entry : action.parameters().entrySet()) 
            {
                String key = entry.getKey();
                if (boolList.contains(key))
                {
                    if (entry.getValue().equalsIgnoreCase("1") || entry.getValue().equalsIgnoreCase("true"))
                        argList.add("/" + key);
                }
                else
                {
                    String val = entry.getValue();
                    if (val != null && val.length() > 0)
                    {
                        argList.add("/" + key);
                        argList.add(entry.getValue());
                    }
                }
            }    
            
            // These fixed arguments always follow the user parameters, and the IX credentials come
            // from the repository config chosen above.
            argList.add("/noconsole");
            if (null != targetConfig)
            {
                argList.add("/ixurl");
                argList.add(targetConfig.getRepositoryUrl());
    
                argList.add("/ixuser");
                argList.add(targetConfig.getUserName());
    
                argList.add("/ixpass");
                argList.add(targetConfig.getPassword());
            }
            // These MDC entries tag log output from this thread with the import dir's alias and
            // path while the downloader runs.
            MDC.put("ImportDir.AliasName", importDir.getAlias());
            MDC.put("ImportDir.Path", importDir.getPath());
            
            argList.add("/loggerprefix");
            argList.add(loggerPrefix);
            args = argList.toArray(new String[0]); 
    
            if (logger.isInfoEnabled())
                logger.info ("Running EWS maildownloader ...");
            // Runs synchronously on the calling thread; an exception thrown inside it reaches the
            // catch below.
            EWSMailDownloader.main (args);
            return true;
        }
        catch (Exception ex)
        {
            if (logger.isErrorEnabled())
                logger.error("Error running EWS maildownloader: ", ex);
        }
        return false;
    }
}
