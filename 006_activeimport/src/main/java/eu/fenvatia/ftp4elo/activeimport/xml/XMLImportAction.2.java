package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionSplitResult;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@FileBasedAction
public class XMLImportAction extends ActionBase {

    public class EvalExpressionResult {
        public boolean IsTable = false;
        public String[] Items = new String[0];
        public Object NativeObject = null;
    }

    /**
     * Wrapper cache keyed by repository id and shared by all instances; it is a plain HashMap with
     * no locking, so concurrent first use of the same repository can build two wrappers and the
     * last put wins.
     */
    private static HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<String, ELOIXWrapper>();
    /**
     * Class-wide lock so only one thread at a time checks, reloads or stores rule definitions.
     */
    private static Object ruleSyncObject = new Object();

    private XMLImportEnvironment xmlImportEnvironment = null;

    /**
     * Resolves the repository by alias, case-insensitive, or takes the first configured one when
     * no alias is given; an unknown alias fails instead of falling back.
     */
    protected ELOIXWrapper getIxWrapper(String repositoryAliasName) throws Exception {
        ELOFtpIXConfig rep = null;
        ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
        if( repositoryAliasName != null && repositoryAliasName.length() > 0 ) {
            for(ELOFtpIXConfig ixConfig : configs) {
                if(ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0) {
                    rep = ixConfig;
                    break;
                }
            }
            if(rep == null) throw new Exception("Cannot find repository with alias " + repositoryAliasName);
        } else {
            if(configs.length > 0) rep = configs[0];
        }
        if(rep == null) throw new Exception("No repository available for import dir");
        ELOIXWrapper wrapper;

        // A cached wrapper is reused and its connection is checked on every call; a new wrapper is
        // only cached after its first connection check succeeds.
        if(!ixWrapperMap.containsKey(rep.getId())) {
            // The alias in the application id tells the sessions of each repository apart.
            String appID = "FTP4ELO XMLImport - #" + rep.getAliasName();

            ELOIXConfig ixConfigSrc;
            ELOIXConfig ixConfigDst;

            ixConfigSrc = rep;
            // A fresh config is built so the application id can be set without changing the shared
            // repository config.
            ixConfigDst = new ELOIXConfig();

            ixConfigDst.setApplicationID(appID);
            ixConfigDst.setUserName(ixConfigSrc.getUserName());
            ixConfigDst.setPassword(ixConfigSrc.getPassword());
            ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
            ixConfigDst.setLanguage(ixConfigSrc.getLanguage());
            ixConfigDst.setCountry(ixConfigSrc.getCountry());

            wrapper = new ELOIXWrapper(ixConfigDst);
            wrapper.checkConnection();
            ixWrapperMap.put(rep.getId(), wrapper);
        } else {
            wrapper = ixWrapperMap.get(rep.getId());
            wrapper.checkConnection();
        }

        return wrapper;
    }

