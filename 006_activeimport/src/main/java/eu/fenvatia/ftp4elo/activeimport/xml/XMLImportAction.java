/*
 * Imports meta files (XML by default, or other formats through an XSL stylesheet or a registered
 * meta format) from an import directory into a document repository. execute scans the directory
 * and its "*.importdir" subfolders, and runs executeInternal once per configured rules file.
 * executeInternal parses each file into meta documents, fills an ExpressionDictionary, matches an
 * import rule and hands an XMLImportContext to processSingleEntry. processSingleEntry resolves or
 * creates the target object, runs data services, variables and mappings, discovers companion
 * files, checks everything in, and runs structures, workflows and database exports in a fixed
 * order. Rule definitions and parsers are cached in the environment registered with the import
 * directory, and connection wrappers are cached in a static map keyed by repository id.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapData;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.utils.ISODate;
import eu.fenvatia.elo.easyapi.ELOArcPathCompiler;
import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.ELOSordAspectSearch;
import eu.fenvatia.elo.easyapi.ELOStoreDocumentParameters;
import eu.fenvatia.elo.easyapi.ELOStructureElement;
import eu.fenvatia.elo.easyapi.ELOStructureElementContext;
import eu.fenvatia.elo.easyapi.ELOStructureElementHandler;
import eu.fenvatia.elo.easyapi.ELOStructureGenerator;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.FileSorter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettings;
import eu.fenvatia.ftp4elo.activeimport.xml.convert.StreamReaderHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.ftp4elo.log.BufferedMDCAppender;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionSplitResult;
import eu.fenvatia.parsers.ExpressionUtils;
import eu.fenvatia.serialization.xml.XMLSerializer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.util.TextUtils;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * File-based import action whose helper methods read xmlImportEnvironment, which executeInternal
 * reassigns from importDir.registerTag on every run, so they depend on the most recent execute
 * call on this instance. The instance fields inputFiles, importFileHandles and simulationMode let
 * a caller such as main replace the directory scan or turn the run into a simulation.
 */
@FileBasedAction
public class XMLImportAction extends ActionBase {

    private ELOIXConfig dedicatedConfig;

    /**
     * Wrapper cache keyed by repository id and shared by all instances; it is a plain HashMap with
     * no locking, so concurrent first use of the same repository can build two wrappers and the
     * last put wins.
     * This map is shared across all instances. destroy() logs out every wrapper in it and then
     * clears it.
     */
    private static HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<String, ELOIXWrapper>();

    /**
     * Static lock for getImportRuleDefinition, so that the check, reload and store of a rule
     * definition run as one step for every instance of this class.
     */
    private static Object ruleSyncObject = new Object();

   /**
    * The import environment registered with the import directory
    */
   private XMLImportEnvironment xmlImportEnvironment = null;

    /**
     * Set from the /o command-line option in main.
     */
    protected File outputDir = null;

   /**
    * Meta document format registry, created on first use
    */
   protected XMLMetaDocumentFormatRegistry formatRegistry = null;

   /**
    * Input files; when null the import directory is scanned
    */
   protected ArrayList<File> inputFiles = null;

   /**
    * Prepared file handles; when null they are built from the input files
    */
   private XMLImportFileHandle[] importFileHandles = null;

   /**
    * Simulation mode flag
    */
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

    /**
     * A non-null list replaces the directory scan in executeInternal; the files are still sorted
     * by FileSorter.sortByLastModified and wrapped in new handles before processing.
     */
    public void setInputFiles(ArrayList<File> inputFiles) {

        this.inputFiles = inputFiles;

    }

    public boolean isSimulationMode() {

        return simulationMode;

    }

    /**
     * When true, processSingleEntry gives every context a SimulationGraph, and the map data,
     * structure, commit and database export steps only record a step instead of writing. An Error
     * thrown while a file is processed is then rethrown instead of being counted.
     */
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

    /**
     * Handles set here take precedence over both inputFiles and the directory scan;
     * executeInternal uses the array as given, without sorting, and a handle that already carries
     * parsed meta documents is not parsed again.
     */
    public void setImportFileHandles(XMLImportFileHandle[] importFileHandles) {

        this.importFileHandles = importFileHandles;

    }

    public void destroy() {

        // The wrappers are copied into an array before logout; an exception from one logout is
        // swallowed so that the remaining wrappers are still logged out and the map is still
        // cleared.
        ELOIXWrapper[] ixWrappers = ixWrapperMap.values().toArray(new ELOIXWrapper[0]);
        // Call logout on all used IXWrappers on destroy
        for (ELOIXWrapper ixWrapper : ixWrappers) {
            try { ixWrapper.logout(); } catch (Exception ex) { ex.toString(); }
        }
        ixWrapperMap.clear();

    }

    /**
     * Command-line runner that executes one configured import action in simulation mode. Options:
     * /i adds an input file (repeatable), /o sets the output directory, /d and /a give the import
     * directory and action indexes, /c gives the config directory. Exit code 0 on success, 1000
     * for an Exception, 1001 for an Error.
     */
    public static void main(String[] args) {

        XMLImportAction action = null;
        boolean isVerbose = false;

        for(int i=0; i<args.length; i++) {

            if(args[i].compareToIgnoreCase("/v")==0) isVerbose = false;

        }

        try {

            System.out.println("Starting XMLImportAction simulation.");

            // simulate is fixed to true, so main runs every entry through the simulation path:
            // nothing is checked in, and simulation graphs are written next to each meta file as
            // ".simfile".
            boolean simulate = true;

            ArrayList<File> inputFiles = new ArrayList<File>();


            File outputDir = null;
            String importDirIndex = null;
            String importActionIndex = null;
            File confDir = null;

            for(int i=0; i<args.length; i++) {

                String arg = args[i];
                // Every '-' in the option is turned into '/', so "-i" and "/i" mean the same; the
                // following value is read from args[++i] unchanged, so paths containing dashes are
                // kept. An option given last with no value makes args[++i] throw, which ends in
                // exit code 1000.
                arg = arg.replace("-", "/");

                if(arg.compareToIgnoreCase("/i")==0) {

                    arg = args[++i];
                    inputFiles.add(new File(arg));
                    System.out.println("Input-File: " + arg);

                } else if(arg.compareToIgnoreCase("/o")==0) {

                    arg = args[++i];
                    outputDir = new File(arg);

                }
                else if(arg.compareToIgnoreCase("/d")==0) importDirIndex = args[++i];
                else if(arg.compareToIgnoreCase("/a")==0) importActionIndex = args[++i];
                else if(arg.compareToIgnoreCase("/c")==0) confDir = new File(args[++i]);
            }

            // Without /c, the config directory is res/conf under the catalina.home system
            // property; a missing or empty property aborts with an exception.
            if(confDir == null) {

                String homeDir = System.getProperty("catalina.home", "");
                if(homeDir == null || homeDir.compareToIgnoreCase("")==0) throw new Exception("No home directory specified. Specify catalina.home");
                // Double quotes in the property are turned into spaces and the ends trimmed, so a
                // value written as "\"C:\\srv\"" becomes C:\srv.
                homeDir = homeDir.replace('"',' '); homeDir = homeDir.trim();
                confDir = new File(homeDir, "res/conf");

            }

            // The config file name comes from the catalina.config property and defaults to
            // server.xml inside the config directory.
            String configName = System.getProperty("catalina.config", "server.xml");
            File confFile = new File(confDir, configName);
            if(!confFile.isFile()) throw new FileNotFoundException("Cannot find config file " + confFile.getPath());
            System.out.println("Conf-File: " + confFile.toString());

            // ConfigDir must be set before the config is loaded and before execute, because
            // getImportRuleDefinition resolves rules files against it.
            ELOFtpGlobals.ConfigDir = confDir;
            ELOFtpConfig config = ELOFtpConfig.fromXmlFile(confFile);

            // A missing /d or /a leaves the index null, and Integer.parseInt(null) throws
            // NumberFormatException, which ends in exit code 1000; an index out of range fails the
            // same way.
            ImportDir importDir = config.importdirs().get(Integer.parseInt(importDirIndex));
            ImportAction importAction = importDir.actions().get(Integer.parseInt(importActionIndex));

            action = new XMLImportAction();
            action.setInputFiles(inputFiles);
            action.setSimulationMode(simulate);
            action.setOutputDir(outputDir);
            action.execute(importDir, importAction);
            System.exit(0);

        }
        catch(Exception ex) {

            // Any Exception, including configuration and parse errors above, is printed to stderr
            // and mapped to exit code 1000.
            System.err.println(ex.toString());
            System.exit(1000);

        }
        catch(Error err) {

            // Errors, such as an Error rethrown in simulation mode by executeInternal, get the
            // separate exit code 1001.
            System.err.println(err.toString());
            System.exit(1001);

        }
        finally { if(action != null) { try { action.destroy(); } catch (Exception ex) { ex.hashCode(); } } }

    }


    public void test() {

    }

