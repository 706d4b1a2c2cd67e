package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.utils.ISODate;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSordAspectSearch;
import eu.fenvatia.elo.easyapi.ELOStoreDocumentParameters;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

@FileBasedAction
public class XMLImportAction extends ActionBase {

    protected boolean simulationMode = false;

    /**
     * Performs actual action event
     * 
     * @param ctx context information for current execution
     * @throws Exception if anything goes wrong
     */
    public void processSingleEntry(XMLImportContext ctx) throws Exception {
        // Each entry gets a fresh simulation graph, so results from earlier entries never mix into
        // this one's trace.
        if (simulationMode) {
            ctx.SimulationGraph = new SimulationGraph();
            ctx.SimulationMode = true;
        }

        callEventMethod(ctx, "processSingleEntry");

        // The Sord is fetched before the mappings run because transferKeywording below writes the
        // index values into it.
        getSord(ctx);
        
        processDataServiceSettings(ctx);
        processVariables(ctx, null);

        processMetaMappings(ctx);
        processMapDataMappings(ctx);
        transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);

        discoverFiles(ctx);

        // MD5 duplicate check. On a match, the meta file and every document file are deleted, and
        // the method returns before the SkipDocument check and before anything is stored.
        if (ctx.ImportRule.getCalcMetaMD5()) {
            if (ctx.MetaDocument.calcMD5().length() > 0) {
                ctx.MetaMD5 = ctx.MetaDocument.calcMD5();
                String docId = ctx.IXWrapper.findFirstSord(ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaMD5, ctx.MaskName);
                // An empty ID from findFirstSord means no archived document carries this MD5 sum,
                // so processing goes on.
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

        if (ctx.SkipDocument) {
            return;
        }

        // Basic keywording is done only after the duplicate and skip checks, so entries that are
        // discarded or skipped never touch it.
        transferBasicKeywording(ctx);


        String primaryKey = ctx.ImportRule.getPrimaryKey();
        boolean hasPrimaryKey = false;

        if (primaryKey != null) {
            if (primaryKey.length() > 0) {
                hasPrimaryKey = true;
                ArrayList<String> listPrimaryKeyValues = new ArrayList<String>(), listPrimaryKeyNames = new ArrayList<String>();
                String keyName;

                // The primary key setting can hold several key names separated by "¶". The special
                // name "$shortname" matches on the Sord short name instead of an index field.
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
                        String lookupKeyName = keyName;
                        // A three-part name like "A.B.C" drops its middle part. The dictionary
                        // lookup uses "[A.C]", and the search uses the wildcard name "A.*.C".
                        if (parts.length == 3) {
                            keyName = parts[0] + "." + parts[2];
                            lookupKeyName = parts[0] + ".*." + parts[2];
                        }
                        Object obj = ctx.Dic.get("[" + keyName + "]");
                        if (obj != null && obj.toString().length() > 0) {
                            str = obj.toString();
                            // A value starting with "¶¶" loses that prefix before it is used as a
                            // key value.
                            if (str.startsWith("¶¶")) {
                                str = str.substring(2);
                            }
                        }
                        else if (log.isWarnEnabled()) {
                            log.warn("Cannot get primary key value for key name " + keyName);
                        }
                        // A null value is still added, so names and values stay aligned by index
                        // when passed to the search.
                        listPrimaryKeyValues.add(str);
                        listPrimaryKeyNames.add(lookupKeyName);
                    }
                }

                // Key values are joined with "//", for example "4711" and "DE" give "4711//DE". If
                // every name was "$shortname", the list is empty and the short name alone becomes
                // the key value.
                if (listPrimaryKeyValues.size() > 0) {
                    ctx.PrimaryKeyVal = ExpressionUtils.join(listPrimaryKeyValues.toArray(new String[0]), "//");
                }
                else {
                    ctx.PrimaryKeyVal = ctx.PrimaryKeyShortName;
                }

                ctx.PrimaryKeyNames = listPrimaryKeyNames.toArray(new String[0]);
                ctx.PrimaryKeyValues = listPrimaryKeyValues.toArray(new String[0]);
            }
        }


