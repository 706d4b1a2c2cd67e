package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.utils.ISODate;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportAction;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@FileBasedAction
        public class XMLImportAction extends ActionBase {

    private void harvestElement(String path, Element parentElement, ExpressionDictionary keys, boolean isTable) {
        for (int i = 0;i<parentElement.getChildNodes().getLength();i++) {
            Node node = parentElement.getChildNodes().item(i);
            boolean isElement = node instanceof Element;
            if (node != null) {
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
        try {
        callEventMethod(ctx, "beforeProcessDataServiceSettings");
        if(ctx.SkipStep) {ctx.SkipStep=false;logger.info("Skipping data service step. SkipStep := true");return;}
        if(ctx.ImportRule.getDataServiceSettings()!=null && ctx.ImportRule.getDataServiceSettings().isUseDataService()) {
            // Verarbeitung simulieren
            SimulationObject paramsSimObject = null, responseSimObject = null;
            if(ctx.hasSimGraph()) {
                ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Data service client");
                paramsSimObject = ctx.SimulationStep.addObject("parameters");
            }

            XMLDataServiceSettings dsSettings = ctx.ImportRule.getDataServiceSettings();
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
                    if(ele != null) {
                        ArrayList<String> lockList = new ArrayList<String>();
                        for (int i = 0;i< ele.getChildNodes().getLength();i++) {
                            Node node = ele.getChildNodes().item(i);
                            if (node instanceof Element) {
                                Element nele = (Element) node;
                                if(!lockList.contains(nele.getNodeName())) {
                                    if(isTable) {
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
                                        harvestElement(nele.getNodeName(), nele, ctx.Dic, isTable);
                                    }
                                    lockList.add(nele.getNodeName());
                                }
                            }
                        }
                    }
                    isTable = true;
                }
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
                    if(ctx.DataSourceConnectionList.containsKey(dsId)) {
                        connection = ctx.DataSourceConnectionList.get(dsId);
                    }
                    else {
                        connection=action.openConnection(dsId);
                        ctx.DataSourceConnectionList.put(dsId, connection);
                    }
                    //Connection geöffnet
                    for(XMLDataServiceParameter para : dsSettings.getParameters()) {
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
                    queryText = ExpressionParser.replaceVariables(queryText, dic);
                    try (PreparedStatement stmt = connection.getConnection().prepareStatement(queryText)) {
                        try (ResultSet rs = stmt.executeQuery()) {
                            ResultSetMetaData md = rs.getMetaData();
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
                if(logger.isInfoEnabled())
                    logger.info("Sending JSON data request to URL "+compiledURL+" with user "+httpUserName);

                Object obj= XMLDataServiceRequest.commitRequestJSON(compiledURL, dsSettings.getHttpMethod(), params, httpUserName, httpPassword);
                XMLDataServiceUDSResponseParser parser = new XMLDataServiceUDSResponseParser();
                parser.parseResponse(ctx, obj, dsSettings);
            }
        }
        syncMetaDocumentTablesWithDic(ctx);
        callEventMethod(ctx, "afterProcessDataServiceSettings");
        }
        catch(Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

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
        ctx.MaskName = ctx.MetaDocument.getMaskId();
        if(ctx.BusinessObjectMapping!=null && ctx.BusinessObjectMapping.getMaskName()!=null
                && ctx.BusinessObjectMapping.getMaskName().length()>0) {
                ctx.MaskName = ctx.BusinessObjectMapping.getMaskName();
        }

        else if(ctx.MaskName==null ||ctx.MaskName.length()==0) {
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
        if(ctx.MaskName!=null && ctx.MaskName.length()>0)
            ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
        else if(logger.isInfoEnabled()) {
            logger.info("No document mask has been specified. Taking default/keep existing");
        }

        if (ctx.CheckoutID == null) {
            if (ctx.ImportRule.isFolder()) {
                if (log.isInfoEnabled())
                    log.info("Creating new folder with mask " + ctx.MaskName);
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createSord("0", ctx.MaskName, EditInfoC.mbSord);
                ctx.NewFolder = true;
            } else {
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createDoc("0", ctx.MaskName, null, EditInfoC.mbSordDocAtt);
            }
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
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.CheckoutID, EditInfoC.mbSord, LockC.YES);
            } else {
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutDoc(ctx.CheckoutID, null, EditInfoC.mbSordDocAtt, LockC.YES);
                DocVersion dv = ctx.EditInfo.getSord().getDocVersion();
                if (dv != null) {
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
            if (ctx.EditInfo.getSord().getMask() != ctx.DocMask.getId()) {
                if (logger.isInfoEnabled())
                    logger.info("Trying to modify mask from " + ctx.EditInfo.getSord().getMaskName() + " --> " + ctx.DocMask.getName() + " ...");
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().changeSordMask(ctx.EditInfo.getSord(), "" + ctx.DocMask.getId(),
                        EditInfoC.mbSordDocAtt);
                int modeMask = ctx.DocMask.getDetails().getArchivingMode();
                int modeEntry = ctx.EditInfo.getSord().getDetails().getArchivingMode();
                if (modeMask > modeEntry) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Changing archive mode to " + modeMask);
                    }
                    ctx.EditInfo.getSord().getDetails().setArchivingMode(modeMask);
                }
            }
            // Obj Keys auslesen
            if(ctx.EditInfo.getSord().getObjKeys()!=null) {
                for (ObjKey objKey : ctx.EditInfo.getSord().getObjKeys()) {
                    String keyName = objKey.getName();
                    if (objKey.getData() != null && objKey.getData().length > 0) {
                        String keyValue = null;
                        String [] data = objKey.getData();
                        if(data.length==1) keyValue = data[0];
                        else {
                            keyValue = "¶¶" + ExpressionUtils.join(data, "¶");
                        }
                        logger.info("Key [" + keyName.toLowerCase() + "]" + " --> " + keyValue);
                        ctx.Dic.put("[" + keyName.toLowerCase() + "]", keyValue);
                    }
                }
            }
            ctx.XDate = null;
            if(ctx.EditInfo.getSord().getXDateIso()!=null && ctx.EditInfo.getSord().getXDateIso().length()>0) {
                ctx.XDate = ISODate.toDate(ctx.EditInfo.getSord().getXDateIso(), TimeZone.getDefault());
            }
            ctx.Dic.put("{$ShortName}", ctx.EditInfo.getSord().getName());
            ctx.Dic.put("{$Sord.guid}", ctx.EditInfo.getSord().getGuid());
            ctx.Dic.put("{$Sord.id}", ctx.EditInfo.getSord().getId());
        }
        ctx.Dic.put("{$NewDocument}", ctx.NewDocument);
        ctx.Sord = ctx.EditInfo.getSord();
    }
}