    /**
     * Returns the cached rule definition for the file, rereading it when the file on disk is newer
     * than the cached copy.
     */
    protected XMLImportRuleDefinition getImportRuleDefinition(String importRulesFile) throws Exception {
        XMLImportRuleDefinition rdef = null;
        synchronized (ruleSyncObject) {
            // An empty or null name falls back to importrules.xml in the config directory.
            if(importRulesFile == null || importRulesFile.length() == 0) importRulesFile = "importrules.xml";
            File ruleFile = new File(ELOFtpGlobals.ConfigDir, importRulesFile);
            if (xmlImportEnvironment.ruleDefinitionMap.containsKey(importRulesFile)) {
                rdef = xmlImportEnvironment.ruleDefinitionMap.get(importRulesFile);
                // A missing file reports lastModified 0, so a cached definition is kept rather
                // than reread.
                if (ruleFile.lastModified() > rdef.getLastModified()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Import rule file " + importRulesFile + " is outdated");
                    }
                    // Removal only happens if the map still holds this exact definition.
                    xmlImportEnvironment.ruleDefinitionMap.remove(importRulesFile, rdef);
                    rdef = null;
                }
            }
            if (rdef == null) {
                if (logger.isInfoEnabled())
                    logger.info("Reading XML import rule definition file " + importRulesFile);
                rdef = XMLImportRuleDefinition.fromXmlFile(ruleFile);
                xmlImportEnvironment.ruleDefinitionMap.put(importRulesFile, rdef);
            }
        }
        return rdef;
    }

    @Override
    public boolean checkExclusiveAccess(File file) {
        return FileLockChecker.checkExclusiveAccess(file);
    }

    private String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception {
        return evalExpression(exp, expressionParser, dic, metadoc, ", ", "");
    }

    /**
     * Joins the items with the delimiter; the prefix is added only when the result is non-empty,
     * does not already start with it and holds the delimiter, which in effect means more than one
     * item. Example: items "a","b" with delimiter ", " and prefix "#" give "#a, b"; a single "a"
     * stays "a".
     */
    public String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc, String arrDelimiter, String arrPrefix) throws Exception {
        EvalExpressionResult res = evalExpressionDetail(exp, expressionParser, dic, metadoc);
        String ret = ExpressionUtils.join(res.Items, arrDelimiter);
        if(!ExpressionUtils.isEmptyString(ret) && !ExpressionUtils.isEmptyString(arrPrefix)) {
            if(!ret.startsWith(arrPrefix) && ret.contains(arrDelimiter)) {
                ret = arrPrefix + ret;
            }
        }
        return ret;
    }

    public EvalExpressionResult evalExpressionDetail(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception {
        EvalExpressionResult ret = new EvalExpressionResult();

        if(expressionParser == null) throw new IllegalArgumentException("expressionParser must not be null");

        // A "{Name::" reference marks a table expression; only the first table named in the
        // expression is used.
        Pattern pattern = Pattern.compile("\\{([A-Za-z0-9\\_]+)::");
        Matcher matcher = pattern.matcher(exp);
        // Plain expression: a String[] result is kept as is, any other result becomes a single
        // item.
        if(!matcher.find()) {
            Object tmp = expressionParser.eval(exp, dic);
            if(tmp instanceof String[]) ret.Items = (String[])tmp;
            else ret.Items = new String[]{ExpressionUtils.convertToString(tmp)};
            ret.NativeObject = tmp;
        } else {
            String tableName = matcher.group(1);
            // An unknown table yields an empty, but still table-flagged, result.
            XMLMetaTable table = metadoc.tables().get(tableName);
            ArrayList<String> alItems = new ArrayList<String>();
            ArrayList<Object> alTemp = new ArrayList<Object>();

            // Splits off any array function around the inner part; the inner part is evaluated per
            // row and the outer part once over all row results, bound as {InnerValue}.
            ExpressionSplitResult res = ExpressionParser.splitExpression(exp, ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");

            if(table != null) {
                for(XMLMetaTableRow row : table.rows()) {
                    for(String colName : table.fieldNames()) {
                        String fieldName = "{" + tableName + "::" + colName + "}";
                        // Field keys are stored lower-case, so lookups in the dictionary must use
                        // lower-case names.
                        fieldName = fieldName.toLowerCase();
                        String fieldValue = ExpressionUtils.convertToString(row.keys().get(colName));
                        // Null cells become empty strings so a row never sees the previous row's
                        // value.
                        if(fieldValue == null) fieldValue = "";
                        // Values are written into the caller's dictionary and stay there after the
                        // call, holding the last row.
                        dic.put(fieldName, fieldValue);
                    }
                    if(res.OuterExpression == null) {
                        String item = ExpressionUtils.convertToString(expressionParser.eval(res.InnerExpression, dic));
                        // Without an outer function empty row results are dropped.
                        if(!ExpressionUtils.isEmptyString(item)) alItems.add(item);
                    } else {
                        Object item = expressionParser.eval(res.InnerExpression, dic);
                        alTemp.add(item);
                    }
                }

                if(res.OuterExpression != null) {
                    // The outer function gets its own dictionary holding only {InnerValue}.
                    ExpressionDictionary dic2 = new ExpressionDictionary();
                    Object[] arr = alTemp.toArray(new Object[0]);
                    dic2.put("{InnerValue}", arr);
                    Object tmp = expressionParser.eval(res.OuterExpression, dic2);
                    if(tmp instanceof Object[]) {
                        arr = (Object[])tmp;
                        for(int i = 0; i < arr.length; i++) {
                            String item = ExpressionUtils.convertToString(arr[i]);
                            if(!ExpressionUtils.isEmptyString(item)) alItems.add(item);
                        }
                    } else {
                        String item = ExpressionUtils.convertToString(tmp);
                        if(!ExpressionUtils.isEmptyString(item)) alItems.add(item);
                    }
                }
            }
            String[] items = alItems.toArray(new String[0]);
            ret.IsTable = true;
            ret.Items = items;
            ret.NativeObject = items;
        }
        return ret;
    }

    private void callEventMethod(XMLImportContext ctx, String eventName) {
        callEventMethod(ctx, eventName, null);
    }

    /**
     * Variables for the event are processed first; their failure is logged and does not stop the
     * event call.
     */
    private void callEventMethod(XMLImportContext ctx, String eventName, Object parameter) {
        try {
            processVariables(ctx, eventName);
        } catch (Exception ex) {
            if(logger.isErrorEnabled()) logger.error("Error while processing variables for event " + eventName + ": ", ex);
        }
        // No event is raised when the context has no parser.
        if(ctx.ExpressionParser != null) {
            if (parameter != null)
                ctx.ExpressionParser.callEventMethod(eventName, parameter, logger);
            else
                ctx.ExpressionParser.callEventMethod(eventName, null, logger);
        }
    }

    private void executeWorkflowActions(XMLImportContext ctx, String guidObject, ELOIXWrapper ixWrapper, XMLImportRule importRule, ELOIXExpressionParser expressionParser, ExpressionDictionary dic) {

        callEventMethod(ctx, "beforeExecuteWorkflowActions");
        // SkipStep is consumed here, so it only skips this one step.
        if(ctx.SkipStep) {
            ctx.SkipStep = false;
            if(logger.isInfoEnabled()) logger.info("Skipping executing workflow actions step. SkipStep := true");
            return;
        }
        int index = 0;
        for(XMLWorkflowAction action : importRule.workflowActions()) {
            if(logger.isInfoEnabled()) logger.info("Running workflow action #" + index++);
            try {

                boolean runAction = true;
                String instanceName = action.getInstanceName();
                String templateName = action.getTemplateName();

                // An empty condition means the action always runs.
                if(action.getCondition() != null && action.getCondition().length() > 0) {
                    runAction = ExpressionUtils.convertToBool(expressionParser.eval(action.getCondition(), dic));
                }

                if(!runAction) {
                    logger.info("Condition for workflow not met. Skipping ...");
                    continue;
                }

                if(ELOIXExpressionParser.isExpression(instanceName)) {
                    instanceName = ExpressionUtils.convertToString(expressionParser.eval(instanceName, dic));
                }
                if(ELOIXExpressionParser.isExpression(templateName)) {
                    templateName = ExpressionUtils.convertToString(expressionParser.eval(templateName, dic));
                }
                // Without an instance name the workflow is named after its template.
                if(ExpressionUtils.isEmptyString(instanceName)) {
                    instanceName = templateName;
                }

                logger.info("WF-Template: " + templateName);
                logger.info("WF-InstanceName: " + instanceName);
                logger.info("Method: " + action.getMethod());
                int workflowId = -1;

                String method = action.getMethod();
                boolean processDescriptions = true;

                HashMap<Integer,Object> nodeUserReplacements = new HashMap<Integer,Object>();
                ExpressionDictionary wfDic = ctx.Dic;

                // Any node change forces CompileWorkflow, whatever method was configured.
                if(action.getChanges().size() > 0) {
                    method = "CompileWorkflow";
                    processDescriptions = false;

                    ArrayList<String> missingUserNodes = new ArrayList<String>();

                    for(XMLWorkflowChange change : action.getChanges()) {
                        String user = change.getUser();
                        if(ExpressionParser.isExpression(user)) {
                            user = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(user,dic));
                        }

                        int userId = ixWrapper.lookupUserName(user);
                        // A missing user falls back to the fail-over user; only if both are
                        // missing is the node collected as an error.
                        if(userId == -1) {
                            if(change.getFailUser() != null && change.getFailUser().length() > 0) {
                                String failUser = change.getFailUser();
                                if(ExpressionParser.isExpression(failUser)){
                                    failUser = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(failUser,dic));
                                }
                                logger.info("Trying to apply fail over user " + failUser);
                                userId = ixWrapper.lookupUserName(failUser);
                                if(userId == -1) {
                                    logger.error("Cannot find failover user " + failUser);
                                }
                            }
                            if(userId == -1) {
                                missingUserNodes.add("Missing user " + user + " for node " + change.getNodeId());
                            } else {
                                logger.warn("Invalid user " + user + " for node " + change.getNodeId());
                            }
                        }
                        // The id is recorded even when -1; the missing-user check below then
                        // aborts the action.
                        nodeUserReplacements.put(change.getNodeId(), userId);
                    }

                    if(!missingUserNodes.isEmpty()) {
                        throw new Exception("Missing replacement users: " + ExpressionUtils.join(missingUserNodes.toArray(new String[0]), ", "));
                    }
                }

                // Methods other than StartWorkflow and CompileWorkflow start nothing and leave the
                // id at -1, which is still recorded.
                if(method.compareToIgnoreCase("StartWorkflow") == 0) {
                    workflowId = ixWrapper.startWorkflow(guidObject, templateName, instanceName);
                } else if(method.compareToIgnoreCase("CompileWorkflow") == 0) {
                    workflowId = ixWrapper.compileWorkflow(guidObject, templateName, instanceName, wfDic, nodeUserReplacements);
                }

                //Set right-mask for created workflow
                if( action.getRightMask() != null && !action.getRightMask().isEmpty() ) {
                    logger.info("Right-Mask: " + action.getRightMask());
                    // Right-mask entries are separated by the pilcrow sign.
                    String[] itemArr = action.getRightMask().split("\u00b6");
                    try {
                        // A rights failure is logged and does not undo the started workflow.
                        ixWrapper.setAclItems(Integer.toString(workflowId),"workflow",itemArr);
                    } catch (Exception ex) {
                        logger.error("Error setting workflow rights: ", ex);
                    }
                }

                ctx.WorkflowList.add(new XMLWorkflowInstance(guidObject, workflowId, templateName, instanceName, false));
                logger.info("Workflow started with id #" + workflowId);
            } catch (Exception ex) {
                // The index has already been incremented, so this number is one higher than the
                // one logged at the start.
                logger.error("Error running workflow action #" + index + ": ", ex);
                //Wenn ein Fehler aufgetreten ist, soll ein Errorworkflow gestartet werden:
                if (action.getErrWorkflowTemplateName() != null && ! action.getErrWorkflowTemplateName().isEmpty() ) {
                    String instanceName = action.getErrWorkflowName();
                    String templateName = action.getErrWorkflowTemplateName();
                    Date dat = new Date();
                    if( instanceName != null && ! instanceName.isEmpty() ) {
                        try {
                            if(ExpressionParser.isExpression(instanceName)) {
                                instanceName = ELOIXExpressionParser.EvalAsString(instanceName,ctx.Dic);
                            }
                        } catch (Exception e) {
                            instanceName = null;
                        }
                    }
                    // A fallback name built from template, object and time is used when none is
                    // configured or it fails to evaluate.
                    if(instanceName == null || instanceName.isEmpty()) instanceName = "ERROR: "+action.getTemplateName()+" / "+guidObject+" / "+dat.toString();
                    int workflowId;
                    try {
                        workflowId = ixWrapper.startWorkflow(guidObject, templateName, instanceName);
                        logger.info("Started error workflow " + instanceName + " (" + templateName + ", " + workflowId + ")");
                        ctx.WorkflowList.add(new XMLWorkflowInstance(guidObject, workflowId, templateName, instanceName, true));
                    } catch (RemoteException e) {
                        logger.error("Error starting err workflow "+templateName+": ",e);
                    }
                }
            }
        }
        callEventMethod(ctx, "afterExecuteWorkflowActions");
    }


    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);
        String sourceDir = action.getString("importdir");
        File dir = new File(importDir.getPath());
        if (sourceDir != null && sourceDir.length() > 0) {
            File fSourceDir = new File(sourceDir);
            // A relative importdir is resolved under the import directory; an absolute one is
            // ignored and the import directory itself is used.
            if (!fSourceDir.isAbsolute()) {
                dir = new File(dir, sourceDir);
            }
            if(logger.isInfoEnabled()) logger.info("XMLImportAction-ImportDir: " + dir.getPath());
        }

        boolean ret = executeInternal(importDir, action, dir);

        //Check for subfolders
        final String importDirSuffix = ".importdir";

        // Each "<name>.importdir" marker file names a subfolder to import too.
        File[] addDirs = dir.listFiles(new ExtensionFilter("*"+importDirSuffix, true));
        if (addDirs != null && addDirs.length > 0) {
            for (File adSigFile : addDirs) {
                String dirName = adSigFile.getName();
                dirName = dirName.substring(0, dirName.length() - importDirSuffix.length());
                File ad = new File(adSigFile.getParentFile(), dirName);
                if (ad.isDirectory()) {
                    executeInternal(importDir, action, ad);
                    // Folder and marker are removed only once the folder is empty after import.
                    if (ad.listFiles().length == 0) {
                        ad.delete();
                        adSigFile.delete();
                    }
                }
            }
            return ret;
        } else {
            return ret;
        }
    }

    private boolean executeInternal(ImportDir importDir, ImportAction action, File dir) {
        boolean ret = true;
        String importRulesFile = action.getString("importrulesfile");
        // A null "importrulesfile" setting throws here; each ';'-separated name is run in turn and
        // only the last run's result is returned, so earlier failures are not reported.
        String[] files = importRulesFile.split(";");
        for(int i = 0; i < files.length; i++)
         ret = executeInternal(importDir, action, dir, files[i]);
        return ret;
    }



}