        // The lookup runs only when a key value exists, no checkout ID is set yet, and the entry
        // is not CSV-only.
        if (hasPrimaryKey && !ExpressionUtils.isEmptyString(ctx.PrimaryKeyVal) && ExpressionUtils.isEmptyString(ctx.CheckoutID) && !ctx.CSVOnly) {
            if (logger.isInfoEnabled()) {
                logger.info("Try looking up primary key [" + primaryKey + ":=" + ctx.PrimaryKeyVal + "]");
            }

            if (primaryKey != null) {
                if (primaryKey.length() > 0) {
                    String[] guids = null;


                    // For masks with aspects, only the first key name and value are used for the
                    // search.
                    if (ctx.DocMask.getAspectAssocs() != null && ctx.DocMask.getAspectAssocs().size() > 0) {
                        // aspect search
                        String val = ctx.PrimaryKeyValues[0];
                        // If the first value is missing, the search falls back to the dictionary
                        // entry "{C}", where C is the last dot-separated part of the key name.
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
                        guids = ctx.IXWrapper.findIdsByIndex(ctx.PrimaryKeyNames, ctx.PrimaryKeyValues, ctx.MaskName, ctx.PrimaryKeyShortName);
                    }


                    // With DeleteMetaFile, any match deletes only the meta file and ends
                    // processing. The document files are left in place.
                    if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("DeleteMetaFile") && guids.length > 0) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Deleting the meta file, file already archived");
                        }
                        ctx.MetaDocument.getFile().delete();
                        return;
                    }
                    else if (guids.length == 1) {
                        ctx.CheckoutID = guids[0];
                    }
                    else if (guids.length > 1) {
                        // More than one match is treated as an error rather than picking one
                        // object.
                        throw new Exception("Primary key is not unique. Multiple objects found [" + ExpressionUtils.join(guids, ", ") + "]");
                    }
                }
            }
            

            if (!ExpressionUtils.isEmptyString(ctx.CheckoutID)) {
                // ThrowErrorIfExists refuses to update an object that was found.
                if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfExists")) {
                    throw new Exception("Primary key violation concerning document with GUID " + ctx.DocumentGuid);
                }

                logger.info("Found primary key document with GUID " + ctx.DocumentGuid);

                // The Sord is reloaded now that a checkout ID is set, and keywording is applied
                // again so it targets the existing object.
                getSord(ctx);
                transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);
                transferBasicKeywording(ctx);
            }
            else {
                // ThrowErrorIfMissing forbids creating a new object when no match was found.
                if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfMissing")) {
                    throw new Exception("Primary key criteria not found. Cannot update existing object");
                }
            }
        }

        processVersionInfo(ctx);
        processStructures(ctx);

        // Database exports run before the commit when an existing object is updated, and after the
        // commit when a new one is created. Exactly one of the two calls runs.
        if (ctx.hasCheckoutId()) {
            processDatabaseExports(ctx);
        }

        // CSV-only entries skip the commit and the map data transfer.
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
     * memo and index values. Exceptions are logged and not rethrown. Files are deleted only after
     * every store succeeded, so a failure leaves all files in place.
     */
    private void processDirectMetaDocument(XMLMetaDocument metadoc, ELOIXWrapper ixWrapper)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("XMLImportAction::processDirectMetaDocument() entering");
        }

        try {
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
                // The file's modification time becomes the document date. Without a file, the
                // current time is used.
                Date fileDate = docFile != null ? new Date(docFile.lastModified()) : new Date();
                String[] ixKeyNames = new String[metadoc.metadata().size()];
                String[] ixKeyVals = new String[metadoc.metadata().size()];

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

                // Without an alternative file name, the document file's own name is used.
                if ((fileName == null || fileName.isEmpty()) && docFile != null) {
                    fileName = docFile.getName();
                }
                // Without a short name, the file name without its last extension is used, for
                // example "scan.2024.pdf" gives "scan.2024".
                if (shortName == null || shortName.isEmpty()) {
                    shortName = fileName;
                    idx = shortName.lastIndexOf(".");
                    if (idx != -1) {
                        shortName = shortName.substring(0, idx);
                    }
                }
                
                // The keywording form is set only when the meta document names a mask.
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

            for (int i=0; i<alFilesToDelete.size(); i++) {
                alFilesToDelete.get(i).delete();
            }

            metadoc.getFile().delete();
        }
        catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("XMLImportAction::processDirectMetaDocument() error occured", ex);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("XMLImportAction::processDirectMetaDocument() leaving");
        }
    }

    /**
     * Resolves a source in three ways. "!" or an expression is evaluated. "{key}" reads the meta
     * key, lowercased. Anything else is returned as a literal.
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
     * Result of a detailed evaluation. Items holds one entry per row when the expression yields a
     * table.
     */
    public class EvalExpressionResult
    {
        public boolean IsTable = false;
        public String[] Items = new String[0];
        public Object NativeObject = null;
    }

    
    public void processMapDataMappings(XMLImportContext ctx) {
        callEventMethod(ctx, "beforeProcessMapDataMappings");

        EvalExpressionResult eres;
        String keySrc;
        String keyVal;
        String evalTerm;
        Exception parseException;
        String dstKeyLine, dstKey;

        SimulationObject metadataSim = null;
        SimulationItem metaExpr;
        if (ctx.hasSimGraph()) {
            ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing map data expressions");
            metadataSim = ctx.SimulationStep.addObject("mapdata");
        }

        ArrayList<XMLMetaMapping> mappings = new ArrayList<XMLMetaMapping>();
        ArrayList<String> names = new ArrayList<String>();

        // Destination names are collected in upper case.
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


        for (XMLMetaMapping metaMapping : mappings) {
            eres = null; parseException = null;
            evalTerm = null;

            keySrc = metaMapping.getSource();

            // A leading "!" forces evaluation even when isExpression would not recognise the
            // source.
            if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc)) {
                evalTerm = keySrc;
                if (evalTerm.startsWith("!")) {
                    evalTerm = keySrc.substring(1);
                }
                try {
                    eres = evalExpressionDetail(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument);
                }
                catch (Exception ll) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Error parsing map key: " + metaMapping.getDestination() + ", " + ll.getMessage());
                    }
                    parseException = ll;
                }
            }
            else {
                String src = metaMapping.getSource().toLowerCase();
                if (src.startsWith("{") && src.endsWith("}")) {
                    src = src.substring(1, src.length()-1);
                }

                eres = new EvalExpressionResult();
                eres.Items = new String[] { ctx.MetaDocument.getMetaKey(src) };
            }

            // Mappings that yield no items add nothing to MapVals or the dictionary.
            if (eres == null || eres.Items == null || eres.Items.length == 0) {
                continue;
            }

            dstKey = metaMapping.getDestination();
            // without a row placeholder all distinct items are joined into a single value
            if (!dstKey.toLowerCase().contains("$rowindex") && !dstKey.toLowerCase().contains("$rownumber")) {
                Object[] distinctItems = null;

                try {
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

            // Each item gets its own destination. $rowindex is 0-based and $rownumber is 1-based,
            // so "POS$rownumber" with items "a" and "b" gives POS1=a and POS2=b. Both placeholders
            // are matched case-insensitively.
            for (int i=0; i<eres.Items.length; i++) {
                dstKeyLine= dstKey.replaceAll("(?i)\\$rowindex", new StringBuilder().append(i).toString());
                dstKeyLine = dstKeyLine.replaceAll("(?i)\\$rownumber", new StringBuilder().append(i+1).toString());
                
                keyVal = eres.Items[i];

                metaExpr = metadataSim != null ?  metadataSim.addData(dstKeyLine) : null;
                if (metaExpr != null) metaExpr.setValue(keyVal);
                if (metaExpr != null) metaExpr.setException(parseException);
                if (metaExpr != null) metaExpr.setExpression(evalTerm);

                ctx.MapVals.add(new XMLIndex(dstKeyLine, keyVal));
                // Map data values sit in the dictionary under angle brackets, while meta mappings
                // use square brackets.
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
        if (logger.isInfoEnabled()) {
            logger.info("Processing meta mappings...");
        }
        callEventMethod(ctx, "beforeProcessMetaMappings");
        String keyVal;
        String evalTerm;

        // SkipStep is reset here, so it suppresses only this one step.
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

        for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings()) {
            metaExpr = metadataSim != null ?  metadataSim.addData(metaMapping.getDestination()) : null;
            keyVal = null;

            String keySrc = metaMapping.getSource();
            String condition = metaMapping.getCondition();


            // checking condition first
            skipByCondition = false;
            if (condition != null && condition.length() > 0) {
                try {
                    // If the condition fails to evaluate, skipByCondition stays false and the
                    // mapping is still applied.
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
                        keyVal = evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "¶", "¶¶");
                    }
                    catch (Exception ll) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Error parsing meta key: " + metaMapping.getDestination() + ", " + ll.getMessage());
                        }
                        if (metaExpr != null)
                            metaExpr.setException(ll);
                    }
                    if (metaExpr != null) metaExpr.setExpression(evalTerm);
                }
                else {
                    String src = metaMapping.getSource().toLowerCase();
                    if (src.startsWith("{") && src.endsWith("}")) {
                        src = src.substring(1, src.length()-1);
                    }

                    keyVal = ctx.MetaDocument.getMetaKey(src);
                }
            }

            if (metaExpr != null) {
                metaExpr.setValue(keyVal);
                metaExpr.setSkipByCondition(skipByCondition);
            }

            // Null results and skipped mappings never reach IndexVals or the dictionary. Later
            // mappings can read earlier results through "[destination]".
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
            if (logger.isInfoEnabled()) {
                logger.info("Auto mapping meta fields is enabled. Generating meta mappings on the fly ...");
            }

            // map any metakey not used by a meta mapping
            for (Map.Entry<String, XMLMetaKey> entry : ctx.MetaDocument.getMetaKeys().entrySet()) {
                XMLMetaKey mk = entry.getValue();
                boolean hasMetaMapping = false;
                for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings()) {
                    // A meta key counts as mapped if any source contains "{name}", compared
                    // case-insensitively.
                    if (metaMapping.getSource().toLowerCase().contains("{" + mk.getName().toLowerCase() + "}")) {
                        hasMetaMapping = true;
                        break;
                    }
                }

                if (!hasMetaMapping) {
                    String destination = "[" + entry.getKey() + "]";
                    // Auto mapping never overrides an index that a mapping has already set.
                    if (!ctx.IndexVals.hasIndex(entry.getKey())) {
                        ctx.IndexVals.add(new XMLIndex(entry.getKey(), mk.getValue(), mk));
                        ctx.Dic.put(destination, mk.getValue());
                    }
                }
            }           
        }


        if (ctx.ImportRule.getCalcMetaMD5()) {
                ctx.IndexVals.add(new XMLIndex(ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaMD5));
        }


        callEventMethod(ctx, "afterProcessMetaMappings");

    }

    /**
     * Evaluates one source the same way the meta mappings do. Evaluation errors are logged and
     * recorded on metaExpr, and the result is then null.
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
            catch (Exception ll) {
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
                    metaExpr.setException(ll);
            }
            if (metaExpr != null) metaExpr.setExpression(evalTerm);
        }
        else {
            String src = metaMapping.getSource().toLowerCase();
            if (src.startsWith("{") && src.endsWith("}")) {
                src = src.substring(1, src.length()-1);
            }

            keyVal = ctx.MetaDocument.getMetaKey(src);
        }
        return keyVal;
    }
}