    /** Rethrows any throwable unchecked, so checked exceptions leave methods that do not declare them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast to T is erased at run time, so the throwable passes through unchanged and no
        // ClassCastException occurs. Callers write "throw rethrowUnchecked(x)" so the compiler
        // treats the call site as a throw; the declared RuntimeException return value is never
        // produced.
        throw (T) t;
    }


    /**
     * Transfer basic keywording. This includes the short name, the memo (description), the object type
     * and date info (insert date and external date).
     * @param ctx
     * @throws Exception
     */
    protected void transferBasicKeywording(XMLImportContext ctx) throws Exception {

        // Holds the name of the field being evaluated, so the wrapping exception below can name
        // it, for example "Error source := XDate"; it stays null if the failure happens before any
        // field is reached.
        String errorSource = null;

        try {

            // Short name precedence starts with PrimaryKeyVal, then the meta document's own short
            // name, then the name already on the sord; a non-empty rule ShortName below overrides
            // all of them. On the second call from processSingleEntry, after a primary key match,
            // PrimaryKeyVal holds the joined key values.
            String shortName = ctx.PrimaryKeyVal;
            if(ctx.MetaDocument.getShortName()!=null && ctx.MetaDocument.getShortName().length()>0) shortName = ctx.MetaDocument.getShortName();
            else if(ctx.Sord.getName()!=null && ctx.Sord.getName().length()>0) shortName = ctx.Sord.getName();

            String memo = null;
            String guid = null;
            // The GUID from the meta document is applied only when the "ignoredocguid" action flag
            // is false.
            if(!ctx.IgnoreDocGuid) guid = ctx.MetaDocument.getGuid();

            // A rule ShortName that is an expression is evaluated and multiple results are joined
            // with ", ". Any other value is taken as an index name and read from the dictionary as
            // "[name]", which processMetaMappings fills; for example ShortName "INVNO" reads
            // Dic["[INVNO]"].
            if(ctx.ImportRule.getShortName().length()>0) {
                errorSource = "ShortName";
                if(ELOIXExpressionParser.isExpression(ctx.ImportRule.getShortName())) shortName = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getShortName(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument));
                else shortName = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getShortName() + "]"));

            }
            if(!ExpressionUtils.isEmptyString(ctx.ImportRule.getMemo())) {
                errorSource = "Memo";
                // Memo expressions join multiple results with CRLF instead of ", ", so a table
                // expression that yields three rows gives a three-line description.
                if(ELOIXExpressionParser.isExpression(ctx.ImportRule.getMemo())) memo = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getMemo(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "\r\n", ""));
                else memo = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getMemo() + "]"));
            }

            // The external date in the meta document wins over the rule's XDate expression. The
            // meta value is an ISO string read in the default time zone; the rule expression must
            // evaluate to a java.util.Date, or the cast fails and is reported with source "XDate".
            if(ctx.MetaDocument.getExternalDate()!=null && ctx.MetaDocument.getExternalDate().length()>0) {
                errorSource = "XDate";
                ctx.XDate = ISODate.toDate(ctx.MetaDocument.getExternalDate(), TimeZone.getDefault());
            }
            else if(ctx.ImportRule.getXDate().length()>0) {
                errorSource = "XDate";
                ctx.XDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getXDate(), ctx.Dic);
            }
            // When neither source gives a date, ctx.XDate keeps the value getSord read from an
            // existing object, so the object's date is written back unchanged.
            if(ctx.XDate != null) {
                errorSource = "XDate";
                ctx.Sord.setXDateIso(ISODate.parseDate(ctx.XDate, TimeZone.getDefault()));
            }

            // The expiry date has no meta document source; only the rule expression sets it, and
            // it must also evaluate to a Date.
            if(ctx.ImportRule.getExpiryDate().length()>0) {
                errorSource = "ExpiryDate";
                ctx.ExpiryDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getExpiryDate(), ctx.Dic);
            }
            if(ctx.ExpiryDate != null) {
                errorSource = "ExpiryDate";
                ctx.Sord.setDelDateIso(ISODate.parseDate(ctx.ExpiryDate, TimeZone.getDefault()));
            }

            // The insert date follows the same precedence as the external date: an ISO string from
            // the meta document first, then the rule expression.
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

            // Name, description and GUID are overwritten only when non-empty, so an existing
            // object keeps its values when the meta document and the rule give none.
            if(!ExpressionUtils.isEmptyString(shortName)) {
                ctx.Sord.setName(shortName);
            }
            if(!ExpressionUtils.isEmptyString(memo)) {
                ctx.Sord.setDesc(memo);
            }
            if(!ExpressionUtils.isEmptyString(guid)) {
                ctx.Sord.setGuid(guid);
            }

            // The resolved dates are published as {$XDate} and {$IDate} for the steps that run
            // later, such as structures, workflows and database exports.
            if(ctx.XDate != null) ctx.Dic.put("{$XDate}", ctx.XDate);
            if(ctx.IDate != null) ctx.Dic.put("{$IDate}", ctx.IDate);

            // The object type is either an expression result or a literal, both converted to int;
            // a rule value of "5" sets type 5.
            if(ctx.ImportRule.getObjectType() != null && ctx.ImportRule.getObjectType().length()>0) {
                errorSource = "ObjectType";
                if(ExpressionParser.isExpression(ctx.ImportRule.getObjectType())) ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ExpressionParser.eval(ctx.ImportRule.getObjectType(), ctx.Dic)));
                else ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ImportRule.getObjectType()));
            }

        }
        catch(Exception ex) {

            // Any failure in the steps above is rethrown with the last errorSource in the message
            // and the original exception as the cause.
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

        // In simulation only a "Map data" step is recorded; nothing is read from or written to the
        // server.
        if(ctx.hasSimGraph()) {

            ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Map data");
            return;

        }

        // For a new document the passed sord was built before checkin; it is re-read by
        // DocumentGuid, which commitDocActions has set by then, so that the numeric id used by
        // checkinMap below is the one assigned at checkin. This re-read happens even when there
        // are no map values.
        if(ctx.NewDocument) sord = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.DocumentGuid, SordC.mbLean, LockC.NO);

        // With no map values nothing is written, so any map already stored on the object is left
        // as it is.
        if(alIndexes.isEmpty()) return;

        Iterator<XMLIndex> itIdx= alIndexes.iterator();

        MapData md = new MapData();
        LockZ lockz = LockC.NO;
        // For an existing object the map is checked out with a lock. If that fails, for example
        // because no map exists yet, a new empty map is built and the lock mode goes back to NO,
        // so the checkin does not release a lock that was never taken.
        if(!ctx.NewDocument) {

            try {

                lockz = LockC.YES;
                md = ctx.IXWrapper.getIx().ix().checkoutMap("objekte", sord.getGuid(), null, lockz);

            }
            catch(Exception mapEx) {

                // The checkout exception is not rethrown; only this info message remains.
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

        // The item array sent to the server contains only the keys named in alIndexes; an existing
        // item whose key matches case-insensitively is reused and given the new value.
        ArrayList<KeyValue> kvNewList = new ArrayList<KeyValue>();

        while(itIdx.hasNext()) {

            XMLIndex idx = itIdx.next();

            KeyValue kv = null;

            // Each index is matched against all existing items, so the work grows with the product
            // of both counts.
            if(md.getItems() != null) for(KeyValue kv1 : md.getItems()) if(kv1.getKey().compareToIgnoreCase(idx.getName())==0) { kv = kv1; break; }
            if(kv == null) { kv = new KeyValue(); kv.setKey(idx.getName()); }

            kv.setValue(idx.getValue());

            kvNewList.add(kv);

        }

        // The map's items are replaced by the new list.
        md.setItems(kvNewList.toArray(new KeyValue[0]));

        try {

            if(logger.isInfoEnabled()) logger.info("Checking in sord map for sord " + md.getId() + ", " + kvNewList.size() + ", " + md.getDomainName());
            // The checkin uses the sord's numeric id as the object id, not md.getId(). A failure
            // is only logged, so a map data error never fails the import of the document.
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

        // The before-event script may set ctx.SkipStep; the flag is reset right away so that only
        // this step is skipped and later steps run normally.
        callEventMethod(ctx, "beforeTransferKeywording");
        if(ctx.SkipStep) {

            ctx.SkipStep = false;
            if(logger.isInfoEnabled()) logger.info("Skipping transferring keywording step. SkipStep := true");
            return;

        }

        // Collects a description of every sord key that cannot be matched to a line of the mask,
        // in the forms "IDX := id" or "KEY := name".
        IndexKeysNotFoundException iknfe = new IndexKeysNotFoundException();
        Iterator<XMLIndex> itIdx= alIndexes.iterator();

        // Values are written by index name through ELOSord, which wraps the same sord object, so
        // the key list read below already contains the keys set here.
        ELOSord eloSord = new ELOSord(sord, ctx.IXWrapper);


        while(itIdx.hasNext()) {

            XMLIndex idx = itIdx.next();

            try {

                String name = idx.getName();
                // ELO_FNAME and MAINSCALE are not set here; the pass below keeps any key with
                // either name or its fixed id even when the mask has no line for it.
                if(!name.equalsIgnoreCase("ELO_FNAME") && !name.equalsIgnoreCase("MAINSCALE")) {
                    eloSord.setMetaValue(idx.getName(), idx.getValue());
                }

            }
            catch(Exception ex) {

                // A failed key is only logged, and the remaining keys are still set.
                if(logger.isErrorEnabled()) logger.error("Error setting meta key " + idx.getName() + " to value " + idx.getValue());

            }


        }




        // Second pass: every key on the sord is matched against the mask lines and given that
        // line's id and key name; keys with no matching line are left out of the new array.
        ObjKey[] objKeys = sord.getObjKeys();
        ArrayList<ObjKey> alNewArray = new ArrayList<ObjKey>();

        for(int i=0; i<objKeys.length; i++) {

            int keyId = objKeys[i].getId();
            String keyName = objKeys[i].getName();
            if(keyName == null) keyName="";

            boolean keyFound = false;

            for(DocMaskLine dml : docMask.getLines()) {
                // A key with id -1 is matched by name, a key with an empty name by id, and any
                // other key by id. For example a key {id -1, name "INVNO"} and a mask line {id 3,
                // key "INVNO"} become {3, "INVNO"}.
                if(keyId == -1 && dml.getKey().compareToIgnoreCase(keyName)==0) { keyFound = true; }
                else if(keyName.compareToIgnoreCase("")==0 && dml.getId()==keyId) { keyFound = true; }
                else if(keyId == dml.getId()) { keyFound = true; }

                if(keyFound) {

                    keyId = dml.getId(); keyName = dml.getKey();
                    break;

                }
            }

            // A key with id 51 or name ELO_FNAME is forced to that id and name pair, and likewise
            // 53 with MAINSCALE; both are kept whether or not a mask line was found.
            if(keyId == 51 || keyName.compareToIgnoreCase("ELO_FNAME")==0) {

                keyName = "ELO_FNAME"; keyId = 51;
                keyFound = true;

            }
            else if(keyId == 53 || keyName.compareToIgnoreCase("MAINSCALE")==0) {

                keyName = "MAINSCALE"; keyId = 53;
                keyFound = true;

            }


            // An unmatched key is recorded as missing only when its id is -1 or its name is empty;
            // a key with a name and a known id but no mask line is dropped without being recorded.
            if(!keyFound) {

                if(keyId == -1 || keyName.compareToIgnoreCase("") == 0) {

                    boolean isEmptyKeyName = keyName.compareToIgnoreCase("") == 0;
                    if(isEmptyKeyName) {
                        if(keyId >= 0 || keyId == -1) iknfe.getMissingKeys().add("IDX := " + keyId);
                    }
                    else {
                        // A missing key whose index came from an auto-mapped meta key flagged as
                        // low priority is not recorded.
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

        // Only the sord object in memory changes here; the keys reach the server when
        // commitDocActions checks the sord in.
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



    /**
     * Turns a stored index value into ObjKey data: a value starting with "¶¶" is multi-valued, so
     * the prefix and any further leading "¶" are removed and the rest is split on "¶". For example
     * "¶¶A¶B" gives ["A","B"], while "A¶B" stays the single value ["A¶B"]. idxVal must be
     * non-null.
     */
    private String[] eloSplitString(String idxVal) {

        String[] data = new String[] {idxVal};

        boolean needsSplit = false;
        if(idxVal.startsWith("¶¶")) {

            needsSplit = true;
            idxVal = idxVal.substring(2);

        }

        if(needsSplit) {

            while(idxVal.startsWith("¶")) idxVal = idxVal.substring(1);

            // Escaping "¶" in the regex matches it literally; String.split drops trailing empty
            // strings, so "¶¶A¶B¶" also gives ["A","B"].
            data = idxVal.split("\\¶");

        }

        return data;

    }



    /**
     * Returns the parser cached for this rule object in the environment, building it on first use.
     * When the rules file changes, getImportRuleDefinition loads new rule objects, which get new
     * parsers. The ixWrapper is bound only when the parser is first built; later calls reuse that
     * parser.
     */
    protected ELOIXExpressionParser getIxExpressionParser(ELOIXWrapper ixWrapper, XMLImportRule rule) throws Exception {

        ELOIXExpressionParser ret;

        if(xmlImportEnvironment.ixExpressionParserMap.containsKey(rule)) {

            ret = xmlImportEnvironment.ixExpressionParserMap.get(rule);

        }
        else {

            // Scripts of type "Expression" are added with addScriptCode, while all other user
            // scripts are concatenated into one event script that is added with addScript.
            ret = new ELOIXExpressionParser(ixWrapper);

            StringBuilder scriptCode = new StringBuilder();

            if(rule.userscripts().size()>0) {

                if(logger.isInfoEnabled()) logger.info("Parsing " + rule.userscripts().size() + " userscripts ...");

                for(XMLUserScript script : rule.userscripts()) {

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

                    if(logger.isInfoEnabled()) logger.info("Script: " + ret.getScript());

                }

            }

            // A rule without user scripts is cached too, so a rule is never parsed twice in the
            // same environment.
            xmlImportEnvironment.ixExpressionParserMap.put(rule, ret);

        }

        return ret;

    }

    /**
     * Result of evalExpressionDetail: Items holds the string values, IsTable is true when the
     * expression referred to a meta table as "{Table::...}", and NativeObject holds the raw result
     * (the Items array itself for table expressions).
     */
    public class EvalExpressionResult
    {
        public boolean IsTable = false;
        public String[] Items = new String[0];
        public Object NativeObject = null;
    }

    /**
     * Resolves the repository by alias (case-insensitive) or takes the first configured repository
     * when the alias is null or empty; it throws when the alias is unknown or when no repository
     * is configured. The wrapper is cached by repository id and its connection is checked on every
     * call.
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

        if(!ixWrapperMap.containsKey(rep.getId())) {
            // Each cached wrapper gets its own application id built from the alias, for example
            // "FTP4ELO XMLImport - #main".
            String appID = "FTP4ELO XMLImport - #" + rep.getAliasName();

            ELOIXConfig ixConfigSrc;
            ELOIXConfig ixConfigDst;

            ixConfigSrc = rep;
            ixConfigDst = new ELOIXConfig();

            ixConfigDst.setApplicationID(appID);
            ixConfigDst.setUserName(ixConfigSrc.getUserName());
            ixConfigDst.setPassword(ixConfigSrc.getPassword());
            ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
            ixConfigDst.setLanguage(ixConfigSrc.getLanguage());
            ixConfigDst.setCountry(ixConfigSrc.getCountry());

            wrapper = new ELOIXWrapper(ixConfigDst);
            // checkConnection runs before the wrapper is stored, so a wrapper whose check throws
            // is not cached and the next call tries again.
            wrapper.checkConnection();
            ixWrapperMap.put(rep.getId(), wrapper);
        } else {
            // A cached wrapper is checked on every call too, so each execute run starts with a
            // tested connection.
            wrapper = ixWrapperMap.get(rep.getId());
            wrapper.checkConnection();
        }

        return wrapper;
    }

    /**
     * Returns the rule definition for a rules file, cached in the environment by file name. An
     * empty or null name means "importrules.xml", and the file is always read relative to
     * ELOFtpGlobals.ConfigDir.
     */
    protected XMLImportRuleDefinition getImportRuleDefinition(String importRulesFile) throws Exception {
        XMLImportRuleDefinition rdef = null;
        synchronized (ruleSyncObject) {
            // The default name is applied before the cache lookup, so "" and "importrules.xml"
            // share one cache entry.
            if(importRulesFile == null || importRulesFile.length() == 0) importRulesFile = "importrules.xml";
            File ruleFile = new File(ELOFtpGlobals.ConfigDir, importRulesFile);
            if (xmlImportEnvironment.ruleDefinitionMap.containsKey(importRulesFile)) {
                rdef = xmlImportEnvironment.ruleDefinitionMap.get(importRulesFile);
                // The cache entry is dropped when the file on disk is newer than the loaded
                // definition; for example a file saved after the definition was read forces a
                // reload on the next run.
                if (ruleFile.lastModified() > rdef.getLastModified()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Import rule file " + importRulesFile + " is outdated");
                    }
                    // The two-argument remove deletes the entry only while it still maps to this
                    // rdef.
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

    /**
     * Delegates to FileLockChecker; executeInternal uses this to skip files that cannot be opened
     * exclusively, such as files still being written.
     */
    @Override
    public boolean checkExclusiveAccess(File file) {
        return FileLockChecker.checkExclusiveAccess(file);
    }

    /**
     * Joins multiple results with ", " and adds no prefix.
     */
    private String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception {
        return evalExpression(exp, expressionParser, dic, metadoc, ", ", "");
    }

    /**
     * Joins the items with arrDelimiter and adds arrPrefix only when the result is non-empty, does
     * not already start with the prefix and contains the delimiter. For example items ["A","B"]
     * with "¶" and "¶¶" give "¶¶A¶B", while ["A"] gives just "A"; eloSplitString and the primary
     * key lookup rely on that prefix to spot multiple values.
     */
    public String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc, String arrDelimiter, String arrPrefix) throws Exception {
        EvalExpressionResult res = evalExpressionDetail(exp, expressionParser, dic, metadoc);
        String ret = ExpressionUtils.join(res.Items, arrDelimiter);
        // An empty arrPrefix, as in the two-argument call above, leaves the joined string
        // unchanged.
        if(!ExpressionUtils.isEmptyString(ret) && !ExpressionUtils.isEmptyString(arrPrefix)) {
            if(!ret.startsWith(arrPrefix) && ret.contains(arrDelimiter)) {
                ret = arrPrefix + ret;
            }
        }
        return ret;
    }

    /**
     * Without a "{Name::" reference the expression is evaluated once. With a reference, the named
     * meta table is walked row by row: each row's columns are put into dic and the inner part is
     * evaluated; an optional outer array function is then evaluated once over all inner results.
     */
    public EvalExpressionResult evalExpressionDetail(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception {
        EvalExpressionResult ret = new EvalExpressionResult();

        if(expressionParser == null) throw new IllegalArgumentException("expressionParser must not be null");

        // Matches a table reference such as "{Positions::Qty}" and captures "Positions"; only the
        // first reference found decides the table.
        Pattern pattern = Pattern.compile("\\{([A-Za-z0-9\\_]+)::");
        Matcher matcher = pattern.matcher(exp);
        // A String[] result is kept as the items; any other result becomes a single converted
        // string.
        if(!matcher.find()) {
            Object tmp = expressionParser.eval(exp, dic);
            if(tmp instanceof String[]) ret.Items = (String[])tmp;
            else ret.Items = new String[]{ExpressionUtils.convertToString(tmp)};
            ret.NativeObject = tmp;
        } else {
            // A table name that is not in the meta document leaves Items empty, but IsTable is
            // still set to true below.
            String tableName = matcher.group(1);
            XMLMetaTable table = metadoc.tables().get(tableName);
            ArrayList<String> alItems = new ArrayList<String>();
            ArrayList<Object> alTemp = new ArrayList<Object>();

            // The expression is split into an inner part evaluated per row and an outer array
            // function, which refers to the collected inner results through "{InnerValue}".
            ExpressionSplitResult res = ExpressionParser.splitExpression(exp, ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");

            if(table != null) {
                for(XMLMetaTableRow row : table.rows()) {
                    for(String colName : table.fieldNames()) {
                        String fieldName = "{" + tableName + "::" + colName + "}";
                        // Keys are stored in lower case, and a missing cell is stored as "" so a
                        // value from an earlier row is never left behind. The values of the last
                        // row stay in dic after the method returns.
                        fieldName = fieldName.toLowerCase();
                        String fieldValue = ExpressionUtils.convertToString(row.keys().get(colName));
                        if(fieldValue == null) fieldValue = "";
                        dic.put(fieldName, fieldValue);
                    }
                    // Without an outer function, each row's non-empty result becomes one item; for
                    // rows with Qty 10 and 20, "{Positions::Qty}" gives ["10","20"].
                    if(res.OuterExpression == null) {
                        String item = ExpressionUtils.convertToString(expressionParser.eval(res.InnerExpression, dic));
                        if(!ExpressionUtils.isEmptyString(item)) alItems.add(item);
                    } else {
                        Object item = expressionParser.eval(res.InnerExpression, dic);
                        alTemp.add(item);
                    }
                }

                if(res.OuterExpression != null) {
                    // The outer function runs against a fresh dictionary that holds only
                    // {InnerValue}, so it cannot see the other variables.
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
     * First evaluates the rule variables bound to this event name through processVariables,
     * logging any failure, and then calls the script method of the same name when a parser exists.
     * The before-events of each step run here, so a script can set ctx.SkipStep before the step
     * checks it.
     */
    private void callEventMethod(XMLImportContext ctx, String eventName, Object parameter) {
        try {
            processVariables(ctx, eventName);
        } catch (Exception ex) {
            if(logger.isErrorEnabled()) logger.error("Error while processing variables for event " + eventName + ": ", ex);
        }
        // The parameter, null or not, is passed on to the parser's event method unchanged.
        if(ctx.ExpressionParser != null) {
            if (parameter != null)
                ctx.ExpressionParser.callEventMethod(eventName, parameter, logger);
            else
                ctx.ExpressionParser.callEventMethod(eventName, null, logger);
        }
    }

    /**
     * Runs every workflow action of the rule for the stored object, recording each started
     * instance in ctx.WorkflowList. A failed action starts its error workflow when one is
     * configured and does not stop the remaining actions.
     */
    private void executeWorkflowActions(XMLImportContext ctx, String guidObject, ELOIXWrapper ixWrapper, XMLImportRule importRule, ELOIXExpressionParser expressionParser, ExpressionDictionary dic) {

        callEventMethod(ctx, "beforeExecuteWorkflowActions");
        if(ctx.SkipStep) {
            ctx.SkipStep = false;
            if(logger.isInfoEnabled()) logger.info("Skipping executing workflow actions step. SkipStep := true");
            return;
        }
        int index = 0;
        // Each action has its own try block, so one failing action does not prevent the next from
        // running.
        for(XMLWorkflowAction action : importRule.workflowActions()) {
            if(logger.isInfoEnabled()) logger.info("Running workflow action #" + index++);
            try {

                boolean runAction = true;
                String instanceName = action.getInstanceName();
                String templateName = action.getTemplateName();

                // An action whose condition evaluates to false is skipped; an action without a
                // condition always runs.
                if(action.getCondition() != null && action.getCondition().length() > 0) {
                    runAction = ExpressionUtils.convertToBool(expressionParser.eval(action.getCondition(), dic));
                }

                if(!runAction) {
                    logger.info("Condition for workflow not met. Skipping ...");
                    continue;
                }

                // Instance and template names may be expressions; an empty instance name falls
                // back to the template name.
                if(ELOIXExpressionParser.isExpression(instanceName)) {
                    instanceName = ExpressionUtils.convertToString(expressionParser.eval(instanceName, dic));
                }
                if(ELOIXExpressionParser.isExpression(templateName)) {
                    templateName = ExpressionUtils.convertToString(expressionParser.eval(templateName, dic));
                }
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
                // wfDic is the context dictionary itself, not a copy, so CompileWorkflow sees
                // every variable collected so far.
                ExpressionDictionary wfDic = ctx.Dic;

                // Node user changes switch the method to "CompileWorkflow" whatever the configured
                // method is, because the node user replacements can only be passed to
                // compileWorkflow.
                if(action.getChanges().size() > 0) {
                    method = "CompileWorkflow";
                    processDescriptions = false;

                    ArrayList<String> missingUserNodes = new ArrayList<String>();

                    for(XMLWorkflowChange change : action.getChanges()) {
                        String user = change.getUser();
                        if(ExpressionParser.isExpression(user)) {
                            user = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(user,dic));
                        }

                        // lookupUserName returns -1 for an unknown user. The failover user is then
                        // tried; when it is found, a warning is logged and its id is used for the
                        // node.
                        int userId = ixWrapper.lookupUserName(user);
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
                        nodeUserReplacements.put(change.getNodeId(), userId);
                    }

                    // All nodes are checked before failing, so the message lists every node whose
                    // user and failover user were both unknown.
                    if(!missingUserNodes.isEmpty()) {
                        throw new Exception("Missing replacement users: " + ExpressionUtils.join(missingUserNodes.toArray(new String[0]), ", "));
                    }
                }

                // The method is compared case-insensitively; any value other than StartWorkflow or
                // CompileWorkflow starts nothing and leaves workflowId at -1.
                if(method.compareToIgnoreCase("StartWorkflow") == 0) {
                    workflowId = ixWrapper.startWorkflow(guidObject, templateName, instanceName);
                } else if(method.compareToIgnoreCase("CompileWorkflow") == 0) {
                    workflowId = ixWrapper.compileWorkflow(guidObject, templateName, instanceName, wfDic, nodeUserReplacements);
                }

                //Set right-mask for created workflow
                if( action.getRightMask() != null && !action.getRightMask().isEmpty() ) {
                    logger.info("Right-Mask: " + action.getRightMask());
                    // The rights mask is split on "¶" into ACL item strings and applied to the new
                    // workflow id; a failure is only logged.
                    String[] itemArr = action.getRightMask().split("\u00b6");
                    try {
                        ixWrapper.setAclItems(Integer.toString(workflowId),"workflow",itemArr);
                    } catch (Exception ex) {
                        logger.error("Error setting workflow rights: ", ex);
                    }
                }

                // The final false marks a regular workflow; error workflows are recorded with
                // true.
                ctx.WorkflowList.add(new XMLWorkflowInstance(guidObject, workflowId, templateName, instanceName, false));
                logger.info("Workflow started with id #" + workflowId);
            } catch (Exception ex) {
                logger.error("Error running workflow action #" + index + ": ", ex);
                //Wenn ein Fehler aufgetreten ist, soll ein Errorworkflow gestartet werden:
                if (action.getErrWorkflowTemplateName() != null && ! action.getErrWorkflowTemplateName().isEmpty() ) {
                    // The error workflow name may be an expression evaluated against ctx.Dic; when
                    // evaluation fails or the name is empty, a default "ERROR: <template> / <guid>
                    // / <time>" name is built.
                    String instanceName = action.getErrWorkflowName();
                    String templateName = action.getErrWorkflowTemplateName();
                    Date dat = new Date();
                    if( instanceName != null && ! instanceName.isEmpty() ) {
                        try {
                            if(ExpressionParser.isExpression(instanceName)) {
                                // The static EvalAsString is used here rather than the rule's
                                // parser.
                                instanceName = ELOIXExpressionParser.EvalAsString(instanceName,ctx.Dic);
                            }
                        } catch (Exception e) {
                            instanceName = null;
                        }
                    }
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

    /**
     * Resolves the directory to scan, runs executeInternal on it, and then runs it again for each
     * subfolder announced by a "<name>.importdir" marker file. Only the result of the main
     * directory run is returned.
     */
    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);
        String sourceDir = action.getString("importdir");
        File dir = new File(importDir.getPath());
        // A relative "importdir" setting is resolved under the import directory's path, so "inbox"
        // becomes <importdir>/inbox.
        if (sourceDir != null && sourceDir.length() > 0) {
            File fSourceDir = new File(sourceDir);
            if (!fSourceDir.isAbsolute()) {
                dir = new File(dir, sourceDir);
            }
            if(logger.isInfoEnabled()) logger.info("XMLImportAction-ImportDir: " + dir.getPath());
        }

        boolean ret = executeInternal(importDir, action, dir);

        //Check for subfolders
        final String importDirSuffix = ".importdir";

        // A marker such as "batch1.importdir" makes the sibling folder "batch1" be processed with
        // the same action and settings.
        File[] addDirs = dir.listFiles(new ExtensionFilter("*"+importDirSuffix, true));
        if (addDirs != null && addDirs.length > 0) {
            for (File adSigFile : addDirs) {
                String dirName = adSigFile.getName();
                dirName = dirName.substring(0, dirName.length() - importDirSuffix.length());
                File ad = new File(adSigFile.getParentFile(), dirName);
                if (ad.isDirectory()) {
                    executeInternal(importDir, action, ad);
                    // A subfolder that is empty after processing is deleted together with its
                    // marker; a non-empty one keeps the marker so the next run tries it again.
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
        // A null "importrulesfile" setting runs once with the default rules file; each ';'-separated
        // name is run in turn and only the last run's result is returned, so earlier failures are
        // not reported.
        String[] files = importRulesFile == null ? new String[] { "" } : importRulesFile.split(";");
        for(int i = 0; i < files.length; i++)
         ret = executeInternal(importDir, action, dir, files[i]);
        return ret;
    }

   private boolean executeInternal(ImportDir importDir, ImportAction action, File dir, String importRulesFile) {
      try {
      // ret is never changed, so this method returns true unless it throws; processing errors are
      // counted on importDir instead of being returned. The environment registered next holds the
      // rule definition and parser caches used by the helper methods.
      boolean ret = true;

      // Get environment passed by tag registry
      this.xmlImportEnvironment = (XMLImportEnvironment)importDir.registerTag("XMLImportEnvironment", action, XMLImportEnvironment.class);
      
      try {
         String repositoryId = "";
         if ( importDir.getRepositoryId() != null ) {
            repositoryId = importDir.getRepositoryId();
         }

         // A missing rules file or repository is caught by the outer catch of this method and only
         // logged, so no file is processed in that run.
         XMLImportRuleDefinition rdef = this.getImportRuleDefinition(importRulesFile);
         ELOIXWrapper wrapper = this.getIxWrapper(repositoryId);

         String xslStylesheet = action.getString("xslstylesheet");
         String metaFormatId = action.getString("metaformatid");
         String extensions = action.getString("extensions");
         String dataServiceURL = action.getString("dataserviceurl");

         String archiveDir = action.getString("archivedir");
         String archiveSubDir = action.getString("archivesubdir");

         super.getBool(action, "splitxmlfiles", false);

         // One XMLImportSession is kept per expression parser, and thus per rule, for the whole
         // run, so "sessionStart" fires once per rule per run.
         HashMap<ELOIXExpressionParser,XMLImportSession> sessions = new HashMap<ELOIXExpressionParser,XMLImportSession>();

         // A non-blank "archivedir" setting moves processed files there; otherwise they are
         // deleted.
         boolean isArchive = archiveDir != null && archiveDir.trim().length() > 0;
         String operation = isArchive ? "Archiving" : "Deleting";

         File archiveDirFile = isArchive ? new File(archiveDir) : null;
         boolean keepLogFiles = super.getBool(action, "keeplogfiles", false);
         boolean keepDocFiles = super.getBool(action, "keepdocfiles", false);
         boolean ignoreDocGuid = super.getBool(action, "ignoredocguid", false);
         // "maxfileage" is in seconds; 0 means a document with missing files is postponed without
         // limit (see discoverFiles).
         Integer maxFileAge = super.getInteger(action,"maxfileage",0);

         if ( keepDocFiles ) {
            if ( logger.isInfoEnabled()) {
               logger.info("Keep-Doc Flag is enabled for XML importer action. No doc files will be deleted");
            }
         }

         if ( ignoreDocGuid ) {
            if ( logger.isInfoEnabled() ) {
               logger.info("Ignore Doc Guid is enabled. GUID provided through meta documents will be ignored");
            }
         }

         /**
          * Retrieve the previous import action
          */
         int actionIndex = importDir.actions().indexOf(action);
         // The action right before this one in the directory's list; when its "extensions" setting
         // is "?", it is run once for every document file of every meta document.
         ImportAction prevAction = null;
         if ( actionIndex > 0 ) { 
            prevAction = importDir.actions().get(actionIndex - 1);
         }

         // Is there a XSL stylesheet in the action parameters ?
         boolean isXslStylesheet = false;
         if ( xslStylesheet != null && xslStylesheet.length() != 0)
         {
            isXslStylesheet = true;
         }

         boolean isMetaFormat = false;
         if ( metaFormatId != null && metaFormatId.length() != 0)
         {
            isMetaFormat = true;
         }

         // The format registry is built on first use from the main config file and kept on this
         // instance; an unknown meta format id aborts the whole run.
         XMLMetaDocumentFormat metaFormat = null;
         if ( isMetaFormat )
         {
            if ( this.formatRegistry == null )
            {
               this.formatRegistry = new XMLMetaDocumentFormatRegistry(ELOFtpConfig.getCurrentConfig().getXmlFile());
            }
            metaFormat = this.formatRegistry.getFormats().getById(metaFormatId);
            if ( metaFormat == null )
            {
               throw new Exception("Invalid meta format id " + metaFormatId);
            }
         }

         // Without an "extensions" setting only "*.xml" files are read.
         if ( extensions == null || extensions.length() == 0 )
         {
            if ( logger.isInfoEnabled())
            {
               logger.info("Using default extension *.xml");
            }

            extensions = "*.xml";
         } else {
            if ( logger.isInfoEnabled())
            {
               logger.info("Using extensions from config: " + extensions);
            }
         }

         // File sources in order of precedence: preset handles, then inputFiles, then a scan of
         // dir.
         XMLImportFileHandle[] fileArray = this.importFileHandles;
         if ( fileArray == null ) {
            File[] tmpFileArray = null;
            if ( this.inputFiles == null ) {

               long timePassed = System.currentTimeMillis();
               ArrayList<File> list = new ArrayList<File>();
               // maxFiles caps only the stream scan used for "*.xml"; other patterns go through
               // listFiles without a cap.
               boolean useNewAPI = "*.xml".equalsIgnoreCase(extensions);
               int maxFiles = 40000;

               if ( useNewAPI ) {
                  // Taken for the default "*.xml": the directory scan keeps only names ending in
                  // ".xml", compared case-insensitively.
                  try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                     for (Path path : stream) {
                        boolean isDir = Files.isDirectory(path);
                        if ( !isDir ) {
                           File f = path.toFile();
                           if ( f.getName().toLowerCase().endsWith(".xml") ) 
                           {
                              list.add(f);
                           } 
                           // The check follows the add, so the scan stops once the list holds
                           // 40001 files; the rest are found by later runs.
                           if ( list.size() > maxFiles ) {
                              break;
                           }
                        }
                     }
                  }
               } else {
                  // ExtensionFilter decides which names match the configured pattern.
                  File[] filesFromDir = dir.listFiles(new ExtensionFilter(extensions, true));
                  list.addAll(Arrays.asList(filesFromDir));
               }
               if ( list.size() > 0 ) {
                  timePassed = System.currentTimeMillis() - timePassed;
                  if ( logger.isInfoEnabled() ) {
                     logger.info("Collecting "+list.size()+" input files from "+dir.getPath()+" took me "+timePassed+" msecs (NIO := "+useNewAPI+", MaxFiles := "+maxFiles+")");
                  }
               }
               tmpFileArray = list.toArray(new File[0]);
            } else {
               tmpFileArray = this.inputFiles.toArray(new File[0]);
            }

            // Files are processed in the order given by FileSorter.sortByLastModified.
            FileSorter.sortByLastModified(tmpFileArray);
            fileArray = new XMLImportFileHandle[tmpFileArray.length];
            for (int i = 0; i < tmpFileArray.length; i++) {
               fileArray[i] = new XMLImportFileHandle();
               fileArray[i].setFile(tmpFileArray[i]);
            }
         }

         // The archive directory is prepared only when there are files to process, so an empty run
         // creates no folders.
         if ( fileArray != null && fileArray.length > 0 )
         {
            if ( archiveDirFile != null && archiveDirFile.isAbsolute() == false )
            {
               // Relative path ?
               archiveDirFile = new File(dir.getPath(), archiveDir);
            }

            if ( archiveDirFile != null )
            {
               if ( archiveSubDir != null )
               {
                  /* 
                   * The archive subfolder is either an expression or a path with
                   * # placeholders (#yyyy, #MM, #dd, #HH, #mm, #ss, #ms, #guid).
                   */

                  if(ExpressionParser.isExpression(archiveSubDir) == false)
                  {
                     // Placeholders are replaced in the listed order, and single-digit values get
                     // a leading zero, so minute 5 becomes "05" and millisecond 7 becomes "07",
                     // while millisecond 123 stays "123". "#MM" is the month and "#mm" the minute,
                     // as String.replace is case-sensitive.
                     Date now = new Date();
                     GregorianCalendar gcal = new GregorianCalendar();
                     gcal.setTime(now);
                     String[] placeHolders = { "yyyy", "MM", "dd", "HH", "mm", "ss", "ms", "guid" };
                     String[] values = { Integer.toString(gcal.get(Calendar.YEAR)),
                           Integer.toString(gcal.get(Calendar.MONTH) + 1),
                           Integer.toString(gcal.get(Calendar.DAY_OF_MONTH)),
                           Integer.toString(gcal.get(Calendar.HOUR_OF_DAY)),
                           Integer.toString(gcal.get(Calendar.MINUTE)),
                           Integer.toString(gcal.get(Calendar.SECOND)),
                           Integer.toString(gcal.get(Calendar.MILLISECOND)), UUID.randomUUID().toString() };
                     for (int i = 0; i < placeHolders.length; i++) {
                        if (values[i].length() == 1)
                           values[i] = "0" + values[i];
                        archiveSubDir = archiveSubDir.replace("#" + placeHolders[i], values[i]);
                     }
                  } else {
                     // An expression subfolder is evaluated against an empty dictionary, so it can
                     // use only constants and functions, not document values.
                     archiveSubDir = ExpressionParser.EvalAsString(archiveSubDir, new ExpressionDictionary());
                  }

                  // The subfolder is resolved once per run, so all files of one run share the same
                  // archive folder.
                  archiveDirFile = new File(archiveDirFile, archiveSubDir);
               }

               // When the archive folder cannot be created, the outer catch of this method ends
               // the run before any file is processed.
               if ( !archiveDirFile.isDirectory() )
               {
                  if ( !archiveDirFile.mkdirs() )
                  {
                     throw new Exception("Cannot create archive directory " + archiveDirFile.toString());
                  }
               }

               if ( logger.isInfoEnabled())
               {
                  logger.info("Setting archive directory to " + archiveDirFile.toString());
               }
            }
         }

         for (XMLImportFileHandle xmlFile : fileArray)
         {
            // These MDC values tag every log line written while this meta file is processed.
            MDC.put("ImportDir.AliasName", importDir.getAlias());
            MDC.put("ImportDir.Path", dir.getPath());

            BufferedMDCAppender mdcAppender = null;
            XMLImportContext ctx = null;
            ArrayList<SimulationGraph> simGraphs = new ArrayList<SimulationGraph>();
            // withErrors decides in the finally block whether the per-file log is deleted or kept.
            boolean withErrors = false;

            try
            {
               // Do we have the meta doument object model already parsed ?
               XMLMetaDocument[] docArray = xmlFile.getMetaDocument();
               // A handle that already carries parsed meta documents skips loading and
               // transformation.
               if ( docArray == null )
               {
                  try {
                     if ( logger.isInfoEnabled())
                     {
                        logger.info("Processing meta document " + xmlFile.getName());
                     }

                     /*
                      * setup the MDC appender
                      */
                     mdcAppender = new BufferedMDCAppender(xmlFile.getFile());
                     mdcAppender.appendToRoot();

                     // Is the xml file fully transferred ?
                     if ( checkExclusiveAccess(xmlFile.getFile()) == false )
                     {
                        // A file that cannot be opened exclusively is skipped without an error and
                        // picked up by a later run; the finally block still closes the appender.
                        continue;
                     }

                     /*
                      * Use some XSL stylesheet to transform the original XML file
                      */
                     InputStream xmlStream = null; 

                     if ( isXslStylesheet )
                     {
                        if ( logger.isInfoEnabled())
                        {
                           logger.info("Transforming XML document through XSL stylesheet " + xslStylesheet);
                        }

                        // The stylesheet path is relative to the folder of the rules file; the
                        // transformed output is held in memory and parsed from there.
                        File xslFile = new File(rdef.getFile().getParentFile(), xslStylesheet);

                        ByteArrayOutputStream bos = null;
                        try {
                           bos = XMLTransform.transform(xslFile, xmlFile.getFile());
                           xmlStream = new ByteArrayInputStream(bos.toByteArray());
                        } finally {
                           if ( bos != null ) {
                              bos.close();
                           }
                        }
                     } else {
                        if ( isMetaFormat )
                        {
                           IMetaFileReaderHandle handle = null;
                           // The XML reader is tried first; on any exception the file is read
                           // again through the stream reader, and the meta format converts either
                           // handle directly into meta documents.
                           try {
                              handle = XMLReaderHandle.fromFile(xmlFile.getFile());
                           } catch (Exception ex) {
                              handle = StreamReaderHandle.fromFile(xmlFile.getFile());
                           }
                           docArray = metaFormat.convert(handle);
                        } else {
                           // No XSL present, use meta document as they are
                           xmlStream = new FileInputStream(xmlFile.getFile());
                        }
                     }
                     if ( xmlStream != null )
                     {
                        try {
                           // The source file is passed along so each meta document knows its meta
                           // file, which is later deleted or archived.
                           docArray = XMLMetaDocument.fromXmlFile(xmlFile.getFile(), xmlStream);
                        } finally {
                           xmlStream.close();
                        }
                     }
                  } catch (Exception ex ) {
                     if ( log.isErrorEnabled())
                     {
                        log.error("Error loading meta document: " + xmlFile.getName() ,ex);
                     }
                     // A file that cannot be loaded gets its error action, whose own failures are
                     // ignored, is counted as an error and is skipped.
                     try {
                        xmlFile.executeErrorAction();
                     } catch (Exception ex2) {
                        // errors of the error action are ignored
                     }
                     importDir.incErrorCount();
                     continue;
                  }
               }

               // hmLinkMap maps each document GUID created with createLinks to the GUIDs of the
               // documents that follow it in the same meta file; alDocumentIds feeds the
               // termination file.
               HashMap<String, ArrayList<String>> hmLinkMap = new HashMap<String, ArrayList<String>>();
               ArrayList<String> alDocumentIds = new ArrayList<String>();
               boolean writeTermFile = false;

               // Handle all entries of the meta document
               for (XMLMetaDocument metadoc : docArray)
               {
                  /*
                   * Run the previous import action for the document files if its extensions parameter is "?".
                   */
                  if (prevAction != null
                        && prevAction.parameters().containsKey("extensions")
                        && (prevAction.parameters().get("extensions")
                              .compareToIgnoreCase("?") == 0))
                  {
                     // The previous action is cloned for each meta document, and its "extensions"
                     // value is set to "?" plus the file name, for example "?scan.pdf", before it
                     // runs once per document file.
                     ImportAction cloneAction = prevAction.clone();
                     if (metadoc.getDocFile() != null)
                     {
                        for (int copyIndex = 0; copyIndex < metadoc.getDocFile().length; copyIndex++)
                        {
                           File docFile = metadoc.getDocFile()[copyIndex];
                           cloneAction.parameters().put("extensions", "?" + docFile.getName());
                           cloneAction.getInstance().execute(importDir, cloneAction);
                        }
                     }
                  }

                  // Direct meta documents bypass rule matching and are stored by
                  // processDirectMetaDocument.
                  if (metadoc.isDirect() == false)
                  {
                     boolean csvOnly = false;
                     String checkOutId = null;

                     // Meta files named document$<id> refer to an existing object or document
                     if (metadoc.getFile().getName().toLowerCase().startsWith("document$"))
                     {
                        // A meta file named "document$123.xml" gives checkout id "123"; the part
                        // after "$" up to the first ".".
                        checkOutId = metadoc.getFile().getName();
                        checkOutId = checkOutId.substring(checkOutId.indexOf("$") + 1);
                        checkOutId = checkOutId.substring(0, checkOutId.indexOf("."));
                        if (log.isInfoEnabled())
                        {
                           log.info("Found document with $ --> " + checkOutId);
                        }

                        // An id starting with "D", such as "D456", is a document id: the document
                        // is read and its object id is used as the checkout id.
                        if (checkOutId.toUpperCase().startsWith("D"))
                        {
                           String documentId = checkOutId.substring(1);
                           EditInfo einfoDoc = wrapper.getIx().ix().checkoutDoc(null, documentId, EditInfoC.mbOnlyId, LockC.NO);
                           String objId = Integer.toString(einfoDoc.getSord().getId());
                           if (log.isInfoEnabled())
                           {
                              log.info("Using document checkout id " + documentId + " --> " + objId);
                           }
                           checkOutId = Integer.toString(einfoDoc.getSord().getId());
                        } else
                        {
                           if (log.isInfoEnabled())
                           {
                              log.info("Using object checkout id " + checkOutId);
                           }
                        }
                     }

                     // Each meta document gets a fresh dictionary with the meta file name and path
                     // and the full text.
                     ExpressionDictionary dic = new ExpressionDictionary();

                     dic.put("{$MetaFileName}", xmlFile.getName());
                     dic.put("{$MetaFileName.FullPath}", xmlFile.getPath());

                     String fullText = metadoc.getFullText();
                     dic.put("{$FullText}", fullText);

                     boolean ignoreHandle = false;

                     ArrayList<File[]> arrCheck = new ArrayList<File[]>();
                     arrCheck.add(metadoc.getDocFile());
                     arrCheck.add(metadoc.getSigFile());

                     // Every document and signature file must exist and be exclusively accessible.
                     // A missing file skips the meta document unless it updates an existing object
                     // (checkout id) or the meta file name starts with "CSVONLY_".
                     HashMap<String, File[]> checkFilesDic = new HashMap<String, File[]>();
                     checkFilesDic.put("document file", metadoc.getDocFile());
                     checkFilesDic.put("signature file", metadoc.getSigFile());

                     for (Map.Entry<String, File[]> entry : checkFilesDic.entrySet())
                     {
                        if (entry.getValue() == null)
                        {
                           continue;
                        }

                        for (File checkFile : entry.getValue())
                        {
                           if (checkFile == null || checkFile.isFile() == false)
                           {
                              // The "CSVONLY_" prefix is compared in upper case, so "csvonly_"
                              // also matches.
                              if (checkOutId == null
                                    && metadoc.getFile().getName().toUpperCase()
                                          .startsWith("CSVONLY_") == false)
                              {
                                 if (logger.isInfoEnabled())
                                 {
                                    logger.info("Missing " + entry.getKey()
                                          + " for metadata xml --> skipping document");
                                    logger.info("Missing file: " + checkFile.getPath());
                                 }
                                 ignoreHandle = true;
                                 break;
                              } else
                              {
                                 if (checkOutId == null)
                                 {
                                    // A missing file on a "CSVONLY_" meta document without
                                    // checkout id marks it as CSV-only, which later skips checkin
                                    // and map data.
                                    csvOnly = true;
                                 }
                              }
                           } else
                           {
                              // Exclusive access test
                              if (checkExclusiveAccess(checkFile) == false)
                              {
                                 if (logger.isInfoEnabled())
                                 {
                                    logger.info(entry.getKey()
                                          + " "
                                          + checkFile.getName()
                                          + " not fully transferred (no exclusive access, or no rights) --> skipping");
                                 }
                                 // A file still being written skips the meta document; the meta
                                 // file stays in place and is tried again in a later run.
                                 ignoreHandle = true;
                                 break;
                              }
                           }
                        }
                     }

                     /*
                      * When there is a document file set - put the name and path on the dictionary
                      * for matching rule / script - execution
                      */
                     if (metadoc.getDocFile() != null && metadoc.getDocFile().length > 0)
                     {
                        // Only the first document file is published as {$DocFileName} for rule
                        // matching and scripts.
                        File docFile = metadoc.getDocFile()[0];
                        dic.put("{$DocFileName}", docFile.getName());
                        dic.put("{$DocFileName.FullPath}", docFile.getPath());
                     }

                     // A skipped meta document is neither imported nor deleted, and the loop moves
                     // on to the next one.
                     if (ignoreHandle == false)
                     {

                        // Every metadata key is published as "{key}" with its raw value object.
                        Set<?> keyNameSet = metadoc.metadata().keySet();
                        Iterator<?> itKey = keyNameSet.iterator();
                        while (itKey.hasNext())
                        {
                           String keyName = (String) itKey.next();
                           Object keyVal = metadoc.metadata().get(keyName);
                           dic.put("{" + keyName + "}", keyVal);
                        }

                        // CSV values are published as "{CSV:key}" with the key lower-cased, for
                        // example "{CSV:invno}".
                        keyNameSet = metadoc.getCsvdata().keySet();
                        itKey = keyNameSet.iterator();
                        while (itKey.hasNext())
                        {
                           String keyName = (String) itKey.next();
                           String keyVal = metadoc.getCsvdata().get(keyName);
                           // Always the lowercase format for CSV keys
                           dic.put("{CSV:" + keyName.toLowerCase() + "}", keyVal);
                        }

                        // When the users requires any of the checked out sord fields
                        if (rdef.hasCheckoutSordFields() && checkOutId != null)
                        {
                           if (logger.isInfoEnabled())
                           {
                              logger.info("Getting checkout object information for object "
                                    + checkOutId + " match rule...");
                           }
                           // When the rules use checkout sord fields, every public getter of the
                           // object is exposed as {$CheckOutSord.<Property>}, so getName becomes
                           // {$CheckOutSord.Name}; null values and getters that throw are left
                           // out.
                           Sord sord = wrapper.getIx().ix()
                                 .checkoutSord(checkOutId, SordC.mbLean, LockC.NO);

                           for (Method method : sord.getClass().getMethods())
                           {
                              if (method.getName().startsWith("get"))
                              {
                                 String propName = method.getName().substring("get".length());
                                 String varName = "{$CheckOutSord." + propName + "}";
                                 try {
                                    Object val = method.invoke(sord);
                                    if (val != null)
                                    {
                                       dic.put(varName, val);
                                    }
                                 } catch (Exception ex) {
                                    // properties that cannot be read are skipped
                                 }
                              }
                           }
                        }

                        /*
                         * Which rule will be fired ? Use the dictionary for check !
                         */
                        XMLImportRule importRule = rdef.matchrule(metadoc, dic);
                        // When no rule matches, the meta document is not processed and its files
                        // stay in place.
                        if ( importRule != null )
                        {
                           /*
                            * Get an instance of the expression parser (per user !)
                            */
                           ELOIXExpressionParser expressionParser = getIxExpressionParser(wrapper, importRule);

                           /*
                            * Get the import session, if found in hash map
                            */
                           XMLImportSession session = null;

                           boolean newSession = false;

                           // sessions is keyed by the cached parser, so all entries handled by the
                           // same rule in this run share one session.
                           if (sessions.containsKey(expressionParser) == false)
                           {
                              session = new XMLImportSession();
                              newSession = true;
                              sessions.put(expressionParser, session);
                           } else
                           {
                              session = sessions.get(expressionParser);
                           }

                           // One matching rule that asks for a termination file is enough to write
                           // it for the whole meta file.
                           if (importRule.isWriteTerminationFile())
                           {
                              writeTermFile = true;
                           }
                           // Initialize the import data for this entry
                           ctx = new XMLImportContext();
                           xmlFile.setContext(ctx);
                           ctx.ExpressionParser = expressionParser;
                           // ctx.Dic is a copy taken here. The business object values added to dic
                           // below are also put into ctx.Dic.
                           ctx.Dic = (ExpressionDictionary) dic.clone();
                           ctx.MetaDocument = metadoc;
                           ctx.DataServiceURL = dataServiceURL;
                           ctx.CheckoutID = checkOutId;
                           ctx.IXWrapper = wrapper;
                           ctx.Dir = dir;
                           ctx.ImportRule = importRule;
                           ctx.ImportDir = importDir;
                           ctx.CSVOnly = csvOnly;
                           ctx.ImportFileHandle = xmlFile;
                           ctx.IgnoreDocGuid = ignoreDocGuid;
                           ctx.MaxFileAge = maxFileAge;

                           if (ctx.CheckoutID == null
                                 && importRule.getPrimaryKey() != null
                                 && importRule.getPrimaryKey().equalsIgnoreCase("$objectid"))
                           {
                              // no lock is taken here for $objectid primary keys
                           }

                           // For a business object mapping, each property with an import mapping
                           // gets a dictionary entry "{<object>.<property>}", for example
                           // "{Invoice.Number}". Values are evaluated against dic, and are put
                           // into both dictionaries, so later properties can refer to earlier
                           // ones.
                           if (importRule.getBusinessObjectMappingID() != null)
                           {
                              BusinessObjectMapping bom = importRule
                                    .businessObjectMappings().getById(
                                          importRule.getBusinessObjectMappingID());
                              BusinessObject bo = importRule.businessObjects()
                                    .getById(bom.getObjectID());

                              for (BusinessObjectPropertyMapping prop : bom
                                    .getPropertyMappings())
                              {
                                 BusinessObjectProperty property = bo.getProperties()
                                       .getById(prop.getPropertyID());
                                 if (prop.getImportMapping() != null
                                       && prop.getImportMapping().length() > 0)
                                 {
                                    String keyName = "{" + bo.getName() + "."
                                          + property.getName() + "}";
                                    String keyExp = prop.getImportMapping();
                                    Object keyValue;

                                    if (ExpressionParser.isExpression(keyExp))
                                    {
                                       keyValue = expressionParser.eval(keyExp, dic);
                                    } else
                                    {
                                       keyValue = keyExp;
                                    }

                                    dic.put(keyName, keyValue);
                                    ctx.Dic.put(keyName, keyValue);
                                 }
                              }

                              ctx.BusinessObjectMapping = bom;
                           }

                           /*
                            * Set "ctx" (ImportContext) and "session" (ImportSession) as global objects
                            */
                           if (logger.isInfoEnabled())
                           {
                              logger.info("Setting script variables (ctx/session) for expression parser ...");
                           }
                           // ctx and session are set on the shared parser for every entry, so
                           // script code always sees the entry being processed.
                           ctx.ExpressionParser.setScriptVariable("ctx", ctx);
                           ctx.ExpressionParser.setScriptVariable("session", session);

                           if (ctx.ExpressionParser.getScript() != null)
                           {
                              /*
                               * Is this a new session ? Then start this session now
                               */
                              if (newSession)
                              {
                                 // sessionStart fires only for a new session and only when the
                                 // parser has an event script.
                                 callEventMethod(ctx, "sessionStart");
                              }
                           } else
                           {
                              if (logger.isInfoEnabled())
                              {
                                 logger.info("IXExpression parser does not have an event script ...");
                              }
                           }

                           // The simulation graph is collected even when processing throws, so the
                           // ".simfile" also shows failed entries.
                           try {
                              processSingleEntry(ctx);
                           } finally {
                              if (ctx.SimulationGraph != null) simGraphs.add(ctx.SimulationGraph);
                           }

                           // Link bookkeeping and file removal happen only for real, non-skipped
                           // imports; simulation leaves every file in place.
                           if (ctx.SimulationMode == false)
                           {
                              if (ctx.SkipDocument == false)
                              {
                                 if (ctx.DocumentGuid != null && ctx.DocumentGuid.length() > 0)
                                 {
                                    // Each new document is added to the link list of every earlier
                                    // createLinks document in this meta file. For documents A
                                    // (createLinks), B and C, A's list becomes [B, C], and
                                    // addLink(A, [B, C]) runs after all entries.
                                    Set<String> ks = hmLinkMap.keySet();
                                    Iterator<String> it = ks.iterator();
                                    while (it.hasNext())
                                    {
                                       String compDocId = it.next();
                                       if (compDocId.compareToIgnoreCase(ctx.DocumentGuid) == 0)
                                       {
                                          continue;
                                       }

                                       ArrayList<String> alLinks = hmLinkMap.get(compDocId);
                                       if (alLinks.contains(ctx.DocumentGuid) == false)
                                       {
                                          alLinks.add(ctx.DocumentGuid);
                                       }
                                    }

                                    if (importRule.isCreateLinks())
                                    {
                                       if (hmLinkMap.containsKey(ctx.DocumentGuid) == false)
                                       {
                                          hmLinkMap.put(ctx.DocumentGuid, new ArrayList<String>());
                                       }
                                    }

                                    // Every stored document GUID goes into the termination file,
                                    // whether or not its rule creates links.
                                    alDocumentIds.add(ctx.DocumentGuid);
                                 }

                                 if (logger.isInfoEnabled())
                                 {
                                    logger.info(operation + " meta document ("
                                          + metadoc.getFile().getName() + ") / files");
                                 }

                                 // Any failure to delete or move a companion file keeps the meta
                                 // file and fails this meta file below.
                                 boolean deletionErrors = false;

                                 if (keepDocFiles == false)
                                 {
                                    // Document, signature, preview and attachment files are all
                                    // deleted, or moved to the archive folder, unless
                                    // "keepdocfiles" is set.
                                    for (File[] group : new File[][] { metadoc.getDocFile(), metadoc.getSigFile(), metadoc.getPreviewFile(), metadoc.getAttFile() })
                                    {
                                       if (group != null)
                                       {
                                          for (File file : group)
                                          {
                                             if (file != null && file.isFile())
                                             {
                                                try {
                                                   if (isArchive == false)
                                                   {
                                                      Files.delete(file.toPath());
                                                   } else
                                                   {
                                                      File archiveDirTargetFile = new File(archiveDirFile, file.getName());
                                                      if (archiveDirTargetFile.isFile())
                                                      {
                                                         if (logger.isWarnEnabled())
                                                         {
                                                            logger.warn("Archive file is being overwritten: " + archiveDirTargetFile.toString());
                                                         }
                                                      }
                                                      // An existing file of the same name in the archive
                                                      // folder is replaced; the warning above records
                                                      // that.
                                                      Files.move(file.toPath(), archiveDirTargetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                   }
                                                } catch (Exception ex) {
                                                   if (logger.isErrorEnabled())
                                                   {
                                                      logger.error("Cannot " + (isArchive == false ? "delete" : "move") + " the document file " + file.getName() + ": ", ex);
                                                   }
                                                   deletionErrors = true;
                                                }
                                             }
                                          }
                                       }
                                    }
                                 } else
                                 {
                                    if (logger.isDebugEnabled())
                                    {
                                       logger.debug("Keep-Doc Files flag is enabled for the XML-Importer action");
                                    }
                                 }

                                 /*
                                  * Delete the meta document
                                  */
                                 if (deletionErrors == false && metadoc.getFile().isFile())
                                 {
                                    // The meta file is removed only when all its companion files
                                    // were removed or moved.
                                    try {
                                       if (isArchive)
                                       {
                                          File archiveDirTargetFile = new File(
                                                archiveDirFile, metadoc.getFile().getName());
                                          if (archiveDirTargetFile.isFile())
                                          {
                                             if (logger.isWarnEnabled())
                                             {
                                                logger.warn("Meta file is being overwritten: " + archiveDirTargetFile.toString());
                                             }
                                          }
                                          Files.move(metadoc.getFile().toPath(), archiveDirTargetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                       } else
                                       {
                                          Files.delete(metadoc.getFile().toPath());
                                       }
                                    } catch (Exception ex) {
                                       deletionErrors = true;
                                       if (logger.isErrorEnabled())
                                       {
                                          logger.error("Cannot " + operation
                                                + " the meta file "
                                                + metadoc.getFile().getName());
                                       }
                                    }
                                 }

                                 // This runs after the object was stored, so the error handling
                                 // below marks the meta file as failed although its document is
                                 // already in the repository.
                                 if (deletionErrors)
                                 {
                                    throw new Exception("Error while "
                                          + operation.toLowerCase()
                                          + " meta/document files for meta doc "
                                          + metadoc.getFile().getName() + ".");
                                 }
                              }
                           }

                           // The context is closed here on the normal path. On an exception it
                           // is closed in the error handling below.
                           if (importRule != null)
                           {
                              // On the normal path the context is closed here, after its files
                              // were handled.
                              ctx.close();
                           }
                        }
                     }
                  } else
                  {
                     // Direct meta documents do not use a context, so none is closed for them.
                     this.processDirectMetaDocument(metadoc, wrapper);
                  }
               }

               if (writeTermFile)
               {
                  // The termination file is "<meta file>.term" with one GUID per line, written
                  // after all entries of the meta file.
                  File termFileName = new File(xmlFile.getPath() + ".term");
                  FileWriter writer = new FileWriter(termFileName);
                  for (String docId : alDocumentIds)
                  {
                     writer.write(docId + "\r\n");
                  }
                  writer.close();
               }

               // Links are created only after every entry of the meta file was stored, so all
               // target GUIDs exist; a failure is logged and the remaining links are still
               // created.
               Iterator<Map.Entry<String, ArrayList<String>>> it = hmLinkMap.entrySet().iterator();
               while (it.hasNext())
               {
                  Map.Entry<String, ArrayList<String>> entry = it.next();
                  String[] targetIds = entry.getValue().toArray(new String[0]);
                  String documentId = entry.getKey();

                  if (logger.isInfoEnabled())
                  {
                     logger.info("Try setting up links for document " + documentId + "...");
                  }

                  try {
                     if (ctx.SimulationMode == false)
                     {
                        wrapper.addLink(documentId, targetIds);
                     }
                  } catch (Exception ex) {
                     logger.error("Error setting up links for document " + documentId + ": ", ex);
                  }
               }

               // The import count rises once per meta file, even when no rule matched or entries
               // were skipped.
               importDir.incImportCount();
            } catch (Exception ex) {

               // Errors flagged temporary, such as the postponement thrown by discoverFiles, are
               // logged as warnings and skip the error action, so the meta file stays for a later
               // run; they are still counted as errors.
               XMLImportActionException importEx = null;
               boolean isTemporary = false;

               if (ex instanceof XMLImportActionException)
               {
                  importEx = (XMLImportActionException) ex;
                  isTemporary = importEx.isTemporary();
               }

               if (isTemporary == false)
               {
                  if (logger.isErrorEnabled())
                  {
                     logger.error("XMLImportAction::execute() error occured: ", ex);
                  }
               } else
               {
                  if (logger.isWarnEnabled())
                  {
                     logger.warn("XMLImportAction::execute() temporary error occured: ", ex);
                  }
               }

               // Missing index keys are listed explicitly to point at the configuration.
               if (ex instanceof IndexKeysNotFoundException)
               {
                  IndexKeysNotFoundException knfe = (IndexKeysNotFoundException) ex;
                  if (logger.isErrorEnabled())
                  {
                     logger.error("Target keys not found " + ExpressionUtils.join(knfe.getMissingKeys(), ","));
                     logger.error("Please check upon your configuration");
                  }
               }

               /*
                * In case of checked-out objects with same guid unlock them !
                */
               if (ctx != null && ctx.IsObjectLocked)
               {
                  // An object checked out with a lock is released by a checkin that only unlocks,
                  // so it is not left locked for other users.
                  try {
                     // Unlock the object without changes - use the checkin for it !
                     (ctx.IXWrapper).getIx().ix().checkinSord(ctx.Sord, SordC.mbOnlyUnlock, LockC.YES);
                     if (logger.isInfoEnabled())
                     {
                        logger.info("Unlocked checked out object " + ctx.Sord.getId());
                     }
                  } catch (Exception exUnlock) {
                     if (logger.isErrorEnabled())
                     {
                        logger.error("Error unlocking checked out object " + ctx.Sord.getId() + " --> " + exUnlock.getMessage());
                     }
                  }
               }

               if (ctx != null)
               {
                  try {
                     ctx.close();
                  } catch (Exception exClose) {
                     // errors while closing the context are ignored
                  }
               }

               // The error action runs only for permanent errors in a real run, or when the
               // failure happened before a context existed.
               if (ctx == null || ctx.SimulationMode == false)
               {
                  if (isTemporary == false)
                  {
                     xmlFile.executeErrorAction();
                  }
               }
               // Marks the file as failed so the finally block keeps its log file, and stores the
               // exception on the handle.
               withErrors = true;
               xmlFile.setException(ex);
               importDir.incErrorCount();
            } catch (Error err) {

               if (logger.isErrorEnabled())
               {
                  logger.error("XMLImportAction::execute() SEVERE error occured");
                  logger.error("Stack trace: ", err);
               }

               // In a real run an Error is handled like a failed file; in simulation it is
               // rethrown and ends the run, which main reports with exit code 1001.
               if (this.simulationMode == false)
               {
                  xmlFile.executeErrorAction();
                  withErrors = true;
                  xmlFile.setError(err);
                  importDir.incErrorCount();
               } else
               {
                  throw err;
               }
            } finally {
               if (mdcAppender != null)
               {
                  mdcAppender.close();
                  // as all went well , the mdc appender is not needed. It will be deleted
                  if (withErrors == false && this.simulationMode == false && keepLogFiles == false)
                  {
                     // The per-file log is deleted only after a successful real run without
                     // "keeplogfiles"; after errors or in simulation it is renamed through the
                     // handle, and with "keeplogfiles" it is neither deleted nor renamed.
                     if (mdcAppender.getLogFile().isFile())
                     {
                        mdcAppender.getLogFile().delete();
                     }
                  } else
                  {
                     if (keepLogFiles == false)
                     {
                        xmlFile.renameLogFile();
                     }
                  }
               }
               // The simulation graphs of all entries are saved next to the meta file as
               // <meta file>.simfile, even when the file failed.
               if (!simGraphs.isEmpty() && xmlFile.getFile() != null)
               {
                  // The graphs are written even when the file failed.
                  File simFile = new File(xmlFile.getFile().getPath() + ".simfile");
                  XMLSerializer.serialize(simGraphs, simFile);
               }
            }
         }
      } catch (Exception ex) {
         // Failures outside the per-file handling, such as loading the rules or creating the
         // archive folder, are only logged.
         if (logger.isErrorEnabled())
         {
            logger.error("XMLImportAction::execute() handle array error occured", ex);
         }
      }

      return ret;
      } catch (Throwable thrown) {
         // Any throwable, checked ones included, leaves through rethrowUnchecked.
         throw rethrowUnchecked(thrown);
      }
   }

    /**
     * Performs actual action event
     * 
     * @param ctx context information for current execution
     * @throws Exception if anything goes wrong
     */
    public void processSingleEntry(XMLImportContext ctx) throws Exception {
        // Simulation is set on each context, so every later step can check ctx.hasSimGraph() or
        // ctx.SimulationMode.
        if (simulationMode) {
            ctx.SimulationGraph = new SimulationGraph();
            ctx.SimulationMode = true;
        }

        callEventMethod(ctx, "processSingleEntry");

        // getSord runs first so that the mask and, for existing objects, the current index values
        // are in the dictionary before data services, variables and mappings use them.
        getSord(ctx);
        
        // The order matters: data service values feed variables, variables feed meta mappings, and
        // meta mappings publish "[name]" values that map data mappings and keywording use.
        processDataServiceSettings(ctx);
        processVariables(ctx, null);

        processMetaMappings(ctx);
        processMapDataMappings(ctx);
        transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);

        // discoverFiles throws a temporary exception when companion files are missing, empty or
        // locked, so nothing is checked in and the meta file is retried later.
        discoverFiles(ctx);

        // With MD5 checking on, an object whose MD5 field already holds this meta document's hash
        // makes the entry end here, deleting the meta file and its document files.
        if (ctx.ImportRule.getCalcMetaMD5()) {
            if (ctx.MetaDocument.calcMD5().length() > 0) {
                ctx.MetaMD5 = ctx.MetaDocument.calcMD5();
                String docId = ctx.IXWrapper.findFirstSord(ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaMD5, ctx.MaskName);
                if (docId.compareTo("") != 0) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Document with this MD5 sum already present. Discard.");
                        logger.info("MD5: " + ctx.MetaMD5);
                        logger.info("ID: " + docId);
                    }

                    ctx.MetaDocument.getFile().delete();
                    for (int y = 0; y < ctx.MetaDocument.getDocFile().length; y++) {
                        ctx.MetaDocument.getDocFile()[y].delete();
                    }

                    return;
                }
            }
        }

        // SkipDocument can also be set by an event script through the ctx variable; a skipped
        // entry stores nothing and keeps its files.
        if (ctx.SkipDocument) {
            return;
        }

        transferBasicKeywording(ctx);


        // The primary key is a "¶"-separated list of index names, where "$shortname" stands for
        // the sord's name. For keys "INVNO¶VENDOR" with values "4711" and "V1", PrimaryKeyVal
        // becomes "4711//V1".
        String primaryKey = ctx.ImportRule.getPrimaryKey();
        boolean hasPrimaryKey = false;

        if (primaryKey != null) {
            if (primaryKey.length() > 0) {
                hasPrimaryKey = true;
                ArrayList<String> listPrimaryKeyValues = new ArrayList<String>(), listPrimaryKeyNames = new ArrayList<String>();
                String keyName;

                String[] keyNames = primaryKey.split("¶");
                String str;
                for (int i=0; i<keyNames.length; i++) {
                    str = null;
                    if (keyNames[i].equalsIgnoreCase("$shortname")) {
                        ctx.PrimaryKeyShortName = ctx.Sord.getName();
                    }
                    else {
                        keyName = keyNames[i];
                        // check for array status name search rules
                        String[] parts = keyName.split(Pattern.quote("."));
                        // A three-part name such as "POS.1.NO" reads the value from "[POS.NO]" and
                        // searches under "POS.*.NO".
                        String lookupKeyName = keyName;
                        if (parts.length == 3) {
                            keyName = parts[0] + "." + parts[2];
                            lookupKeyName = parts[0] + ".*." + parts[2];
                        }
                        // Values come from the "[name]" entries written by processMetaMappings or
                        // read from an existing object.
                        Object obj = ctx.Dic.get("[" + keyName + "]");
                        if (obj != null && obj.toString().length() > 0) {
                            str = obj.toString();
                            // Only the leading "¶¶" of a multi-value is removed; the inner "¶"
                            // separators stay.
                            if (str.startsWith("¶¶")) {
                                str = str.substring(2);
                            }
                        }
                        else if (log.isWarnEnabled()) {
                            log.warn("Cannot get primary key value for key name " + keyName);
                        }
                        // A missing value is added as null so names and values keep the same
                        // positions.
                        listPrimaryKeyValues.add(str);
                        listPrimaryKeyNames.add(lookupKeyName);
                    }
                }

                if (listPrimaryKeyValues.size() > 0) {
                    ctx.PrimaryKeyVal = ExpressionUtils.join(listPrimaryKeyValues.toArray(new String[0]), "//");
                }
                else {
                    // When "$shortname" is the only key, the sord's name is the whole key value.
                    ctx.PrimaryKeyVal = ctx.PrimaryKeyShortName;
                }

                ctx.PrimaryKeyNames = listPrimaryKeyNames.toArray(new String[0]);
                ctx.PrimaryKeyValues = listPrimaryKeyValues.toArray(new String[0]);
            }
        }


        // The lookup runs only with a non-empty key value, no checkout id yet, and a document that
        // is not CSV-only.
        if (hasPrimaryKey && !ExpressionUtils.isEmptyString(ctx.PrimaryKeyVal) && ExpressionUtils.isEmptyString(ctx.CheckoutID) && !ctx.CSVOnly) {
            if (logger.isInfoEnabled()) {
                logger.info("Try looking up primary key [" + primaryKey + ":=" + ctx.PrimaryKeyVal + "]");
            }

            if (primaryKey != null) {
                if (primaryKey.length() > 0) {
                    String[] guids = null;


                    if (ctx.DocMask.getAspectAssocs() != null && ctx.DocMask.getAspectAssocs().size() > 0) {
                        // aspect search
                        String val = ctx.PrimaryKeyValues[0];
                        // For masks with aspects only the first key is searched; a null value
                        // falls back to the dictionary entry named after the last part of the key
                        // name, such as "{NO}" for "POS.*.NO".
                        if (val == null) {
                            String[] parts = ctx.PrimaryKeyNames[0].split(Pattern.quote("."));
                            String searchKey = "{" + parts[parts.length-1] + "}";
                            if (ctx.Dic.containsKey(searchKey)) {
                                val = ExpressionUtils.convertToString(ctx.Dic.get(searchKey));
                            }
                        }

                        ELOSordAspectSearch as = new ELOSordAspectSearch(ctx.IXWrapper, ctx.DocMask);
                        guids = as.findByIndex(ctx.PrimaryKeyNames[0], val);
                        
                    }
                    else {
                        // Otherwise all key names and values are searched together within the
                        // mask.
                        guids = ctx.IXWrapper.findIdsByIndex(ctx.PrimaryKeyNames, ctx.PrimaryKeyValues, ctx.MaskName, ctx.PrimaryKeyShortName);
                    }


                    // With "DeleteMetaFile", any hit deletes the meta file and ends the entry,
                    // even when several objects match; nothing is imported.
                    if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("DeleteMetaFile") && guids.length > 0) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Deleting the meta file, file already archived");
                        }
                        ctx.MetaDocument.getFile().delete();
                        return;
                    }
                    else if (guids.length == 1) {
                        // Exactly one hit turns the import into an update of that object; more
                        // than one is an error.
                        ctx.CheckoutID = guids[0];
                    }
                    else if (guids.length > 1) {
                        throw new Exception("Primary key is not unique. Multiple objects found [" + ExpressionUtils.join(guids, ", ") + "]");
                    }
                }
            }
            

            // When a target exists, "ThrowErrorIfExists" rejects the import. Otherwise getSord
            // checks the object out with a lock, and the already mapped values are applied to it
            // again; the mappings themselves are not re-evaluated.
            if (!ExpressionUtils.isEmptyString(ctx.CheckoutID)) {
                if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfExists")) {
                    throw new Exception("Primary key violation concerning document with GUID " + ctx.CheckoutID);
                }

                logger.info("Found primary key document with GUID " + ctx.CheckoutID);

                getSord(ctx);
                transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);
                transferBasicKeywording(ctx);
            }
            else {
                // "ThrowErrorIfMissing" makes updates mandatory: a key value with no matching
                // object is an error.
                if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfMissing")) {
                    throw new Exception("Primary key criteria not found. Cannot update existing object");
                }
            }
        }

        // Version info and structures are resolved before commit so the checkin can use the
        // version number, comment and parent folder.
        processVersionInfo(ctx);
        processStructures(ctx);

        // Database exports run before the commit for updates, whose id is known, and after it for
        // new objects, whose GUID exists only after checkin.
        if (ctx.hasCheckoutId()) {
            processDatabaseExports(ctx);
        }

        // CSV-only documents skip the checkin and map data, so only the database exports touch
        // them.
        if (!ctx.CSVOnly) {
            commitDocActions(ctx);
            transferMapData(ctx, ctx.MapVals, ctx.Sord, ctx.DocMask);
        }

        if (!ctx.hasCheckoutId()) {
            processDatabaseExports(ctx);
        }

        callEventMethod(ctx, "afterProcessSingleEntry");
    }

    /**
     * Stores one archive document per document file, all sharing the meta document's short name,
     * memo and index values. Exceptions are logged and rethrown. Files are deleted only after
     * every store succeeded, so a failure leaves all files in place.
     */
    private void processDirectMetaDocument(XMLMetaDocument metadoc, ELOIXWrapper ixWrapper)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("XMLImportAction::processDirectMetaDocument() entering");
        }

        try {
            // Each document file is stored as its own object, all sharing the meta document's
            // index values.
            ArrayList<File> alFilesToDelete = new ArrayList<File>();
            File docFile;
            String fileName, shortName, memoText;
            ELOStoreDocumentParameters params;

            for (int i=0; i<metadoc.getDocFile().length; i++) {
                params = new ELOStoreDocumentParameters();
                docFile = metadoc.getDocFile()[i];
                shortName = metadoc.getShortName();
                memoText = metadoc.getMemoText();
                fileName = metadoc.getAltFileName();
                // The external date is the file's modification time, or the current time when
                // there is no file.
                Date fileDate = docFile != null ? new Date(docFile.lastModified()) : new Date();
                String[] ixKeyNames = new String[metadoc.metadata().size()];
                String[] ixKeyVals = new String[metadoc.metadata().size()];

                // Index names and values follow the iteration order of the metadata map; values
                // are converted to strings by the meta document.
                Set<Map.Entry<String, Object>> es = metadoc.metadata().entrySet();
                Iterator<Map.Entry<String, Object>> it = es.iterator();
                Map.Entry<String, Object> e;
                int idx = 0;

                while (it.hasNext()) {
                    e = it.next();
                    ixKeyNames[idx] = e.getKey();
                    ixKeyVals[idx] = metadoc.getKeyObjectAsString(e.getValue());
                    idx++;
                }

                // Without an alternative name the document file name is used, and without a short
                // name the file name minus its last extension, so "scan.2.pdf" gives "scan.2".
                if ((fileName == null || fileName.isEmpty()) && docFile != null) {
                    fileName = docFile.getName();
                }
                if (shortName == null || shortName.isEmpty()) {
                    shortName = fileName;
                    idx = shortName.lastIndexOf(".");
                    if (idx != -1) {
                        shortName = shortName.substring(0, idx);
                    }
                }
                
                // A mask is set only when the meta document names one.
                if (metadoc.getMaskId() != null && !metadoc.getMaskId().isEmpty()) {
                    params.setKeywordingFormName(metadoc.getMaskId());
                }
                params.setAltFileName(fileName);
                params.setShortName(shortName);
                params.setDocFile(docFile);
                params.setXDate(ISODate.parseDate(fileDate, TimeZone.getDefault()));
                params.setKeywordingFormIndexes(ixKeyNames);
                params.setKeywordingFormValues(ixKeyVals);
                params.setMemoText(memoText);
                

                ixWrapper.storeDocument(params);

                alFilesToDelete.add(docFile);
            }

            // The delete results are not checked.
            for (int i=0; i<alFilesToDelete.size(); i++) {
                alFilesToDelete.get(i).delete();
            }

            metadoc.getFile().delete();
        }
        catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("XMLImportAction::processDirectMetaDocument() error occured", ex);
            }
            // The exception leaves unchecked, so the per-file catch in executeInternal handles it
            // like any other import error.
            throw rethrowUnchecked(ex);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("XMLImportAction::processDirectMetaDocument() leaving");
        }
    }

    /**
     * A source starting with "!" or written as an expression is evaluated, and multiple results
     * are returned as "¶¶A¶B". A source in braces is read as a meta key, such as "{InvNo}" read as
     * "invno"; anything else is returned literally with its case kept.
     */
    private String resolveValue(String keySrc, XMLMetaDocument metadoc,
            ELOIXExpressionParser expressionParser, ExpressionDictionary dic) throws Exception
    {
        String evalTerm;
        String keyVal;

        if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc)) {
            evalTerm = keySrc;
            if (evalTerm.startsWith("!")) {
                evalTerm = keySrc.substring(1);
            }
            keyVal = evalExpression(evalTerm, expressionParser, dic, metadoc, "¶", "¶¶");
        }
        else {
            String src = keySrc.toLowerCase();
            if (src.startsWith("{") && src.endsWith("}")) {
                src = src.substring(1, src.length()-1);
                keyVal = metadoc.getMetaKey(src);
            }
            else {
                keyVal = keySrc;
            }
        }

        return keyVal;
    }

    /**
     * Builds ctx.MapVals from the rule's map data mappings, one value per destination, or one per
     * table row when the destination uses a row placeholder, and publishes each value as
     * "<destination>" in the dictionary.
     */
    public void processMapDataMappings(XMLImportContext ctx) {
        callEventMethod(ctx, "beforeProcessMapDataMappings");

        EvalExpressionResult eres;
        String keySrc;
        String keyVal;
        String evalTerm;
        Exception parseException;
        String dstKeyLine, dstKey;

        // In simulation each value is recorded under a "mapdata" object.
        SimulationObject metadataSim = null;
        SimulationItem metaExpr;
        if (ctx.hasSimGraph()) {
            ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing map data expressions");
            metadataSim = ctx.SimulationStep.addObject("mapdata");
        }

        ArrayList<XMLMetaMapping> mappings = new ArrayList<XMLMetaMapping>();
        ArrayList<String> names = new ArrayList<String>();

        for (XMLMetaMapping metaMapping : ctx.ImportRule.getMapDataMappings()) {
            mappings.add(metaMapping);
            names.add(metaMapping.getDestination().toUpperCase());
        }

        // auto map map field
        if (ctx.ImportRule.isAutoMapMapFields()) {
            if (log.isInfoEnabled()) {
                log.info("Using auto map map field feature");
            }

            for (Map.Entry<String, Object> entry : ctx.Dic.entrySet()) {
                boolean hasMetaMapping = false;
                for (XMLMetaMapping mm: ctx.ImportRule.metamappings()) {
                    if (mm.getDestination().equalsIgnoreCase(entry.getKey())) {
                        hasMetaMapping = true;
                        break;
                    }
                }
            }

            for (XMLMetaMapping mm: ctx.ImportRule.metamappings()) {
                if (ctx.hasMetaKey(mm.getDestination())) {
                    mm.getDestination();
                }
            }          
        }


        // An expression that fails to evaluate only logs a warning; with no result the mapping is
        // skipped.
        for (XMLMetaMapping metaMapping : mappings) {
            eres = null; parseException = null;
            evalTerm = null;

            keySrc = metaMapping.getSource();

            if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc)) {
                evalTerm = keySrc;
                if (evalTerm.startsWith("!")) {
                    evalTerm = keySrc.substring(1);
                }
                try {
                    eres = evalExpressionDetail(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument);
                }
                catch (Exception ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Error parsing map key: " + metaMapping.getDestination() + ", " + ex.getMessage());
                    }
                    parseException = ex;
                }
            }
            else {
                // A plain source has its braces removed and is lower-cased before the meta key
                // lookup, so "{InvNo}" reads "invno".
                String src = metaMapping.getSource().toLowerCase();
                if (src.startsWith("{") && src.endsWith("}")) {
                    src = src.substring(1, src.length()-1);
                }

                eres = new EvalExpressionResult();
                eres.Items = new String[] { ctx.MetaDocument.getMetaKey(src) };
            }

            // A mapping with no items adds nothing to the map.
            if (eres == null || eres.Items == null || eres.Items.length == 0) {
                continue;
            }

            dstKey = metaMapping.getDestination();
            // without a row placeholder all distinct items are joined into a single value
            if (!dstKey.toLowerCase().contains("$rowindex") && !dstKey.toLowerCase().contains("$rownumber")) {
                // Without "$rowindex" or "$rownumber" in the destination, duplicates are removed
                // and the items are joined with "¶" into one value, so ["A","B","A"] becomes
                // "A¶B"; no "¶¶" prefix is added here.
                Object[] distinctItems = null;

                try {
                    // If distinct throws, the original items are kept.
                    distinctItems = ExpressionUtils.distinct(eres.Items);

                    if (log.isInfoEnabled()) {
                        log.info("Distincting map item " + dstKey + " " + distinctItems.length);
                    }

                    if (eres.Items.length != distinctItems.length) {
                        ArrayList<String> al = new ArrayList<String>();
                        for (int i=0; i<distinctItems.length; i++) {
                            al.add((String)distinctItems[i]);
                        }

                        eres.Items = al.toArray(new String[0]);
                    }
                }
                catch (Exception e) {}


                eres.Items = new String[] { ExpressionUtils.join(eres.Items, "¶") };

               
            }

            // With a row placeholder, one entry is written per item: "POS$ROWNUMBER" over two
            // items gives "POS1" and "POS2", while "$rowindex" counts from 0.
            for (int i=0; i<eres.Items.length; i++) {
                // The "(?i)" flag matches the placeholders in any case.
                dstKeyLine= dstKey.replaceAll("(?i)\\$rowindex", new StringBuilder().append(i).toString());
                dstKeyLine = dstKeyLine.replaceAll("(?i)\\$rownumber", new StringBuilder().append(i+1).toString());
                
                keyVal = eres.Items[i];

                metaExpr = metadataSim != null ?  metadataSim.addData(dstKeyLine) : null;
                if (metaExpr != null) metaExpr.setValue(keyVal);
                if (metaExpr != null) metaExpr.setException(parseException);
                if (metaExpr != null) metaExpr.setExpression(evalTerm);

                // Values are also published as "<destination>" so later expressions and database
                // exports can read them.
                ctx.MapVals.add(new XMLIndex(dstKeyLine, keyVal));
                ctx.Dic.put("<" + dstKeyLine + ">", keyVal);
            }

        }

        callEventMethod(ctx, "afterProcessMapDataMappings");
    }

    /**
     * Evaluates the meta mappings of the import rule into index values
     *
     * @param ctx context information for current execution
     */
    protected void processMetaMappings(XMLImportContext ctx) {
        // Builds ctx.IndexVals from the rule's meta mappings in configuration order, publishing
        // each value as "[destination]" so later mappings, the primary key lookup and the short
        // name can read it.
        if (logger.isInfoEnabled()) {
            logger.info("Processing meta mappings...");
        }
        // The before-event runs before the skip check so its script can set SkipStep.
        callEventMethod(ctx, "beforeProcessMetaMappings");
        String keyVal;
        String evalTerm;

        if (ctx.SkipStep) {
            ctx.SkipStep = false;
            if (logger.isInfoEnabled()) {
                logger.info("Skipping processing meta mappings keywording step. SkipStep := true");
            }
            return;
        }

        SimulationObject metadataSim = null;
        SimulationItem metaExpr;
        if (ctx.hasSimGraph()) {
            ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing meta data expressions");
            metadataSim = ctx.SimulationStep.addObject("metadata");
        }

        boolean skipByCondition;

        // Each mapping gets a simulation entry even when its condition skips it.
        for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings()) {
            metaExpr = metadataSim != null ?  metadataSim.addData(metaMapping.getDestination()) : null;
            keyVal = null;

            String keySrc = metaMapping.getSource();
            String condition = metaMapping.getCondition();


            // checking condition first
            skipByCondition = false;
            if (condition != null && condition.length() > 0) {
                try {
                    // A condition that fails to evaluate leaves skipByCondition false, so the
                    // mapping still applies.
                    skipByCondition = !ExpressionUtils.convertToBool(ctx.ExpressionParser.eval(condition, ctx.Dic));
                }
                catch (Exception ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Error evaluating meta key condition: " + metaMapping.getCondition());
                    }
                }
            }


            if (!skipByCondition) {
                if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc)) {
                    evalTerm = keySrc;
                    if (evalTerm.startsWith("!")) {
                        evalTerm = keySrc.substring(1);
                    }

                    try {
                        // Multiple results are stored as "¶¶A¶B", which transferKeywording and the
                        // primary key code read as multiple values; a failure leaves keyVal null.
                        keyVal = evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "¶", "¶¶");
                    }
                    catch (Exception ex) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Error parsing meta key: " + metaMapping.getDestination() + ", " + ex.getMessage());
                        }
                        if (metaExpr != null)
                            metaExpr.setException(ex);
                    }
                    if (metaExpr != null) metaExpr.setExpression(evalTerm);
                }
                else {
                    String src = metaMapping.getSource().toLowerCase();
                    if (src.startsWith("{") && src.endsWith("}")) {
                        src = src.substring(1, src.length()-1);
                    }

                    // A plain source is read from the meta document's keys by its lower-cased
                    // name.
                    keyVal = ctx.MetaDocument.getMetaKey(src);
                }
            }

            if (metaExpr != null) {
                metaExpr.setValue(keyVal);
                metaExpr.setSkipByCondition(skipByCondition);
            }

            // A null value adds nothing, and a later mapping can refer to an earlier one's
            // "[destination]", so mapping order matters.
            if (keyVal != null && !skipByCondition) {
                ctx.IndexVals.add(new XMLIndex(metaMapping.getDestination(), keyVal));

                if (logger.isInfoEnabled()) {
                    logger.info("Meta mapping " + metaMapping.getDestination() + " --> " + keyVal);
                }
                ctx.Dic.put("[" + metaMapping.getDestination() + "]", keyVal);
            }
        }

        // auto map meta field
        if (ctx.ImportRule.isAutoMapMetaFields()) {
            // Auto mapping adds every meta key that no mapping source refers to as "{name}"
            // (case-insensitive substring) and that has no index value yet. The XMLMetaKey is
            // attached so transferKeywording can see its low-priority flag.
            if (logger.isInfoEnabled()) {
                logger.info("Auto mapping meta fields is enabled. Generating meta mappings on the fly ...");
            }

            // map any metakey not used by a meta mapping
            for (Map.Entry<String, XMLMetaKey> entry : ctx.MetaDocument.getMetaKeys().entrySet()) {
                XMLMetaKey mk = entry.getValue();
                boolean hasMetaMapping = false;
                for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings()) {
                    if (metaMapping.getSource().toLowerCase().contains("{" + mk.getName().toLowerCase() + "}")) {
                        hasMetaMapping = true;
                        break;
                    }
                }

                if (!hasMetaMapping) {
                    String destination = "[" + entry.getKey() + "]";
                    if (!ctx.IndexVals.hasIndex(entry.getKey())) {
                        ctx.IndexVals.add(new XMLIndex(entry.getKey(), mk.getValue(), mk));
                        ctx.Dic.put(destination, mk.getValue());
                    }
                }
            }           
        }


        // The MD5 of the meta document is added as an index value and kept in ctx.MetaMD5 for the
        // duplicate check and the version path of commitDocActions.
        if (ctx.ImportRule.getCalcMetaMD5()) {
                ctx.IndexVals.add(new XMLIndex(ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaMD5 = ctx.MetaDocument.calcMD5()));
        }


        callEventMethod(ctx, "afterProcessMetaMappings");

    }

    /**
     * Same source rules as resolveValue, but a failed evaluation is logged and returns null
     * instead of throwing; the exception and expression are recorded on metaExpr when one is
     * given.
     */
    private String evalSingleVal(String keySrc, XMLImportContext ctx, XMLMetaMapping metaMapping, SimulationItem metaExpr)
    {
        String keyVal = null;
        String evalTerm;
        if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc)) {
            evalTerm = keySrc;
            if (evalTerm.startsWith("!")) {
                evalTerm = keySrc.substring(1);
            }

            try {
                keyVal = evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "¶", "¶¶");
            }
            catch (Exception ex) {
                if (metaMapping != null) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Error parsing meta key: " + metaMapping.getDestination());
                    }
                }
                else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Error parsing expression: " + keySrc);
                    }
                }
                if (metaExpr != null)
                    metaExpr.setException(ex);
            }
            if (metaExpr != null) metaExpr.setExpression(evalTerm);
        }
        else {
            String src = keySrc.toLowerCase();
            if (src.startsWith("{") && src.endsWith("}")) {
                src = src.substring(1, src.length()-1);
            }

            keyVal = ctx.MetaDocument.getMetaKey(src);
        }
        return keyVal;
    }

    /**
     * Flattens an XML element into the dictionary: each non-element child writes its text under
     * "{path}" lower-cased, and child elements extend the path with "." and their name. For
     * <CUST><NAME>X</NAME></CUST> harvested from path "CUST", "{cust.name}" becomes "X".
     */
    private void harvestElement(String path, Element parentElement, ExpressionDictionary keys, boolean isTable) {
        for (int i = 0;i<parentElement.getChildNodes().getLength();i++) {
            Node node = parentElement.getChildNodes().item(i);
            boolean isElement = node instanceof Element;
            if (node != null) {
                // Whitespace text between child elements is written too, under the parent's own
                // path; with isTable true every text node is written under "{}".
                if (!isElement) {
                    String keyName = "{";
                    if (!isTable) {
                        keyName +=path;
                    }
                    keyName += "}";
                    keyName = keyName.toLowerCase();
                    keys.put(keyName, node.getTextContent());
                }
                else if (isElement) {
                    String subPath = path+"."+node.getNodeName();
                    harvestElement(subPath, (Element)node, keys, isTable);
                }
            }
        }
    }

    /**
     * Ruft einen Data Service auf (SAP-XML, JDBC oder JSON) und legt das Ergebnis in Variablen ab.
     */
    protected void processDataServiceSettings(XMLImportContext ctx)throws Exception {
        // The whole step is wrapped so any throwable, checked ones included, leaves unchecked.
        try {
        callEventMethod(ctx, "beforeProcessDataServiceSettings");
        if(ctx.SkipStep) {ctx.SkipStep=false;logger.info("Skipping data service step. SkipStep := true");return;}
        // Without data service settings only the table sync below runs.
        if(ctx.ImportRule.getDataServiceSettings()!=null && ctx.ImportRule.getDataServiceSettings().isUseDataService()) {
            // Verarbeitung simulieren
            SimulationObject paramsSimObject = null, responseSimObject = null;
            if(ctx.hasSimGraph()) {
                ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Data service client");
                paramsSimObject = ctx.SimulationStep.addObject("parameters");
            }

            XMLDataServiceSettings dsSettings = ctx.ImportRule.getDataServiceSettings();
            // The action's "dataserviceurl" wins; without it, the SAPIdxConnector type takes the
            // URL of the repository named by the import directory's SAP repository id.
            String compiledURL = ctx.DataServiceURL;

            HashMap<String, String> params = new HashMap<String, String>();
            boolean isParamsError = false;
            ELOFtpIXConfig sapRepository = null;
            if(compiledURL==null || compiledURL.length()==0) {
                String sapRepId = ctx.ImportDir.getSAPRepositoryId();
                if(dsSettings.getServiceType() == DataServiceType.SAPIdxConnector && sapRepId !=null && sapRepId.length()>0) {
                    sapRepository = ELOFtpConfig.getSingleton().repositories().getByAliasName(sapRepId);
                    if(sapRepository == null) throw new Exception("Invalid SAP repository "+sapRepId+". Check import rule config");
                    compiledURL = sapRepository.getRepositoryUrl();
                }
            }
            ctx.SAPRepository = sapRepository;
            if(compiledURL == null ||compiledURL.length()==0 ) {
                throw new Exception("Data service base URL invalid or not defined");
            }
            // All parameters are resolved before failing, so every empty required or failing
            // parameter is logged at once.
            for(XMLDataServiceParameter paramTemplate : dsSettings.getParameters()) {
                String paramName = paramTemplate.getName();

                SimulationItem paramExp = paramsSimObject!=null?paramsSimObject.addData(paramName):null;
                try {
                    String paramValue = resolveValue(paramTemplate.getValue(), ctx.MetaDocument, ctx.ExpressionParser, ctx.Dic);
                    params.put(paramName, paramValue);

                    if(paramExp!=null) {paramExp.setValue(paramValue);}
                    if(paramTemplate.isRequired()) {
                        if(paramValue==null || paramValue.isEmpty()) {
                            if(logger.isErrorEnabled()) logger.error("Data Service parameter '"+paramName+"' is empty.");
                            isParamsError=true;
                        }
                    }
                }
                catch(Exception ex) {
                    if(logger.isErrorEnabled()) logger.error("Error parsing data service parameter '"+paramName+"'",ex);
                    isParamsError=true;
                    if(paramExp!=null) paramExp.setException(ex);
                }
            }
            if(isParamsError) {
                if(logger.isErrorEnabled())logger.error("At least one data service parameter resulted in error or is missing");
                throw new Exception("Data service parameter parsing exception");
            }
            String httpUserName = null;
            String httpPassword = null;
            // With a SAP repository and a URL not ending in "?", "idx/call" is appended with a
            // slash where needed ("base" becomes "base/idx/call"), and the index alias, "xml" type
            // and HTTP credentials of that repository are added.
            if(sapRepository != null && !compiledURL.endsWith("?")) {
                if (!compiledURL.endsWith("/")) compiledURL += "/";
                compiledURL += "idx/call";
                params.put("sap_index", sapRepository.getAliasName());
                params.put("sap_type", "xml");
                httpUserName = sapRepository.getHttpUserName();
                httpPassword = sapRepository.getHttpPassword();
            }
            if(dsSettings.getServiceType() == DataServiceType.SAPIdxConnector) {
                if(logger.isInfoEnabled())
                    logger.info("Sending XML data request to URL "+compiledURL+" with user "+httpUserName);
                // The XML response is split into OUTPUT, whose elements become scalar dictionary
                // values, and TABLES, whose elements become meta tables.
                Document xmlDoc = XMLDataServiceRequest.commitRequestXML(compiledURL, dsSettings.getHttpMethod(), params, httpUserName, httpPassword);
                Element rootElement = xmlDoc.getDocumentElement();
                Element outputElement = null, tablesElement = null;
                boolean isTable = false;

                if(ctx.hasSimGraph()) {
                    responseSimObject = ctx.SimulationStep.addObject("response");
                }

                for (int i = 0; i < rootElement.getChildNodes().getLength(); i++) {
                    Node node = rootElement.getChildNodes().item(i);
                    if (node instanceof Element) {
                        String ln = node.getNodeName();
                        if (ln.equals("OUTPUT")) outputElement = (Element)node;
                        else if (ln.equals("TABLES")) tablesElement = (Element)node;
                    }
                }
                // OUTPUT liefert einfache Werte, TABLES liefert Tabellen
                for(Element ele : new Element[]{outputElement, tablesElement}) {
                    // isTable flips to true after the first element is handled, so OUTPUT is
                    // always read as scalars and TABLES as tables, even when OUTPUT is absent.
                    if(ele != null) {
                        ArrayList<String> lockList = new ArrayList<String>();
                        for (int i = 0;i< ele.getChildNodes().getLength();i++) {
                            Node node = ele.getChildNodes().item(i);
                            if (node instanceof Element) {
                                Element nele = (Element) node;
                                // Only the first child with a given name is processed; a repeated
                                // element name is ignored.
                                if(!lockList.contains(nele.getNodeName())) {
                                    if(isTable) {
                                        // Under TABLES each element is a table, each of its child
                                        // elements a row and each child of a row a cell named in
                                        // lower case; columns are added to fieldNames as they
                                        // appear, and an existing table is extended.
                                        String tableName = nele.getNodeName();
                                        XMLMetaTable metaTable = ctx.MetaDocument.tables().get(tableName);
                                        if(metaTable == null) {
                                            metaTable = new XMLMetaTable();
                                            metaTable.setName(tableName);
                                            ctx.MetaDocument.tables().put(tableName,metaTable);
                                        }
                                        for(int j=0;j<nele.getChildNodes().getLength();j++) {
                                            Node rowNode = nele.getChildNodes().item(j);
                                            if(rowNode instanceof Element) {
                                                XMLMetaTableRow row = new XMLMetaTableRow();
                                                for(int k=0;k<rowNode.getChildNodes().getLength();k++) {
                                                    Node cellNode = rowNode.getChildNodes().item(k);
                                                    if(cellNode instanceof Element) {
                                                        String cellName = cellNode.getNodeName().toLowerCase();
                                                        if(!metaTable.fieldNames().contains(cellName)) {
                                                            metaTable.fieldNames().add(cellName);
                                                        }
                                                        row.setValue(cellName, cellNode.getTextContent());
                                                    }
                                                }
                                                metaTable.rows().add(row);
                                            }
                                        }
                                    }
                                    else {
                                        // Scalar values are harvested under a path that starts
                                        // with the element's own name.
                                        harvestElement(nele.getNodeName(), nele, ctx.Dic, isTable);
                                    }
                                    lockList.add(nele.getNodeName());
                                }
                            }
                        }
                    }
                    isTable = true;
                }
                // Each dictionary specifier turns a table into variables: for every row, the value
                // of the name field becomes "{name}" with the value field as its value; a missing
                // table is skipped.
                if(!dsSettings.getDictionarySpecifiers().isEmpty()) {
                    for(XMLDictionarySpecifier spec : dsSettings.getDictionarySpecifiers()) {
                        if(logger.isInfoEnabled()) logger.info("Processing dictionary specifier "+spec.getTableName());
                        XMLMetaTable table = ctx.MetaDocument.tables().get(spec.getTableName());
                        if(table==null) continue;
                        for(XMLMetaTableRow row : table.rows()) {
                            String name = row.getValue(spec.getNameField());
                            String val = row.getValue(spec.getValueField());
                            ctx.Dic.put("{"+name+"}", val);
                        }
                    }
                }
                else {
                    if(logger.isInfoEnabled()) logger.info("No dictionary specifiers");
                }
            }
            else if(dsSettings.getServiceType() == DataServiceType.JDBC) {
                // A JDBC service without a data source id only logs a warning.
                if(logger.isInfoEnabled()) logger.info("Processing JDBC data service settings");
                if(dsSettings.getDataSourceId()==null||dsSettings.getDataSourceId().length()==0) {
                    if(logger.isWarnEnabled()) logger.warn("No data source specified for data service settings. Ignoring");
                }
                else {
                    String dsId = dsSettings.getDataSourceId();
                    CSVImportAction action = new CSVImportAction();
                    ELOJdbcBase connection = null;
                    String queryFile = null;
                    boolean queryFileDefined = false;
                    // Connections are kept per data source id in the context, so several JDBC
                    // steps of one entry reuse one connection.
                    if(ctx.DataSourceConnectionList.containsKey(dsId)) {
                        connection = ctx.DataSourceConnectionList.get(dsId);
                    }
                    else {
                        connection=action.openConnection(dsId);
                        ctx.DataSourceConnectionList.put(dsId, connection);
                    }
                    //Connection geöffnet
                    for(XMLDataServiceParameter para : dsSettings.getParameters()) {
                        // The first parameter named "+", "query" or "queryfile" names the query
                        // file, which is read from the queries directory.
                        String n = para.getName();
                        if(n.equalsIgnoreCase("+") || n.equalsIgnoreCase("query") || n.equalsIgnoreCase("queryfile")) {
                            queryFile = para.getValue();
                            queryFileDefined = true;
                            break;
                        }
                    }
                    if(!queryFileDefined) throw new Exception("No query defined in data service parameters");
                    File queriesDir = ELOFtpGlobals.getQueriesDir();
                    File qf = new File(queriesDir, queryFile);
                    if(!qf.isFile()) {
                        throw new FileNotFoundException("Queries file "+queryFile+" not found");
                    }
                    // The query sees a copy of the context dictionary plus each parameter under
                    // "{name}", with each parameter value evaluated again as an expression.
                    ExpressionDictionary dic = new ExpressionDictionary();
                    for(Map.Entry<String,Object> entry : ctx.Dic.entrySet()) {
                        dic.put(entry.getKey(), entry.getValue());
                    }
                    for(Map.Entry<String,String> entry : params.entrySet()) {
                        String val = ExpressionParser.EvalAsString(entry.getValue(), dic);
                        dic.put("{"+entry.getKey()+"}", val);
                    }
                    byte[] bytes = Files.readAllBytes(qf.toPath());
                    String queryText = new String(bytes, "UTF-8");
                    // a variable that stands quoted as a whole string literal is bound as a parameter
                    List<String> bindValues = new ArrayList<String>();
                    // A variable standing alone between single quotes, such as '{CustNo}' in
                    // "WHERE ID = '{CustNo}'", becomes "?" and its value is bound in order; quoted
                    // names not in the dictionary stay in place for the textual replacement below.
                    Matcher quoted = Pattern.compile("'(\\{[^{}\\r\\n]+\\})'").matcher(queryText);
                    StringBuffer sb = new StringBuffer();
                    while(quoted.find()) {
                        if(dic.containsKey(quoted.group(1))) {
                            String val = ExpressionUtils.convertToString(dic.get(quoted.group(1)));
                            bindValues.add(val == null ? "" : val);
                            quoted.appendReplacement(sb, "?");
                        }
                    }
                    // appendTail copies the rest of the query, and any remaining variables are
                    // then substituted as text.
                    quoted.appendTail(sb);
                    queryText = ExpressionParser.replaceVariables(sb.toString(), dic);
                    try (PreparedStatement stmt = connection.getConnection().prepareStatement(queryText)) {
                        connection.setStringParameters(stmt, bindValues);
                        try (ResultSet rs = stmt.executeQuery()) {
                            ResultSetMetaData md = rs.getMetaData();
                            // Only the first row is read; each column becomes "{COLUMN}" as named
                            // by the driver, and no row adds nothing.
                            if(rs.next()) {
                                for(int i=1;i<=md.getColumnCount();i++) {
                                    String colName = md.getColumnName(i);
                                    Object val = rs.getObject(colName);
                                    ctx.Dic.put("{"+colName+"}", val);
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Every other service type is sent as a JSON request and parsed into the context
                // by the UDS response parser.
                if(logger.isInfoEnabled())
                    logger.info("Sending JSON data request to URL "+compiledURL+" with user "+httpUserName);

                Object obj= XMLDataServiceRequest.commitRequestJSON(compiledURL, dsSettings.getHttpMethod(), params, httpUserName, httpPassword);
                XMLDataServiceUDSResponseParser parser = new XMLDataServiceUDSResponseParser();
                parser.parseResponse(ctx, obj, dsSettings);
            }
        }
        // Runs whether or not a data service is configured, so tables from the meta document are
        // always available as variables.
        syncMetaDocumentTablesWithDic(ctx);
        callEventMethod(ctx, "afterProcessDataServiceSettings");
        }
        catch(Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Exposes every table cell as "{Table_field}" for the first row and "{Table_field_N}" for row
     * N counted from 0. A table "Pos" with field "qty" and three rows gives {Pos_qty}, {Pos_qty_1}
     * and {Pos_qty_2}.
     */
    protected void syncMetaDocumentTablesWithDic(XMLImportContext ctx) {
        for(XMLMetaTable metaTable : ctx.MetaDocument.tables().values()) {
            int rowIndex = 0;
            for(XMLMetaTableRow row : metaTable.rows()) {
                for(String fieldName : metaTable.fieldNames()) {
                    String key = "{"+metaTable.getName()+"_"+fieldName;
                    String val = row.getValue(fieldName);
                    if(rowIndex>0) key += "_"+rowIndex;
                    key += "}";
                    ctx.Dic.put(key,val);
                }
                rowIndex++;
            }
        }
    }

    protected void getSord(XMLImportContext ctx) throws RemoteException {
        // The mask comes from the meta document, is replaced by the business object mapping's mask
        // when one is set, and otherwise falls back to the rule's doc type when empty.
        ctx.MaskName = ctx.MetaDocument.getMaskId();
        if(ctx.BusinessObjectMapping!=null && ctx.BusinessObjectMapping.getMaskName()!=null
                && ctx.BusinessObjectMapping.getMaskName().length()>0) {
                ctx.MaskName = ctx.BusinessObjectMapping.getMaskName();
        }

        else if(ctx.MaskName==null ||ctx.MaskName.length()==0) {
            // A doc type expression is evaluated against the dictionary; when evaluation fails the
            // raw configured value is used as the mask name.
            String docType = ctx.ImportRule.getDocType();
            if(ExpressionParser.isExpression(docType)) {
                if(log.isInfoEnabled()&&log.isInfoEnabled())
                    log.info("Parsing dynamic doc type "+docType);
                try {
                    docType = ExpressionUtils.convertToString(ExpressionParser.Eval(docType, ctx.Dic));
                    if(log.isInfoEnabled())
                        log.info("Dynamic doc type --> "+docType);
                }
                catch(Exception ex) {
                    if(log.isErrorEnabled())
                        log.error("Error parsing doc type: "+ex.getMessage());
                    docType = ctx.ImportRule.getDocType();
                }
            }
            ctx.MaskName = docType;
        }
        // Without a mask name no mask is read here; the mask is then taken from the created or
        // checked-out object below.
        if(ctx.MaskName!=null && ctx.MaskName.length()>0)
            ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
        else if(logger.isInfoEnabled()) {
            logger.info("No document mask has been specified. Taking default/keep existing");
        }

        if (ctx.CheckoutID == null) {
            if (ctx.ImportRule.isFolder()) {
                if (log.isInfoEnabled())
                    log.info("Creating new folder with mask " + ctx.MaskName);
                // New objects are created under parent "0"; commitDocActions sets the real parent
                // before checkin.
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createSord("0", ctx.MaskName, EditInfoC.mbSord);
                ctx.NewFolder = true;
            } else {
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createDoc("0", ctx.MaskName, null, EditInfoC.mbSordDocAtt);
            }
            // Without a configured mask, the mask of the newly created object is read.
            if(ctx.DocMask==null) {
                ctx.MaskName = ctx.EditInfo.getSord().getMaskName();
                ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
            }
            ctx.NewDocument = true;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Reading existing object " + ctx.CheckoutID + "...");
            }
            if (ctx.ImportRule.isFolder()) {
                // Existing objects are checked out with a lock, and IsObjectLocked tells the error
                // handling to release it.
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.CheckoutID, EditInfoC.mbSord, LockC.YES);
            } else {
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutDoc(ctx.CheckoutID, null, EditInfoC.mbSordDocAtt, LockC.YES);
                DocVersion dv = ctx.EditInfo.getSord().getDocVersion();
                if (dv != null) {
                    // The current version's number, comment, extension and size are published for
                    // scripts and expressions.
                    ctx.Dic.put("{$DocVersion.Version}", dv.getVersion());
                    ctx.Dic.put("{$DocVersion.Comment}", dv.getComment());
                    ctx.Dic.put("{$DocVersion.Extension}", dv.getExt());
                    ctx.Dic.put("{$DocVersion.Size}", dv.getSize());
                }
            }
            ctx.IsObjectLocked = true;
            if(ctx.DocMask==null) {
                ctx.MaskName = ctx.EditInfo.getSord().getMaskName();
                ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
            }
            // When the configured mask differs from the object's mask, the object is moved to the
            // new mask.
            if (ctx.EditInfo.getSord().getMask() != ctx.DocMask.getId()) {
                if (logger.isInfoEnabled())
                    logger.info("Trying to modify mask from " + ctx.EditInfo.getSord().getMaskName() + " --> " + ctx.DocMask.getName() + " ...");
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().changeSordMask(ctx.EditInfo.getSord(), "" + ctx.DocMask.getId(),
                        EditInfoC.mbSordDocAtt);
                int modeMask = ctx.DocMask.getDetails().getArchivingMode();
                int modeEntry = ctx.EditInfo.getSord().getDetails().getArchivingMode();
                // The archiving mode is only raised: a mask mode of 2 over an entry mode of 1
                // gives 2, while a lower mask mode keeps the entry's mode.
                if (modeMask > modeEntry) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Changing archive mode to " + modeMask);
                    }
                    ctx.EditInfo.getSord().getDetails().setArchivingMode(modeMask);
                }
            }
            // Obj Keys auslesen
            if(ctx.EditInfo.getSord().getObjKeys()!=null) {
                // Existing index values are published as "[key]" lower-cased, so mappings and the
                // short name can use the stored values.
                for (ObjKey objKey : ctx.EditInfo.getSord().getObjKeys()) {
                    String keyName = objKey.getName();
                    if (objKey.getData() != null && objKey.getData().length > 0) {
                        String keyValue = null;
                        String [] data = objKey.getData();
                        // A single value is stored as is; several values become "¶¶A¶B", matching
                        // the form used by the mappings.
                        if(data.length==1) keyValue = data[0];
                        else {
                            keyValue = "¶¶" + ExpressionUtils.join(data, "¶");
                        }
                        logger.info("Key [" + keyName.toLowerCase() + "]" + " --> " + keyValue);
                        ctx.Dic.put("[" + keyName.toLowerCase() + "]", keyValue);
                    }
                }
            }
            // The object's external date is kept in ctx.XDate, so transferBasicKeywording writes
            // it back when no new date is given.
            ctx.XDate = null;
            if(ctx.EditInfo.getSord().getXDateIso()!=null && ctx.EditInfo.getSord().getXDateIso().length()>0) {
                ctx.XDate = ISODate.toDate(ctx.EditInfo.getSord().getXDateIso(), TimeZone.getDefault());
            }
            // The current name, GUID and id are published for scripts.
            ctx.Dic.put("{$ShortName}", ctx.EditInfo.getSord().getName());
            ctx.Dic.put("{$Sord.guid}", ctx.EditInfo.getSord().getGuid());
            ctx.Dic.put("{$Sord.id}", ctx.EditInfo.getSord().getId());
            ctx.NewDocument = false;
        }
        // {$NewDocument} tells expressions whether this entry creates or updates an object.
        ctx.Dic.put("{$NewDocument}", ctx.NewDocument);
        ctx.Sord = ctx.EditInfo.getSord();
    }

	/**
	 * Recognizes absolute paths independent of the running platform: a UNC prefix "\\\\", a
	 * leading "/", or a drive colon in second position. "C:x" gives true, "docs/a.pdf" false.
	 */
	private boolean isAbsolutePath(String path) {
		boolean ret = false;

		if (path.startsWith("\\\\"))
			ret = true;
		else if (path.startsWith("/"))
			ret = true;
		else if (path.length() >= 2) {
			if (path.substring(1, 2).equals(":"))
				ret = true;
		}

		return ret;
	}

	protected XMLDiscoverFilesInfo discoverFiles(XMLImportContext ctx) throws Exception {
		XMLDiscoverFilesInfo ret = new XMLDiscoverFilesInfo();

		{
			// The doc file name is an expression; its result is used as an absolute path or as a
			// path under ctx.Dir. It replaces the meta document's document file list even when the
			// file does not exist.
			String filePattern = ctx.ImportRule.getDocFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for document file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				File docFile;
				if (isAbsolutePath(filePattern)) {
					docFile = new File(filePattern);
				} else {
					docFile = new File(ctx.Dir, filePattern);
				}
				ctx.MetaDocument.setDocFile(new File[] { docFile });
				if (docFile.isFile()) {
					if (logger.isInfoEnabled())
						logger.info("Document file found: " + docFile.getName());
					ctx.Dic.put("{$DocFileName}", docFile.getName());
					ctx.Dic.put("{$DocFileName.FullPath}", docFile.getPath());
				} else {
					if (logger.isInfoEnabled())
						logger.info("Document file not found: " + docFile.getName());
					ret.MissingDocFiles.add(docFile.getName());
				}
			}
		}

		// Signature, preview and attachment arrays are sized to the document file count, and only
		// index 0 is filled below.
		int docFilesCount = ctx.MetaDocument.getDocFile() != null ? ctx.MetaDocument.getDocFile().length : 0;

		File[] sigFileNames = new File[docFilesCount];
		File[] prevFileNames = new File[docFilesCount];
		File[] attFileNames = new File[docFilesCount];
		{
			String filePattern = ctx.ImportRule.getSigFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for signature file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				// The signature file is always resolved under ctx.Dir.
				ctx.SigFile = new File(ctx.Dir, filePattern);
				if (ctx.SigFile.isFile()) {
					if (logger.isInfoEnabled())
						logger.info("Signature file found: " + ctx.SigFile.getName());
					ctx.Dic.put("{$SigFileName}", ctx.SigFile.getName());
					sigFileNames[0] = ctx.SigFile;
				} else {
					if (logger.isInfoEnabled())
						logger.info("Signature file not found: " + ctx.SigFile.getName());
					ret.MissingSigFiles.add(ctx.SigFile.getName());
				}
			}
		}

		{
			// An attachment file found here is added to the linked files, which commitDocActions
			// stores as separate linked documents.
			String filePattern = ctx.ImportRule.getAttFileName();
			if (filePattern != null && filePattern.length() > 0) {
				logger.info("Checking for attachment file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				File attFile = new File(ctx.Dir, filePattern);
				if (attFile.isFile()) {
					if (ctx.MetaDocument.getLinkedFiles() == null)
						ctx.MetaDocument.setLinkedFiles(new ArrayList<File>());
					ctx.MetaDocument.getLinkedFiles().add(attFile);
				} else {
					if (logger.isInfoEnabled())
						logger.info("Attachment file not found: " + attFile.getName());
					ret.MissingAttFiles.add(attFile.getName());
				}
			}
		}

		{
			String filePattern = ctx.ImportRule.getPreviewFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for preview file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);

				// An expression that yields an empty name means no preview for this document.
				if (filePattern != null && filePattern.length() > 0) {
					ctx.PreviewFile = new File(ctx.Dir, filePattern);
					if (ctx.PreviewFile.isFile()) {
						logger.info("Preview file found: " + ctx.PreviewFile.getName());
						ctx.Dic.put("{$PreviewFileName}", ctx.PreviewFile.getName());
						prevFileNames[0] = ctx.PreviewFile;
					} else {
						// Fehlende Preview-Datei ist nur ein Fehler, wenn sie erforderlich ist
						// und als Dokumentversion dient
						String fileRequiredExp = ctx.ImportRule.getPreviewFileRequired();
						// A missing preview fails the entry only when it is required, which is the
						// default when the required expression is empty, and when the rule stores
						// the preview as a document version.
						boolean fileRequired = true;
						if (!TextUtils.isEmpty(fileRequiredExp)) {
							fileRequired = ExpressionUtils.convertToBool(ctx.ExpressionParser.eval(fileRequiredExp, ctx.Dic));
						}
						if (fileRequired) {
							logger.info("Preview file not found: " + ctx.PreviewFile.getName());
							if (ctx.ImportRule.isPreviewAsDocVersion())
								throw new Exception("Preview file not found, but necessary: " + ctx.PreviewFile.getName());
						}
					}
				}
			}
		}

		ctx.MetaDocument.setSigFile(sigFileNames);
		ctx.MetaDocument.setPreviewFile(prevFileNames);
		ctx.MetaDocument.setAttFile(attFileNames);

		// A relative linked file is looked up by name only, in the meta file's folder.
		if (ctx.MetaDocument.getLinkedFiles() != null && !ctx.MetaDocument.getLinkedFiles().isEmpty()) {
			for (File f : ctx.MetaDocument.getLinkedFiles()) {
				File absFile = f;
				if (!absFile.isAbsolute())
					absFile = new File(ctx.MetaDocument.getFile().getParentFile(), absFile.getName());
				if (!absFile.isFile()) {
					if (logger.isWarnEnabled())
						logger.warn("Missing linked file " + absFile.toString());
					ret.MissingLinkFiles.add(absFile.getName());
				}
			}
		}

		File[] emptyFiles = ret.getEmptyFiles();
		File[] lockedFiles = ret.getLockedFiles();
		boolean filesMissing = ret.areFilesMissing();
		boolean filesEmpty = emptyFiles.length > 0;
		boolean filesLocked = lockedFiles.length > 0;
		if (filesMissing && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document files missing. Postponing document...");
			for (String m : ret.allMissingFiles()) {
				logger.warn("File missing: " + m);
			}
		}
		if (filesEmpty && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document empty. Postponing document...");
			for (File m : emptyFiles) {
				logger.warn("File empty: " + m.getName());
			}
		}
		if (filesLocked && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document locked. Postponing document...");
			for (File m : lockedFiles) {
				logger.warn("File locked: " + m.getName());
			}
		}
		// Any missing, empty or locked file postpones the document by throwing below.
		ctx.SkipDocument = filesMissing | filesEmpty | filesLocked;
		if (ctx.SkipDocument) {
			// wurde die maximale Wartezeit überschritten?
			XMLImportActionException.ExceptionCode exCode = XMLImportActionException.ExceptionCode.DiscoverErrorTemporary;
			long metaFileAge = ctx.getMetaFileAgeInSeconds();
			long param = ctx.MaxFileAge.intValue();
			// Once the meta file is at least "maxfileage" seconds old the failure becomes
			// permanent and the ".errmissing" error action runs; with maxfileage 3600 and age 4000
			// it is permanent, with age 100 it is retried.
			if (param > 0 && metaFileAge >= param) {
				exCode = XMLImportActionException.ExceptionCode.DiscoverErrorPermanent;
				if (ctx.ImportFileHandle != null)
					ctx.ImportFileHandle.executeErrorAction(".errmissing");
			}

			// The anonymous subclass attaches the discovery result to the exception in its
			// initializer.
			throw new XMLImportActionException("discoverFiles not successful (" + exCode + ", AgeInSeconds := " + metaFileAge + ")", true, exCode) {
				private static final long serialVersionUID = 1L;
				{
					setDiscoverInfo(ret);
				}
			};
		}

		return ret;
	}

	protected void processStructures(XMLImportContext ctx) throws RemoteException, Exception {
		if (logger.isInfoEnabled())
			logger.info("Processing archiving structures ...");

		// Simulation records only a step and returns before the structure events run.
		if (ctx.hasSimGraph()) {
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing structures");
			return;
		}

		callEventMethod(ctx, ctx.Events.beforeProcessStructures);

		if (ctx.SkipStep) {
			ctx.SkipStep = false;
			if (logger.isInfoEnabled())
				logger.info("Skipping archiving structures step. SkipStep := true");
			return;
		}

		// The structure source is chosen in this order: arc paths in the meta document,
		// "ELOAutoIndex" mode, a structure tree, and plain structures. The first resolved folder
		// becomes the parent and the others become references.
		if (ctx.MetaDocument.arcPaths().size() > 0) {
			int idx = 0;
			for (String arcPath : ctx.MetaDocument.arcPaths()) {
				arcPath = arcPath.trim();
				// Surrounding brackets are removed, so "[/A/B]" becomes "/A/B".
				if (arcPath.startsWith("[")) {
					arcPath = arcPath.substring(1, arcPath.length() - 1);
				}
				String targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				if (idx == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
				idx++;
			}
		} else if (ctx.ImportRule.getStructuresMode().compareToIgnoreCase("ELOAutoIndex") == 0) {
			// The rule's auto index, or the mask's when the rule has none, is split on "|", and
			// each part is compiled with the sord's values into a path or a search.
			String eloAutoIndex = ctx.ImportRule.getEloAutoIndex();
			if (eloAutoIndex == null || eloAutoIndex.length() == 0)
				eloAutoIndex = ctx.DocMask.getIndex();
			String[] autoIndexes = eloAutoIndex.split("\\|");
			ELOArcPathCompiler apCompiler = new ELOArcPathCompiler();
			for (int i = 0; i < autoIndexes.length; i++) {
				String arcPath = apCompiler.compile(autoIndexes[i], ctx.Sord);
				String targetId = null;
				// A result starting with the default delimiter is a repository path; "field=value"
				// searches for the first object with that value and must find one.
				if (arcPath.startsWith(ctx.IXWrapper.getDefaultDelimiter())) {
					targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				} else if (arcPath.contains("=")) {
					// The limit of 2 keeps later "=" in the value, so "INVNO=4711=x" searches
					// INVNO for "4711=x".
					String[] searchParts = arcPath.split("\\=", 2);
					targetId = ctx.IXWrapper.findFirstSord(searchParts[0], searchParts[1], null);
					if (targetId == null || targetId.length() == 0) {
						throw new Exception("Cannot resolve automatic index [AutoIndex := " + autoIndexes[i] + ", ArcPath := " + arcPath + "]");
					}
				} else {
					// Unvollständige Konfiguration
					throw new Exception("Invalid auto index definition for doc mask " + autoIndexes[i]);
				}
				// The first resolved id becomes the parent only while ParentGuid is still "0"; the
				// others become references.
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
			}
		} else if (ctx.ImportRule.getStructureTree().size() > 0) {
			// Hooks into structure generation: before each element is checked in, an element with
			// a business object mapping id gets its mask and mapped index values; after checkin
			// the afterCreateUpdateStructure event runs.
			ELOStructureElementHandler handler = new ELOStructureElementHandler() {
				@Override
				public void afterCheckin(ELOStructureElementContext eleCtx) throws Exception {
					XMLImportAction.this.callEventMethod(ctx, ctx.Events.afterCreateUpdateStructure, eleCtx);
				}

				@Override
				public void beforeCheckin(ELOStructureElementContext eleCtx) throws Exception {
					ELOStructureElement ele = eleCtx.getElement();
					// Only elements carrying a UUID under "businessobjectmappingid" are changed;
					// all others are checked in as generated.
					Object omappingId = ele.getExtendedProperties().get("businessobjectmappingid");
					if (omappingId instanceof UUID) {
						Sord sord = eleCtx.getTargetSord();
						UUID mappingId = (UUID) omappingId;
						BusinessObjectMapping bom = ctx.ImportRule.businessObjectMappings().getById(mappingId);
						BusinessObject bo = ctx.ImportRule.businessObjects().getById(bom.getObjectID());

						boolean needsCheckin = false;

						// 1. Set docmask
						DocMask docMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(bom.getMaskName(), new DocMaskZ(2251799813685249L),
								LockC.NO);
						// The mask is changed only when the mapping names one and it differs from
						// the element's current mask.
						if (bom.getMaskName() != null) {
							int maskId = docMask.getId();
							if (sord.getMask() != maskId) {
								sord.setMask(maskId);
								needsCheckin = true;
							}
						}

						// 2. Vorhandene ObjKeys lesen und gemappte Werte setzen
						ArrayList<ObjKey> objKeyList = new ArrayList<ObjKey>();
						// The element's existing keys are kept, so unmapped values survive.
						if (sord.getObjKeys() != null)
							objKeyList.addAll(Arrays.asList(sord.getObjKeys()));
						for (BusinessObjectPropertyMapping bopm : bom.getPropertyMappings()) {
							BusinessObjectProperty prop = bo.getProperties().getById(bopm.getPropertyID());
							// The export mapping names the target key; the import mapping defaults
							// to "{<object>.<property>}", the value set by executeInternal.
							String keyName = bopm.getExportMapping();
							String importMapping = bopm.getImportMapping();
							if (importMapping == null || importMapping.length() == 0)
								importMapping = "{" + bo.getName() + "." + prop.getName() + "}";
							String keyVal = evalSingleVal(importMapping, ctx, null, null);
							ObjKey okeyTarget = null;
							for (ObjKey okey : objKeyList) {
								if (okey.getName().equalsIgnoreCase(keyName)) {
									okeyTarget = okey;
									break;
								}
							}
							if (okeyTarget == null) {
								okeyTarget = new ObjKey();
								okeyTarget.setId(-1); // Anm.: Id wird in 3.
								// (unten) ermittelt...
								okeyTarget.setName(keyName);
								objKeyList.add(okeyTarget);
							}
							// The value is split by eloSplitString, so "¶¶A¶B" becomes two values,
							// and each mapped property marks the element for checkin.
							okeyTarget.setData(eloSplitString(keyVal));
							needsCheckin = true;
						}

						// 3. Ids für neu hinzugefügte ObjKeys bestimmen
						for (ObjKey objKey : objKeyList) {
							// New keys get their id from the mask line with the same key name; a
							// name with no line keeps id -1.
							if (objKey.getId() == -1) {
								// Id aus den Maskenzeilen bestimmen (key:id)
								for (DocMaskLine dml : docMask.getLines()) {
									if (dml.getKey().equalsIgnoreCase(objKey.getName())) {
										objKey.setId(dml.getId());
										break;
									}
								}
							}
						}

						// 4. Leere ObjKeys für fehlende Maskenzeilen ergänzen
						for (DocMaskLine dml : docMask.getLines()) {
							// Mask lines with no key get an empty key, so the key list covers
							// every line of the mask.
							boolean foundKey = false;
							for (ObjKey objKey : objKeyList) {
								if (dml.getId() == objKey.getId()) {
									foundKey = true;
									break;
								}
							}
							if (!foundKey) {
								ObjKey okeyTarget = new ObjKey();
								okeyTarget.setId(dml.getId());
								okeyTarget.setName(dml.getKey());
								okeyTarget.setData(new String[0]);
								objKeyList.add(okeyTarget);
							}
						}

						// 5. ObjKeys zurück in Sord
						sord.setObjKeys(objKeyList.toArray(new ObjKey[0]));

						// The needsCheckin flag is set before the event, so the event script can
						// still override it.
						eleCtx.setNeedsCheckin(needsCheckin);
						XMLImportAction.this.callEventMethod(ctx, ctx.Events.onCreateUpdateStructure, eleCtx);
					}
				}
			};

			// Arc paths set by scripts replace the structure tree; the first character of each
			// path is its delimiter, so "/A/B" uses "/".
			if (ctx.ArcPathList.size() > 0) {
				// Geskriptete Archivpfade
				if (logger.isInfoEnabled())
					logger.info("Creating structure using arc path list from scripting ...");
				int idx = 0;
				for (int i = 0; i < ctx.ArcPathList.size(); i++) {
					String arcPath = ctx.ArcPathList.get(i);
					String arcPathParentId = "1";
					String delimiter = null;
					if (arcPath != null && arcPath.length() > 0) {
						delimiter = arcPath.substring(0, 1);
						String targetId = ctx.IXWrapper.createRepositoryPath(arcPath, delimiter);
						if (idx == 0)
							ctx.ParentGuid = targetId;
						else
							ctx.ReferenceIds.add(targetId);
						idx++;
					}
				}
			} else {
				// Standard Archivpfade erstellen
				if (logger.isInfoEnabled())
					logger.info("Creating structure using structure generator ...");
				// The generator's parent id wins; otherwise the first reference key becomes the
				// parent and the rest become references.
				ELOStructureGenerator sgenerator = new ELOStructureGenerator(ctx.IXWrapper, null, handler);
				sgenerator.generate(ctx.ImportRule.getStructureTree(), ctx.Dic);
				Set<String> keySet = sgenerator.getReferences().keySet();
				String[] resIdArray = keySet.toArray(new String[0]);
				int startIndex = 0;
				if (sgenerator.getParentId() != null) {
					ctx.ParentGuid = sgenerator.getParentId();
				} else if (resIdArray.length > 0) {
					ctx.ParentGuid = resIdArray[startIndex++];
				}
				for (int i = startIndex; i < resIdArray.length; i++)
					ctx.ReferenceIds.add(resIdArray[i]);
			}
		} else {
			// Each plain structure's display names are evaluated and joined with the default
			// delimiter into a path; parts "Invoices" and "V1" give <d>Invoices<d>V1.
			for (XMLStructure structure : ctx.ImportRule.structures()) {
				String[] parts = new String[structure.size()];
				String[] sortModes = new String[structure.size()];
				for (int i = 0; i < structure.size(); i++) {
					XMLStructureElement element = structure.get(i);
					String displayName = element.getDisplayName();
					parts[i] = ctx.ExpressionParser.eval(displayName, ctx.Dic).toString();
					sortModes[i] = element.getSortMode() + "";
				}

				String arcPath = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(parts, ctx.IXWrapper.getDefaultDelimiter());
				String arcPathSortMode = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(sortModes, ctx.IXWrapper.getDefaultDelimiter());
				String targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				// As with auto index, the first resolved path becomes the parent only while
				// ParentGuid is still "0".
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
			}
		}

		callEventMethod(ctx, ctx.Events.afterProcessStructures);
	}

	protected void processVariables(XMLImportContext ctx, String eventName) throws Exception {
		String message = "Processing variables ";
		if (eventName != null)
			message += "for event " + eventName;
		// Only the variables bound to eventName are processed; callEventMethod passes the event
		// name, while processSingleEntry passes null.
		XMLVariableCollection vars = ctx.ImportRule.variables().filter(eventName);
		message += ", count := " + vars.size() + "...";
		logger.info(message);

		SimulationObject variablesSim = null;
		if (ctx.hasSimGraph()) {
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep(message);
			variablesSim = ctx.SimulationStep.addObject("variables");
		}

		// The before and after events fire only for a null event name, so callEventMethod's own
		// call to this method does not loop back into it.
		if (eventName == null)
			callEventMethod(ctx, ctx.Events.beforeProcessVariables);
		for (XMLVariable var : vars) {
			SimulationItem varExpr = variablesSim != null ? variablesSim.addData(var.getName()) : null;
			try {
				// castAsString is false, so the else branch stores the native result: a table
				// expression yields a String[] rather than a joined string.
				boolean castAsString = false;
				String joinPrefix = "¶¶";
				Object varVal;
				// A "!" prefix forces evaluation; any other value that is not an expression is
				// stored literally.
				if (var.getValue().startsWith("!") || ELOIXExpressionParser.isExpression(var.getValue())) {
					String evalTerm = var.getValue();
					if (evalTerm.startsWith("!"))
						evalTerm = var.getValue().substring(1);
					if (castAsString)
						varVal = evalExpression(evalTerm, ctx.ExpressionParser, // The expression parser
								ctx.Dic, // Variable dictionary
								ctx.MetaDocument, // Metadata source
								"¶", // Multi-Line delimiter
								joinPrefix); // Table prefix
					else {
						EvalExpressionResult res = evalExpressionDetail(evalTerm, ctx.ExpressionParser, // The expression parser
								ctx.Dic, // Variable dictionary
								ctx.MetaDocument);
						varVal = res.NativeObject;
					}
				} else {
					varVal = var.getValue();
				}
				// Results are stored as "<name>", and a null result leaves any earlier value of
				// the variable in place.
				if (varVal != null) {
					String varName = "<" + var.getName() + ">";
					if (logger.isInfoEnabled())
						logger.info("Putting variable " + varName + " --> " + varVal);
					ctx.Dic.put("<" + var.getName() + ">", varVal);
					if (varExpr != null)
						varExpr.setValue(varVal);
				}
			} catch (Exception ex) {
				if (logger.isWarnEnabled())
					logger.warn("Error processing variable " + var.getName() + ":", ex);
				if (varExpr != null)
					varExpr.setException(ex);
			}
		}
		if (eventName == null)
			callEventMethod(ctx, ctx.Events.afterProcessVariables);
	}

	protected void processVersionInfo(XMLImportContext ctx) throws Exception {
		logger.info("Processing version information ...");

		// Version number and comment are evaluated; multiple results are joined with "¶" without a
		// prefix.
		if(ctx.ImportRule.getVersionNumber()!=null && ctx.ImportRule.getVersionNumber().length()>0)
		{
			ctx.VersionNumber = evalExpression(ctx.ImportRule.getVersionNumber(),ctx.ExpressionParser,ctx.Dic,ctx.MetaDocument,"¶","");
		}
		if(ctx.ImportRule.getVersionComment()!=null && ctx.ImportRule.getVersionComment().length()>0)
		{
			ctx.VersionComment = evalExpression(ctx.ImportRule.getVersionComment(),ctx.ExpressionParser,ctx.Dic,ctx.MetaDocument,"¶","");
		}
	}

	protected void commitDocActions(XMLImportContext ctx) throws Exception {
		if(logger.isInfoEnabled())
		{
			logger.info("Committing document actions ...");
		}
		if(ctx.hasSimGraph()){
			// In simulation only a step is recorded. Nothing is checked in, and neither events nor
			// workflows run; the lock taken when a found object was read is released.
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Checkin actions");
			if (ctx.IsObjectLocked) {
				ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, SordC.mbOnlyUnlock, LockC.YES);
				ctx.IsObjectLocked = false;
			}
		}else {
			// The real path stores the object, then runs linked files, the after-event and
			// workflows in that order.
			callEventMethod(ctx, "beforeCommitDocActions");
			// An empty DocumentGuid means a new object or one found through checkout id or primary
			// key; a non-empty one only receives new versions.
			if(ctx.DocumentGuid.length()==0)
			{
				String itemType = ctx.ImportRule.isFolder()?"folder":"document";
				if(logger.isInfoEnabled())
				{
					logger.info(new StringBuilder("Archiving new ").append(itemType).append("...").toString());
				}

				// ParentGuid "0" means no structure gave a parent, so the parent id stays 0.
				int iParentId = 0;
				if(!ctx.ParentGuid.equalsIgnoreCase("0"))
				{
					iParentId = ctx.IXWrapper.getSordId(ctx.ParentGuid);
				}

				if(logger.isInfoEnabled())
				{
					logger.info(new StringBuilder("Setting parent id to ").append(iParentId).toString());
				}

				// The parent is set only on an object that has no id yet; existing objects are
				// moved below.
				if(ctx.Sord.getId()<=0)
				{
					ctx.Sord.setParentId(iParentId);
				}
				// A new folder takes its type from the parent: parent type 9999 gives 1, 253 stays
				// 253, any other type adds 1 (parent 3 gives 4).
				if(ctx.ImportRule.isFolder()){
					if(ctx.NewFolder && iParentId>0){
						int type = ctx.IXWrapper.getSordType(ctx.ParentGuid);
						if(type>0){
							if(type==9999){
								ctx.Sord.setType(1);
							}else if(type==253) {
								ctx.Sord.setType(type);
							}else {
								ctx.Sord.setType(type + 1);
							}
						}
					}
					// The folder is checked in first so its GUID exists as parent for the child
					// documents below.
					ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
					ctx.DocumentGuid = ctx.Sord.getGuid();
				}
				if(ctx.MetaDocument.getDocFile()!=null)
				{
					for (int i=0;i<ctx.MetaDocument.getDocFile().length;i++) {
						// For folders each document file becomes a child document under the
						// checked-out object, or under the new folder when there is none.
						if(ctx.ImportRule.isFolder()){
							File docFile = ctx.MetaDocument.getDocFile()[i];
							File sigFile = ctx.MetaDocument.getSigFile()[i];
							String iDate = ctx.Sord.getIDateIso();
							String xDate = ctx.Sord.getXDateIso();
							String parentGuid = ctx.CheckoutID;
							String aclItems = null;
							String maskId = "(E10E1000-E100-E100-E100-E10E10E10E30)";
							if(TextUtils.isBlank(parentGuid))
							{
								parentGuid = ctx.DocumentGuid;
							}
							// The rule's child doc type replaces the default mask when it is not
							// blank.
							if(!TextUtils.isBlank(ctx.ImportRule.getChildDocType()))
							{
								maskId = ctx.ImportRule.getChildDocType();
							}

							if(log.isInfoEnabled())
							{
								log.info(new StringBuilder("Archiving document file ")
										.append(docFile.getName())
										.append(" as child document [MaskId := ")
										.append(maskId)
										.append(", ParentId := ")
										.append(parentGuid)
										.append("] ...").toString());
							}
							// The child's short name is the file name without extension, so
							// "inv.pdf" becomes "inv".
							String baseName = FilenameUtils.getBaseName(docFile.getName());
							String newDocId = ctx.IXWrapper.storeDocument(docFile,sigFile,baseName,null,iDate,xDate,maskId,new String[0],new String[0],parentGuid,aclItems);
							ctx.ChildDocIdList.add(newDocId);
						}else {
							// For documents each file is stored as a version of the same object,
							// so DocumentGuid holds the result of the last file; attachments are
							// added by matching index.
							ctx.DocumentGuid = ctx.IXWrapper.storeDocumentVersion(null, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], ctx.VersionNumber, ctx.VersionComment, ctx.EditInfo);
							if(ctx.MetaDocument.getAttFile()[i]!=null)
							{
								ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
							}
						}
					}
				}
				// An existing object without document files is checked in with its new keywording
				// only.
				if(TextUtils.isEmpty(ctx.DocumentGuid) && !TextUtils.isEmpty(ctx.CheckoutID))
				{
					if(log.isInfoEnabled())
					{
						log.info(new StringBuilder("Checkin of automated object ").append(ctx.CheckoutID).toString());
					}
					ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
					ctx.DocumentGuid = ctx.Sord.getGuid();
				}
				// The object is moved when its parent differs from the resolved one; the parent's
				// ACL and linked objects follow when the rule asks for it.
				if(iParentId!=ctx.Sord.getParentId() && iParentId > 0)
				{
					ctx.IXWrapper.moveObject(ctx.DocumentGuid,Integer.toString(iParentId));
					if(iParentId > 0 && ctx.ImportRule.isTransportACL())
					{
						ctx.IXWrapper.copyACL(Integer.toString(iParentId),ctx.DocumentGuid);
					}
					if(iParentId > 0 && ctx.ImportRule.isMoveLinkedObjects()){
						if(logger.isInfoEnabled()){
							logger.info(new StringBuilder("Moving linked objects for object ").append(ctx.DocumentGuid).toString());
						}
						ctx.IXWrapper.moveLinkedObjects(ctx.DocumentGuid,null);
					}
				}
				// A preview is stored as a preview, or as version "1.0" when the rule uses
				// previews as document versions.
				if(ctx.PreviewFile != null && ctx.PreviewFile.isFile())
				{
					if(!ctx.ImportRule.isPreviewAsDocVersion())
					{
						ctx.IXWrapper.storeDocumentPreview(ctx.DocumentGuid, ctx.PreviewFile.getPath());
					}else {
						ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid,ctx.PreviewFile,ctx.SigFile,"1.0","Auto-Generated Preview");
					}
				}
				if(logger.isInfoEnabled()){
					if(!TextUtils.isEmpty(ctx.CheckoutID))
						logger.info(new StringBuilder("Handled existing document/folder through automation logic with id := ").append(ctx.CheckoutID).toString());
					else
						logger.info(new StringBuilder("Document/folder archived with id := '").append(ctx.DocumentGuid).append("'").toString());
				}

				// A failed reference is logged and the remaining references are still created.
				if(ctx.ReferenceIds.size()>0)
				{
					if(logger.isInfoEnabled())
					{
						logger.info(new StringBuilder("Total number of references: ").append(ctx.ReferenceIds.size()).toString());
					}
					for(String refTargetId:ctx.ReferenceIds)
					{
						try
						{
							ctx.IXWrapper.createReference(ctx.DocumentGuid,refTargetId);
							if(logger.isInfoEnabled())
							{
								logger.info(new StringBuilder("Reference created to parent id ").append(refTargetId).toString());
							}
						}catch(Exception ex)
						{
							if(logger.isErrorEnabled())
								logger.error(new StringBuilder("Unable to create reference to parent id ").append(refTargetId).append(": ").toString(),ex);
						}
					}
				}
			}else
			{
				// Versions added to a known GUID get empty version numbers and comments.
				if(ctx.MetaDocument.getDocFile()!=null)
				{
					for (int i=0;i<ctx.MetaDocument.getDocFile().length;i++) {
						ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], "", "");
						if(ctx.MetaDocument.getAttFile()[i]!=null)
						{
							ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
						}
					}
				}
				// The MD5 field is written here because the version path does not check in the
				// keywording.
				if(ctx.ImportRule.getCalcMetaMD5())
				{
					// store MD5 hash to the object
					ctx.IXWrapper.setKeywordingFormElement(ctx.DocumentGuid,ctx.ImportRule.getMetaMD5FieldName(),ctx.MetaMD5);
				}
			}

			// Linked files are stored next to the main document, linked to it and deleted; a
			// failure renames the file to "ERRLINK_<guid>_<name>".
			if(ctx.MetaDocument.getLinkedFiles()!=null && !ctx.MetaDocument.getLinkedFiles().isEmpty())
			{
				String actualParentId = ctx.IXWrapper.getParentID(ctx.DocumentGuid);
				for(File file:ctx.MetaDocument.getLinkedFiles())
				{
					File absLinkFile = file;
					File linkBaseDir = ctx.MetaDocument.getFile().getParentFile();
					if(!absLinkFile.isAbsolute())
						absLinkFile = new File(linkBaseDir,absLinkFile.getName());
					// A path that leaves the meta file's folder, for example through "..", is
					// skipped.
					if(!isInsideFolder(absLinkFile, linkBaseDir))
					{
						logger.warn(new StringBuilder("Associated linked file ").append(file.getPath()).append(" is outside of the import folder and is skipped").toString());
						continue;
					}
					logger.info(new StringBuilder("Storing associated linked file ").append(file.getName()).append("...").toString());
					try
					{
						String linkedFileDocId = ctx.IXWrapper.storeDocument(absLinkFile,null,file.getName(),"","","","0",null,null,actualParentId,"");
						logger.info(new StringBuilder("Linked document stored with ID := ").append(linkedFileDocId).toString());
						ctx.IXWrapper.addLink(linkedFileDocId,ctx.DocumentGuid);
						absLinkFile.delete();
					}catch(Exception ex)
					{
						logger.warn(new StringBuilder("Error while storing associated file ").append(file.getName()).toString());
						File errFileName = new File(absLinkFile.getParentFile(),new StringBuilder("ERRLINK_").append(ctx.DocumentGuid).append("_").append(file.getName()).toString());
						absLinkFile.renameTo(errFileName);
					}
				}
			}

			callEventMethod(ctx, "afterCommitDocActions");

			// Workflows start after the commit event, with the stored object's GUID.
			executeWorkflowActions(ctx,ctx.DocumentGuid,ctx.IXWrapper,ctx.ImportRule,ctx.ExpressionParser,ctx.Dic);

			if(logger.isInfoEnabled())
			{
				logger.info(new StringBuilder("Document stored successfully with id ").append(ctx.DocumentGuid).toString());
			}
		}
	}

	/**
	 * Compares canonical paths, resolving "..", and adds a separator so "/imp/ab" is not inside
	 * "/imp/a". A null folder means the current directory.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String base = (folder != null ? folder : new File(".")).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	@SuppressWarnings("unchecked")
	protected void processDatabaseExports(XMLImportContext ctx) throws Exception {
		SimulationObject recordsSimObject = null;
		// Simulation records the step and returns without opening a connection.
		if(ctx.hasSimGraph()){
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Database exports");
			recordsSimObject=ctx.SimulationStep.addObject("records");
			return;
		}
		// Exports run only when the first CSV settings entry is non-empty.
		if(ctx.ImportRule.csvimportsettings()!=null && !ctx.ImportRule.csvimportsettings().isEmpty() && !ctx.ImportRule.csvimportsettings().get(0).isEmpty())
		{
			boolean hasCheckoutId = ctx.hasCheckoutId();
			// Updates use the checkout id, new objects their GUID. A numeric id such as "123" is
			// an object id whose GUID is looked up; otherwise the id is looked up from the GUID.
			String docId = hasCheckoutId ? ctx.CheckoutID : ctx.DocumentGuid;

			if(logger.isInfoEnabled())
			{
				logger.info(new StringBuilder("Processing database exports for document id ")
						.append(docId)
						.append("(HasCheckoutId:=")
						.append(hasCheckoutId)
						.append(")")
						.append("...")
						.toString());
			}
			if(ExpressionUtils.isNumeric(docId))
			{
				Integer idocid = Integer.parseInt(docId);
				ctx.Dic.put("{$Sord.guid}",ctx.IXWrapper.getSordGuid(idocid));
				ctx.Dic.put("{$Sord.id}",docId);
			}else{
				ctx.Dic.put("{$Sord.guid}",docId);
				ctx.Dic.put("{$Sord.id}",ctx.IXWrapper.getSordId(docId));
			}
			// CSVImportAction writes the records; its connection comes from the first settings
			// entry.
			CSVImportAction csvImport = new CSVImportAction();
			csvImport.setSettings(ctx.ImportRule.csvimportsettings().get(0));

			ELOJdbcBase dbConnection = csvImport.openConnection(ctx.ImportDir);
			// Auto-commit is off, so all settings and rows are one transaction that is rolled back
			// as a whole on failure.
			dbConnection.getConnection().setAutoCommit(false);
			try
			{
				for(CSVImportSettings csvSettings:ctx.ImportRule.csvimportsettings())
				{
					// Empty or disabled settings are skipped.
					if(csvSettings.isEmpty() || !csvSettings.isEnabled())
						continue;

					ExpressionDictionary refDic = ctx.Dic;
					csvImport.setSettings(csvSettings);
					// With a table name, one record is written per row using a fresh dictionary
					// with the sord ids, the 0-based {$Index} and {$RowIndex}, each column as
					// "{column}" and every "<variable>" entry; a missing table writes nothing.
					if(csvSettings.getMetadataTableName()!=null && csvSettings.getMetadataTableName().length()>0)
					{
						XMLMetaTable table = ctx.MetaDocument.tables().get(csvSettings.getMetadataTableName());
						int rowIndex = 0;
						if(table!=null)
						{
							for(XMLMetaTableRow row:table.rows())
							{
								refDic = new ExpressionDictionary();
								refDic.put("{$Sord.guid}",ctx.Dic.get("{$Sord.guid}"));
								refDic.put("{$Sord.id}",ctx.Dic.get("{$Sord.id}"));
								refDic.put("{$Index}",rowIndex);
								refDic.put("{$RowIndex}",rowIndex);
								for(String colName:table.fieldNames())
								{
									String fieldValue = row.keys().get(colName);
									refDic.put(new StringBuilder("{").append(colName).append("}").toString(),fieldValue);
								}
								// carry over entries whose keys start with "<" into the row dictionary
								for(Map.Entry<String, Object> entry:ctx.Dic.entrySet())
								{
									if(entry.getKey().startsWith("<"))
										refDic.put(entry.getKey(),entry.getValue());
								}
								// "UPDATE" in any case updates records; any other mode inserts.
								if("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
								{
									csvImport.updateRecord(refDic, dbConnection);
								}else
								{
									csvImport.importRecord(refDic, dbConnection);
								}
								rowIndex++;
							}
						}
					}else
					{
						// Without a table, one record is written from the whole context
						// dictionary.
						if("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
						{
							csvImport.updateRecord(refDic, dbConnection);
						}else
						{
							csvImport.importRecord(refDic, dbConnection);
						}
					}
				}
				dbConnection.getConnection().commit();
			}catch(Exception ex)
			{
				if(logger.isErrorEnabled())
					logger.error("Error processing database exports: ",ex);

				// The exception is rethrown after rollback so the entry fails in executeInternal.
				dbConnection.getConnection().rollback();
				throw ex;
			}
			finally
			{
				// The connection is closed in every case, and close errors are ignored.
				if(dbConnection!=null)
				{
					try{dbConnection.close();}catch(Exception ex){}
				}
			}
		}
	}

}
