package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapData;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.utils.ISODate;
import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

@FileBasedAction
public class XMLImportAction extends ActionBase {

    private ELOIXConfig dedicatedConfig;

    /**
     * This map is shared across all instances. destroy() logs out every wrapper in it and then
     * clears it.
     */
    private static HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<String, ELOIXWrapper>();
    private static Object ruleSyncObject = new Object();
    private XMLImportEnvironment xmlImportEnvironment = null;
    protected File outputDir = null;
    protected XMLMetaDocumentFormatRegistry formatRegistry = null;
    protected ArrayList<File> inputFiles = null;
    private XMLImportFileHandle[] importFileHandles = null;
    protected boolean simulationMode = false;


    public XMLImportAction() {

        super();

    }

    public XMLImportAction(ELOIXConfig ixConfig) {

        this.dedicatedConfig = ixConfig;

    }

    public ArrayList<File> getInputFiles() {

        return inputFiles;

    }

    public void setInputFiles(ArrayList<File> inputFiles) {

        this.inputFiles = inputFiles;

    }

    public boolean isSimulationMode() {

        return simulationMode;

    }

    public void setSimulationMode(boolean simulationMode) {

        this.simulationMode = simulationMode;

    }

    public File getOutputDir() {

        return outputDir;

    }

    public void setOutputDir(File outputDir) {

        this.outputDir = outputDir;

    }

    public XMLImportFileHandle[] getImportFileHandles() {

        return importFileHandles;

    }

    public void setImportFileHandles(XMLImportFileHandle[] importFileHandles) {

        this.importFileHandles = importFileHandles;

    }

    /**
     * Logout errors are ignored, so every wrapper gets a logout attempt and the map is always
     * cleared.
     */
    public void destroy() {

        ELOIXWrapper[] ixWrappers = ixWrapperMap.values().toArray(new ELOIXWrapper[0]);
        // Call logout on all used IXWrappers on destroy
        for (ELOIXWrapper ixWrapper : ixWrappers) {
            try { ixWrapper.logout(); } catch (Exception ex) { ex.toString(); }
        }
        ixWrapperMap.clear();

    }

    /**
     * Command-line simulation. /i (repeatable) adds an input file, /o sets the output directory,
     * /d and /a give the import dir and action indexes, and /c gives the config directory. A
     * leading '-' is treated like '/'.
     */
    public static void main(String[] args) {

        XMLImportAction action = null;
        boolean isVerbose = false;

        for(int i=0; i<args.length; i++) {

            if(args[i].compareToIgnoreCase("/v")==0) isVerbose = false;

        }

        try {

            System.out.println("Starting XMLImportAction simulation.");

            boolean simulate = true;

            ArrayList<File> inputFiles = new ArrayList<File>();


            File outputDir = null;
            String importDirName = null;
            String importActionName = null;
            File confDir = null;

            for(int i=0; i<args.length; i++) {

                String arg = args[i];
                arg = arg.replace("-", "/");

                if(arg.compareToIgnoreCase("/i")==0) {

                    arg = args[++i];
                    inputFiles.add(new File(arg));
                    System.out.println("Input-File: " + arg);

                } else if(arg.compareToIgnoreCase("/o")==0) {

                    arg = args[++i];
                    outputDir = new File(arg);

                }
                else if(arg.compareToIgnoreCase("/d")==0) importDirName = args[++i];
                else if(arg.compareToIgnoreCase("/a")==0) importActionName = args[++i];
                else if(arg.compareToIgnoreCase("/c")==0) confDir = new File(args[++i]);
            }

            // Without /c the config comes from the res/conf folder under catalina.home, with
            // quotes stripped. The file name defaults to server.xml and can be changed through
            // catalina.config.
            if(confDir == null) {

                String homeDir = System.getProperty("catalina.home", "");
                if(homeDir == null || homeDir.compareToIgnoreCase("")==0) throw new Exception("No home directory specified. Specify catalina.home");
                homeDir = homeDir.replace('"',' '); homeDir = homeDir.trim();
                confDir = new File(homeDir, "res/conf");

            }

            String configName = System.getProperty("catalina.config", "server.xml");
            File confFile = new File(confDir, configName);
            if(!confFile.isFile()) throw new FileNotFoundException("Cannot find config file " + confFile.getPath());
            System.out.println("Conf-File: " + confFile.toString());

            ELOFtpGlobals.ConfigDir = confDir;
            ELOFtpConfig config = ELOFtpConfig.fromXmlFile(confFile);

            // /d and /a must both be given as integer indexes, or parsing throws and the process
            // exits with 1000.
            ImportDir importDir = (ImportDir)config.importdirs().get(Integer.parseInt(importDirName));
            ImportAction importAction = (ImportAction)importDir.actions().get(Integer.parseInt(importActionName));

            action = new XMLImportAction();
            action.setInputFiles(inputFiles);
            action.setSimulationMode(simulate);
            action.setOutputDir(outputDir);
            action.execute(importDir, importAction);
            System.exit(0);

        }
        catch(Exception ex) {

            System.err.println(ex.toString());
            // Exit codes: 0 on success, 1000 for an Exception, 1001 for an Error. destroy() still
            // runs in the finally block.
            System.exit(1000);

        }
        catch(Error err) {

            System.err.println(err.toString());
            System.exit(1001);

        }
        finally { if(action != null) { try { action.destroy(); } catch (Exception ex) { ex.hashCode(); } } }

    }


    public void test() {

    }


    /**
     * Transfer basic keywording. This includes the short name, the memo (description), the object type
     * and date info (insert date and external date).
     * @param ctx
     * @throws Exception
     */
    protected void transferBasicKeywording(XMLImportContext ctx) throws Exception {

        String errorSource = null;

        try {

            String shortName = ctx.PrimaryKeyVal;
            // Short name precedence, lowest to highest: primary key value, then the sord's current
            // name, then the meta document's short name, then the rule's short name (an expression
            // or a dictionary key in brackets).
            if(ctx.MetaDocument.getShortName()!=null && ctx.MetaDocument.getShortName().length()>0) shortName = ctx.MetaDocument.getShortName();
            else if(ctx.Sord.getName()!=null && ctx.Sord.getName().length()>0) shortName = ctx.Sord.getName();

            String memo = null;
            String guid = null;
            if(!ctx.IgnoreDocGuid) guid = ctx.MetaDocument.getGuid();

            if(ctx.ImportRule.getShortName().length()>0) {
                errorSource = "ShortName";
                if(ELOIXExpressionParser.isExpression(ctx.ImportRule.getShortName())) shortName = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getShortName(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument));
                else shortName = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getShortName() + "]"));

            }
            if(!ExpressionUtils.isEmptyString(ctx.ImportRule.getMemo())) {
                errorSource = "Memo";
                if(ELOIXExpressionParser.isExpression(ctx.ImportRule.getMemo())) memo = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getMemo(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "\r\n", ""));
                else memo = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getMemo() + "]"));
            }

            // A date from the meta document wins over the rule expression. The rule expression
            // must evaluate to a Date, or the cast fails and is reported under this error source.
            if(ctx.MetaDocument.getExternalDate()!=null && ctx.MetaDocument.getExternalDate().length()>0) {
                errorSource = "XDate";
                ctx.XDate = ISODate.toDate(ctx.MetaDocument.getExternalDate(), TimeZone.getDefault());
            }
            else if(ctx.ImportRule.getXDate().length()>0) {
                errorSource = "XDate";
                ctx.XDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getXDate(), ctx.Dic);
            }
            if(ctx.XDate != null) {
                errorSource = "XDate";
                ctx.Sord.setXDateIso(ISODate.parseDate(ctx.XDate, TimeZone.getDefault()));
            }

            if(ctx.ImportRule.getExpiryDate().length()>0) {
                errorSource = "ExpiryDate";
                ctx.ExpiryDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getExpiryDate(), ctx.Dic);
            }
            if(ctx.ExpiryDate != null) {
                errorSource = "ExpiryDate";
                ctx.Sord.setDelDateIso(ISODate.parseDate(ctx.ExpiryDate, TimeZone.getDefault()));
            }

            if(ctx.MetaDocument.getInsertDate()!=null && ctx.MetaDocument.getInsertDate().length()>0) {
                errorSource = "IDate";
                ctx.IDate = ISODate.toDate(ctx.MetaDocument.getInsertDate(), TimeZone.getDefault());
            }
            else if(ctx.ImportRule.getIDate().length()>0) {
                errorSource = "IDate";
                ctx.IDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getIDate(), ctx.Dic);
            }

            if(ctx.IDate != null) {
                errorSource = "IDate";
                ctx.Sord.setIDateIso(ISODate.parseDate(ctx.IDate, TimeZone.getDefault()));
            }

            // Empty values never overwrite the sord's existing name, description or GUID.
            if(!ExpressionUtils.isEmptyString(shortName)) {
                ctx.Sord.setName(shortName);
            }
            if(!ExpressionUtils.isEmptyString(memo)) {
                ctx.Sord.setDesc(memo);
            }
            if(!ExpressionUtils.isEmptyString(guid)) {
                ctx.Sord.setGuid(guid);
            }

            // The resolved dates are exposed to later expressions as {$XDate} and {$IDate}.
            // Because this runs after the dates are set, the short name and memo expressions above
            // cannot see them.
            if(ctx.XDate != null) ctx.Dic.put("{$XDate}", ctx.XDate);
            if(ctx.IDate != null) ctx.Dic.put("{$IDate}", ctx.IDate);

            if(ctx.ImportRule.getObjectType() != null && ctx.ImportRule.getObjectType().length()>0) {
                errorSource = "ObjectType";
                // A plain object type must be numeric text. Expressions are evaluated and then
                // converted to int.
                if(ExpressionParser.isExpression(ctx.ImportRule.getObjectType())) ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ExpressionParser.eval(ctx.ImportRule.getObjectType(), ctx.Dic)));
                else ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ImportRule.getObjectType()));
            }

        }
        catch(Exception ex) {

            // errorSource names the last field attempted, which pins the failure to one keywording
            // field.
            throw new Exception("Error transferring basic keywording. Error source := " + errorSource + ": ", ex);

        }
    }



    /**
     * Transfer map data
     * @param ctx
     * @param alIndexes
     * @param sord
     * @throws IndexKeysNotFoundException
     * @throws RemoteException
     */
    protected void transferMapData(XMLImportContext ctx, ArrayList<XMLIndex> alIndexes, Sord sord, DocMask docMask) throws IndexKeysNotFoundException, RemoteException {

        if(logger.isInfoEnabled()) logger.info("Transferring map data (" + alIndexes.size() + " items) ...");

        // New documents are re-read by GUID so that sord.getId() is valid for the map check-in
        // below. An existing document keeps the sord that was passed in.
        if(ctx.NewDocument) sord = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.DocumentGuid, SordC.mbLean, LockC.NO);

        // In simulation only a step is recorded. Nothing is read from or written to the map.
        if(ctx.hasSimGraph()) {

            ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Map data");
            return;

        }

        if(alIndexes.isEmpty()) return;

        Iterator<XMLIndex> itIdx= alIndexes.iterator();

        MapData md = new MapData();
        LockZ lockz = LockC.NO;
        // Existing documents check out the map with a lock, and the check-in passes the same lock
        // value. If the checkout fails, an empty map is built without a lock, so the check-in must
        // not release one.
        if(!ctx.NewDocument) {

            try {

                lockz = LockC.YES;
                md = ctx.IXWrapper.getIx().ix().checkoutMap("objekte", sord.getGuid(), null, lockz);

            }
            catch(Exception mapEx) {

                if(logger.isInfoEnabled()) logger.info("No existing map for SORD " + ctx.DocumentGuid + ". Generating new one ...");
                mapEx.hashCode();
                lockz = LockC.NO;
                md.setDomainName("objekte"); md.setGuid(ctx.DocumentGuid); md.setId(ctx.DocumentGuid);

            }

        }
        else {

            md.setDomainName("objekte");
            md.setGuid(ctx.DocumentGuid);
            md.setId(ctx.DocumentGuid);

        }

        ArrayList<KeyValue> kvNewList = new ArrayList<KeyValue>();

        while(itIdx.hasNext()) {

            XMLIndex idx = itIdx.next();

            KeyValue kv = null;

            // Existing entries are matched case-insensitively and reused. Entries whose keys are
            // not in alIndexes are left out of the new item array.
            if(md.getItems() != null) for(KeyValue kv1 : md.getItems()) if(kv1.getKey().compareToIgnoreCase(idx.getName())==0) { kv = kv1; break; }
            if(kv == null) { kv = new KeyValue(); kv.setKey(idx.getName()); }

            kv.setValue(idx.getValue());

            kvNewList.add(kv);

        }

        md.setItems(kvNewList.toArray(new KeyValue[0]));

        try {

            if(logger.isInfoEnabled()) logger.info("Checking in sord map for sord " + md.getId() + ", " + kvNewList.size() + ", " + md.getDomainName());
            // A check-in failure is only logged, so the import goes on without the map data.
            ctx.IXWrapper.getIx().ix().checkinMap(md.getDomainName(), Integer.toString(sord.getId()), sord.getId(), md.getItems(), lockz);

        }
        catch(Exception mEx) {

            if(logger.isErrorEnabled()) logger.error("Error checking in sord map " + md.getId() + ": ", mEx);

        }

    }


    /**
     * Transfer keywording by passing the indices to IndexEditor
     * @param ctx
     * @param alIndexes
     * @param sord
     * @param docMask
     * @throws IndexKeysNotFoundException
     * @throws RemoteException
     */
    protected void transferKeywording(XMLImportContext ctx, XMLIndexCollection alIndexes, Sord sord, DocMask docMask) throws IndexKeysNotFoundException, RemoteException {

        callEventMethod(ctx, "beforeTransferKeywording");
        if(ctx.SkipStep) {

            ctx.SkipStep = false;
            if(logger.isInfoEnabled()) logger.info("Skipping transferring keywording step. SkipStep := true");
            return;

        }

        IndexKeysNotFoundException iknfe = new IndexKeysNotFoundException();
        Iterator<XMLIndex> itIdx= alIndexes.iterator();

        ELOSord eloSord = new ELOSord(sord, ctx.IXWrapper);


        while(itIdx.hasNext()) {

            XMLIndex idx = itIdx.next();

            try {

                String name = idx.getName();
                // These two names are skipped here because the object-key pass below always keeps
                // them by their fixed ids, whatever the mask says.
                if(!name.equalsIgnoreCase("ELO_FNAME") && !name.equalsIgnoreCase("MAINSCALE")) {
                    eloSord.setMetaValue(idx.getName(), idx.getValue());
                }

            }
            catch(Exception ex) {

                if(logger.isErrorEnabled()) logger.error("Error setting meta key " + idx.getName() + " to value " + idx.getValue());

            }


        }




        ObjKey[] objKeys = sord.getObjKeys();
        ArrayList<ObjKey> alNewArray = new ArrayList<ObjKey>();

        for(int i=0; i<objKeys.length; i++) {

            int keyId = objKeys[i].getId();
            String keyName = objKeys[i].getName();
            if(keyName == null) keyName="";

            boolean keyFound = false;

            for(DocMaskLine dml : docMask.getLines()) {
                // Match rules: a key with id -1 is matched by mask key name, a key with an empty
                // name by mask line id, and any other key by id. The first matching line supplies
                // both the id and the name.
                if(keyId == -1 && dml.getKey().compareToIgnoreCase(keyName)==0) { keyFound = true; }
                else if(keyName.compareToIgnoreCase("")==0 && dml.getId()==keyId) { keyFound = true; }
                else if(keyId == dml.getId()) { keyFound = true; }

                if(keyFound) {

                    keyId = dml.getId(); keyName = dml.getKey();
                    break;

                }
            }

            // Keys 51 and 53 are kept even when the mask has no line for them: the id and the name
            // are both forced to the fixed pair, so a key given only by id or only by name ends up
            // with both set.
            if(keyId == 51 || keyName.compareToIgnoreCase("ELO_FNAME")==0) {

                keyName = "ELO_FNAME"; keyId = 51;
                keyFound = true;

            }
            else if(keyId == 53 || keyName.compareToIgnoreCase("MAINSCALE")==0) {

                keyName = "MAINSCALE"; keyId = 53;
                keyFound = true;

            }


            // Keys that match neither the mask nor the fixed pair are dropped from the sord. Only
            // keys with id -1 or an empty name are recorded as missing, and a named key whose
            // original key is low priority is never recorded.
            if(!keyFound) {

                if(keyId == -1 || keyName.compareToIgnoreCase("") == 0) {

                    boolean isEmptyKeyName = keyName.compareToIgnoreCase("") == 0;
                    if(isEmptyKeyName) {
                        if(keyId >= 0 || keyId == -1) iknfe.getMissingKeys().add("IDX := " + keyId);
                    }
                    else {
                        XMLIndex idx = alIndexes.getByName(keyName);
                        boolean isLowPrio = false;
                        if(idx != null && idx.getOriginalKey() != null) isLowPrio = idx.getOriginalKey().isLowPriority();

                        if(!isLowPrio) iknfe.getMissingKeys().add("KEY := " + keyName);
                    }

                }

            }
            else {

                objKeys[i].setId(keyId); objKeys[i].setName(keyName);
                alNewArray.add(objKeys[i]);

            }
        }

        // The sord keeps only the matched keys, in their original order. Unmatched keys are not
        // written back.
        sord.setObjKeys(alNewArray.toArray(new ObjKey[0]));

        if(iknfe.getMissingKeys().size()>0) {

        }

        if(logger.isDebugEnabled()) {

            for(ObjKey objKey : sord.getObjKeys()) {

                logger.debug("Writing objKey " + objKey.getName() + " --> " + (objKey.getData() == null ? "(null)" : String.join(", ", objKey.getData())));

            }

        }

        callEventMethod(ctx, "afterTransferKeywording");

    }



    private String[] eloSplitString(String idxVal) {

        String[] data = new String[] {idxVal};

        boolean needsSplit = false;
        if(idxVal.startsWith("¶¶")) {

            needsSplit = true;
            idxVal = idxVal.substring(2);

        }

        if(needsSplit) {

            while(idxVal.startsWith("¶")) idxVal = idxVal.substring(1);

            data = idxVal.split("\\¶");

        }

        return data;

    }



    protected ELOIXExpressionParser getIxExpressionParser(ELOIXWrapper ixWrapper, XMLImportRule rule) throws Exception {

        ELOIXExpressionParser ret;

        // Parsers are cached per rule in the environment, so user scripts are compiled once per
        // rule. Later changes to a rule's scripts are not picked up for a rule that is already
        // cached.
        if(xmlImportEnvironment.ixExpressionParserMap.containsKey(rule)) {

            ret = xmlImportEnvironment.ixExpressionParserMap.get(rule);

        }
        else {

            ret = new ELOIXExpressionParser(ixWrapper);

            StringBuilder scriptCode = new StringBuilder();

            if(rule.userscripts().size()>0) {

                if(logger.isInfoEnabled()) logger.info("Parsing " + rule.userscripts().size() + " userscripts ...");

                for(XMLUserScript script : rule.userscripts()) {

                    // Scripts typed "Expression" go straight into the parser. All other scripts
                    // are concatenated, each headed by a comment with its name, and added as one
                    // script.
                    if(script.getScriptType() != null && script.getScriptType().equalsIgnoreCase("Expression")) {

                        if(logger.isInfoEnabled()) logger.info("Adding expression script code to expression parser ...");
                        ret.addScriptCode(script.getScriptCode());

                    }
                    else {

                        scriptCode.append("/* ").append(script.getName()).append(" */").append("\r\n");
                        scriptCode.append(script.getScriptCode()).append("\r\n");

                    }

                }

                if(scriptCode.length()>0) {

                    if(logger.isInfoEnabled()) logger.info("Adding event script code to expression parser ...");
                    ret.addScript(scriptCode.toString());

                    if(logger.isInfoEnabled()) { String test = ret.getScript(); logger.info("Script: " + test); }

                }

            }

            xmlImportEnvironment.ixExpressionParserMap.put(rule, ret);

        }

        return ret;

    }

    public class EvalExpressionResult {

        public boolean IsTable = false;
        public String[] Items = new String[0];
        public Object NativeObject = null;

    }

}
