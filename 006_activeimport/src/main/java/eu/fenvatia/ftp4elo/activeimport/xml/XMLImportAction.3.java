package eu.fenvatia.ftp4elo.activeimport.xml;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileSorter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.convert.StreamReaderHandle;
import eu.fenvatia.ftp4elo.log.BufferedMDCAppender;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.slf4j.MDC;

/**
 * Imports XML meta documents from an import directory. Each meta document entry is matched against
 * the import rules and handed to processSingleEntry. After a successful import, its document,
 * signature, preview and attachment files are deleted or moved to an archive directory.
 */
@FileBasedAction
public class XMLImportAction extends ActionBase {

   /**
    * The import environment registered with the import directory
    */
   private XMLImportEnvironment xmlImportEnvironment = null;
   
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

   /**
    * Processes every meta file of one import directory run. Failures of a single meta file are
    * counted on importDir and do not stop the other files. Setup failures are only logged, and the
    * method still returns true.
    */
   private boolean executeInternal(ImportDir importDir, ImportAction action, File dir, String importRulesFile) {
      try {
      boolean ret = true;

      // Get environment passed by tag registry
      this.xmlImportEnvironment = (XMLImportEnvironment)importDir.registerTag("XMLImportEnvironment", action, XMLImportEnvironment.class);
      
      try {
         String repositoryId = "";
         if ( importDir.getRepositoryId() != null ) {
            repositoryId = importDir.getRepositoryId();
         }

         XMLImportRuleDefinition rdef = this.getImportRuleDefinition(importRulesFile);
         ELOIXWrapper wrapper = this.getIxWrapper(repositoryId);

         String xslStylesheet = action.getString("xslstylesheet");
         String metaFormatId = action.getString("metaformatid");
         String extensions = action.getString("extensions");
         String dataServiceURL = action.getString("dataserviceurl");

         String archiveDir = action.getString("archivedir");
         String archiveSubDir = action.getString("archivesubdir");

         super.getBool(action, "splitxmlfiles", false);

         // One import session per expression parser, kept for the whole run. Entries whose rules
         // resolve to the same parser share a session, and sessionStart fires once for it.
         HashMap<ELOIXExpressionParser,XMLImportSession> sessions = new HashMap<ELOIXExpressionParser,XMLImportSession>();

         // A blank or whitespace-only archivedir means the files are deleted instead of archived.
         boolean isArchive = archiveDir != null && archiveDir.trim().length() > 0;
         String operation = isArchive ? "Archiving" : "Deleting";

         File archiveDirFile = isArchive ? new File(archiveDir) : null;
         boolean keepLogFiles = super.getBool(action, "keeplogfiles", false);
         boolean keepDocFiles = super.getBool(action, "keepdocfiles", false);
         boolean ignoreDocGuid = super.getBool(action, "ignoredocguid", false);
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
         ImportAction prevAction = null;
         // There is a previous action only when this action is not the first in the directory's
         // list. It is used further down to import the document files of each entry.
         if ( actionIndex > 0 ) { 
            prevAction = (ImportAction)(importDir.actions().get(actionIndex - 1));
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

         XMLMetaDocumentFormat metaFormat = null;
         if ( isMetaFormat )
         {
            // The registry is built on first use and then kept on this instance for later runs.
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

         // Handles prepared in advance skip the directory scan and the sort. Their meta documents
         // may also be parsed already.
         XMLImportFileHandle[] fileArray = this.importFileHandles;
         if ( fileArray == null ) {
            File[] tmpFileArray = null;
            if ( this.inputFiles == null ) {

               long timePassed = System.currentTimeMillis();
               ArrayList<File> list = new ArrayList<File>();
               boolean useNewAPI = true;
               int maxFiles = 40000;

               if ( useNewAPI ) {
                  // The directory scan keeps only names ending in ".xml", compared
                  // case-insensitively. The extensions value is not applied on this path.
                  try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                     for (Path path : stream) {
                        boolean isDir = Files.isDirectory(path);
                        if ( !isDir ) {
                           File f = path.toFile();
                           if ( f.getName().toLowerCase().endsWith(".xml") ) 
                           {
                              list.add(f);
                           } 
                           // The scan stops once the list holds more than maxFiles entries. At
                           // most 40001 files are taken per run, and the rest wait for the next
                           // run.
                           if ( list.size() > maxFiles ) {
                              break;
                           }
                        }
                     }
                  }
               } else {
                  // This path filters the directory listing by the configured extensions.
                  File[] filesFromDir = dir.listFiles(new ExtensionFilter(extensions, true));
                  list.addAll(Arrays.asList(filesFromDir));
               }
               if ( list.size() > 0 ) {
                  timePassed = System.currentTimeMillis() - timePassed;
                  if ( logger.isInfoEnabled() ) {
                     logger.info("Collecting "+list.size()+" input files from "+dir.getPath()+" took me "+timePassed+" msecs (NIO := "+useNewAPI+", MaxFiles := "+maxFiles+")");
                  }
               }
               tmpFileArray = (File[])list.toArray(new File[0]);
            } else {
               tmpFileArray = (File[])this.inputFiles.toArray(new File[0]);
            }

            // Files are processed in order of their last-modified time.
            FileSorter.sortByLastModified(tmpFileArray);
            fileArray = new XMLImportFileHandle[tmpFileArray.length];
            for (int i = 0; i < tmpFileArray.length; i++) {
               fileArray[i] = new XMLImportFileHandle();
               fileArray[i].setFile(tmpFileArray[i]);
            }
         }

         if ( fileArray != null && fileArray.length > 0 )
         {
            // A relative archive directory is resolved against the import directory. For example,
            // "archive" becomes <dir>/archive.
            if ( archiveDirFile != null && archiveDirFile.isAbsolute() == false )
            {
               // Relative path ?
               archiveDirFile = new File(dir.getPath(), archiveDir);
            }

            if ( archiveDirFile != null )
            {
               // The subfolder is resolved once per run. Every file of this run therefore lands in
               // the same subfolder, including a single #guid value.
               if ( archiveSubDir != null )
               {
                  /* 
                   * The archive subfolder is either an expression or a path with
                   * # placeholders (#yyyy, #MM, #dd, #HH, #mm, #ss, #ms, #guid).
                   */

                  if(ExpressionParser.isExpression(archiveSubDir) == false)
                  {
                     Date now = new Date();
                     GregorianCalendar gcal = new GregorianCalendar();
                     gcal.setTime(now);
                     String[] placeHolders = { "yyyy", "MM", "dd", "HH", "mm", "ss", "ms", "guid" };
                     // Calendar.MONTH counts from 0, so 1 is added. March gives 2 + 1 = "3".
                     String[] values = { Integer.toString(gcal.get(Calendar.YEAR)),
                           Integer.toString(gcal.get(Calendar.MONTH) + 1),
                           Integer.toString(gcal.get(Calendar.DAY_OF_MONTH)),
                           Integer.toString(gcal.get(Calendar.HOUR_OF_DAY)),
                           Integer.toString(gcal.get(Calendar.MINUTE)),
                           Integer.toString(gcal.get(Calendar.SECOND)),
                           Integer.toString(gcal.get(Calendar.MILLISECOND)), UUID.randomUUID().toString() };
                     for (int i = 0; i < placeHolders.length; i++) {
                        // Only one-digit values are padded. Month 3 becomes "03" and millisecond 7
                        // becomes "07", but millisecond 45 stays "45".
                        if (values[i].length() == 1)
                           values[i] = "0" + values[i];
                        // Placeholder matching is case-sensitive, so #MM is the month and #mm is
                        // the minute. The pattern "#yyyy/#MM" in March 2024 gives "2024/03".
                        archiveSubDir = archiveSubDir.replace("#" + placeHolders[i], values[i]);
                     }
                  } else {
                     // An expression is evaluated with an empty dictionary, so no per-file values
                     // are available here.
                     archiveSubDir = ExpressionParser.EvalAsString(archiveSubDir, new ExpressionDictionary());
                  }

                  archiveDirFile = new File(archiveDirFile, archiveSubDir);
               }

               if ( !archiveDirFile.isDirectory() )
               {
                  // If the archive directory cannot be created, the exception leaves the file
                  // loop. No file of this run is processed.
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

         // The MDC keys tag every log line written while this file is handled.
         for (XMLImportFileHandle xmlFile : fileArray)
         {
            MDC.put("ImportDir.AliasName", importDir.getAlias());
            MDC.put("ImportDir.Path", dir.getPath());

            BufferedMDCAppender mdcAppender = null;
            XMLImportContext ctx = null;
            boolean withErrors = false;

            try
            {
               // Do we have the meta doument object model already parsed ?
               XMLMetaDocument[] docArray = xmlFile.getMetaDocument();
               // A parsed meta document from the handle skips loading. In that case no per-file
               // log appender is created, and no log file is deleted or renamed.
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
                     // From here on, log output for this file is also buffered into its own log
                     // file.
                     mdcAppender.appendToRoot();

                     // Is the xml file fully transferred ?
                     if ( checkExclusiveAccess(xmlFile.getFile()) == false )
                     {
                        // A file still being written is skipped without an error count or error
                        // action. It is picked up again in a later run. The finally block still
                        // closes the appender and deletes its log file.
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

                        File xslFile = new File(rdef.getFile().getParentFile(), xslStylesheet);

                        ByteArrayOutputStream bos = null;
                        try {
                           // The transformed result is held fully in memory and then parsed as the
                           // meta document stream.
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
                           try {
                              // Files the XML reader cannot open are read again through the stream
                              // reader before conversion.
                              handle = XMLReaderHandle.fromFile(xmlFile.getFile());
                           } catch (Exception ex) {
                              handle = StreamReaderHandle.fromFile(xmlFile.getFile());
                           }
                           // Meta format conversion yields the documents directly, so xmlStream
                           // stays null and the parse below is skipped.
                           docArray = metaFormat.convert(handle);
                        } else {
                           // No XSL present, use meta document as they are
                           xmlStream = new FileInputStream(xmlFile.getFile());
                        }
                     }
                     if ( xmlStream != null )
                     {
                        try {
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
                     // A failure of the error action is ignored. The file is still counted as an
                     // error and the next file is processed.
                     try {
                        xmlFile.executeErrorAction();
                     } catch (Exception ex2) {
                        // errors of the error action are ignored
                     }
                     importDir.incErrorCount();
                     continue;
                  }
               }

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
                        && (((String) prevAction.parameters().get("extensions"))
                              .compareToIgnoreCase("?") == 0))
                  {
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

                  // Direct meta documents bypass rule matching, archiving and deletion.
                  if (metadoc.isDirect() == false)
                  {
                     boolean csvOnly = false;
                     String checkOutId = null;

                     // Meta files named document$<id> refer to an existing object or document
                     if (metadoc.getFile().getName().toLowerCase().startsWith("document$"))
                     {
                        checkOutId = metadoc.getFile().getName();
                        checkOutId = checkOutId.substring(checkOutId.indexOf("$") + 1);
                        checkOutId = checkOutId.substring(0, checkOutId.indexOf("."));
                        if (log.isInfoEnabled())
                        {
                           log.info("Found document with $ --> " + checkOutId);
                        }

                        if (checkOutId.toUpperCase().startsWith("D"))
                        {
                           String documentId = checkOutId.substring(1);
                           // The checkout reads only the id and takes no lock. The resulting
                           // object id replaces checkOutId.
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

                     ExpressionDictionary dic = new ExpressionDictionary();

                     dic.put("{$MetaFileName}", xmlFile.getName());
                     dic.put("{$MetaFileName.FullPath}", xmlFile.getPath());

                     String fullText = metadoc.getFullText();
                     dic.put("{$FullText}", fullText);

                     boolean ignoreHandle = false;

                     ArrayList<File[]> arrCheck = new ArrayList<File[]>();
                     arrCheck.add(metadoc.getDocFile());
                     arrCheck.add(metadoc.getSigFile());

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
                           // A missing document or signature file skips the entry, unless the
                           // entry refers to an existing object (checkOutId) or the meta file name
                           // starts with CSVONLY_. A CSVONLY_ entry without a checkout id is
                           // imported as metadata only.
                           if (checkFile == null || checkFile.isFile() == false)
                           {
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
                                 // The break ends only the loop over the current group. The other
                                 // group is still checked, and ignoreHandle stays true.
                                 break;
                              } else
                              {
                                 if (checkOutId == null)
                                 {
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
                        // Only the first document file is exposed as {$DocFileName}.
                        File docFile = metadoc.getDocFile()[0];
                        dic.put("{$DocFileName}", docFile.getName());
                        dic.put("{$DocFileName.FullPath}", docFile.getPath());
                     }

                     if (ignoreHandle == false)
                     {

                        // Metadata keys become dictionary variables wrapped in braces, for example
                        // "Invoice" becomes {Invoice}.
                        Set<?> keyNameSet = metadoc.metadata().keySet();
                        Iterator<?> itKey = keyNameSet.iterator();
                        while (itKey.hasNext())
                        {
                           String keyName = (String) itKey.next();
                           Object keyVal = metadoc.metadata().get(keyName);
                           dic.put("{" + keyName + "}", keyVal);
                        }

                        keyNameSet = metadoc.getCsvdata().keySet();
                        itKey = keyNameSet.iterator();
                        while (itKey.hasNext())
                        {
                           String keyName = (String) itKey.next();
                           String keyVal = (String) metadoc.getCsvdata().get(keyName);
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
                           Sord sord = wrapper.getIx().ix()
                                 .checkoutSord(checkOutId, SordC.mbLean, LockC.NO);

                           // Every public getter of the checked-out Sord becomes a variable.
                           // getName becomes {$CheckOutSord.Name}, and getClass also yields
                           // {$CheckOutSord.Class}. Null values and getters that throw are left
                           // out.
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
                        // When no rule matches, the entry is not imported and its files stay where
                        // they are.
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

                           if (sessions.containsKey(expressionParser) == false)
                           {
                              session = new XMLImportSession();
                              newSession = true;
                              sessions.put(expressionParser, session);
                           } else
                           {
                              session = sessions.get(expressionParser);
                           }

                           // One entry whose rule asks for it is enough to write the termination
                           // file for the whole meta file.
                           if (importRule.isWriteTerminationFile())
                           {
                              writeTermFile = true;
                           }
                           // Initialize the import data for this entry
                           ctx = new XMLImportContext();
                           xmlFile.setContext(ctx);
                           ctx.ExpressionParser = expressionParser;
                           // ctx.Dic is a copy taken here. The business object values added to dic
                           // below do not appear in ctx.Dic.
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

                           if (importRule.getBusinessObjectMappingID() != null)
                           {
                              // Each non-empty import mapping is stored as {<object
                              // name>.<property name>}. The value is the expression result, or the
                              // literal text when the mapping is not an expression.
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
                           // Both variables must be set before sessionStart and
                           // processSingleEntry, so that the event script can use them.
                           ctx.ExpressionParser.setScriptVariable("ctx", ctx);
                           ctx.ExpressionParser.setScriptVariable("session", session);

                           if (ctx.ExpressionParser.getScript() != null)
                           {
                              /*
                               * Is this a new session ? Then start this session now
                               */
                              if (newSession)
                              {
                                 // sessionStart runs only for the first entry that creates the
                                 // session, and only when the parser has a script.
                                 callEventMethod(ctx, "sessionStart");
                              }
                           } else
                           {
                              if (logger.isInfoEnabled())
                              {
                                 logger.info("IXExpression parser does not have an event script ...");
                              }
                           }

                           // processSingleEntry may set SimulationMode, SkipDocument,
                           // DocumentGuid, IsObjectLocked and Sord. The steps below depend on
                           // those values.
                           processSingleEntry(ctx);

                           // In simulation, or for a skipped document, no files are deleted or
                           // archived and no links or GUIDs are recorded.
                           if (ctx.SimulationMode == false)
                           {
                              if (ctx.SkipDocument == false)
                              {
                                 if (ctx.DocumentGuid != null && ctx.DocumentGuid.length() > 0)
                                 {
                                    // Each imported GUID is appended to the link list of every
                                    // earlier entry of this meta file whose rule creates links.
                                    // The entry itself is skipped. For entries A (creates links),
                                    // B and C, A ends up linked to B and C.
                                    Set<String> ks = hmLinkMap.keySet();
                                    Iterator<String> it = ks.iterator();
                                    while (it.hasNext())
                                    {
                                       String compDocId = (String) it.next();
                                       if (compDocId.compareToIgnoreCase(ctx.DocumentGuid) == 0)
                                       {
                                          continue;
                                       }

                                       ArrayList<String> alLinks = (ArrayList<String>) hmLinkMap.get(compDocId);
                                       if (alLinks.contains(ctx.DocumentGuid) == false)
                                       {
                                          alLinks.add(ctx.DocumentGuid);
                                       }
                                    }

                                    if (importRule.isCreateLinks())
                                    {
                                       // An entry is registered as a link source only after the
                                       // earlier lists are updated. It therefore links only to
                                       // entries that follow it.
                                       if (hmLinkMap.containsKey(ctx.DocumentGuid) == false)
                                       {
                                          hmLinkMap.put(ctx.DocumentGuid, new ArrayList<String>());
                                       }
                                    }

                                    alDocumentIds.add(ctx.DocumentGuid);
                                 }

                                 if (logger.isInfoEnabled())
                                 {
                                    logger.info(operation + " meta document ("
                                          + metadoc.getFile().getName() + ") / files");
                                 }

                                 boolean deletionErrors = false;

                                 if (keepDocFiles == false)
                                 {
                                    // File groups and single files may be null. Files that no
                                    // longer exist are skipped.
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
                                                      // REPLACE_EXISTING overwrites an archived file of
                                                      // the same name, after the warning above.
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

                                 if (deletionErrors)
                                 {
                                    // Throwing here marks the whole meta file as failed. It runs
                                    // the error action and skips any entries that follow.
                                    throw new Exception("Error while "
                                          + operation.toLowerCase()
                                          + " meta/document files for meta doc "
                                          + metadoc.getFile().getName() + ".");
                                 }
                              }
                           }

                           // The context is closed only on this normal path. On an exception it
                           // stays open.
                           if (importRule != null)
                           {
                              ctx.close();
                           }
                        }
                     }
                  } else
                  {
                     this.processDirectMetaDocument(metadoc, wrapper);
                  }
               }

               if (writeTermFile)
               {
                  // The termination file <meta file>.term lists the imported GUIDs, one per line
                  // and ending in CRLF.
                  File termFileName = new File(xmlFile.toString() + ".term");
                  FileWriter writer = new FileWriter(termFileName);
                  for (String docId : alDocumentIds)
                  {
                     writer.write(docId + "\r\n");
                  }
                  writer.close();
               }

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
                     // ctx is the context of the last processed entry. Link entries exist only if
                     // at least one entry reached that stage. A failed link is logged and does not
                     // fail the file.
                     if (ctx.SimulationMode == false)
                     {
                        wrapper.addLink(documentId, targetIds);
                     }
                  } catch (Exception ex) {
                     logger.error("Error setting up links for document " + documentId + ": ", ex);
                  }
               }

               // Counted once per meta file, not per entry.
               importDir.incImportCount();
            } catch (Exception ex) {

               XMLImportActionException importEx = null;
               boolean isTemporary = false;

               if (ex instanceof XMLImportActionException)
               {
                  importEx = (XMLImportActionException) ex;
                  isTemporary = importEx.isTemporary();
               }

               // A temporary error is logged as a warning. It skips the error action, so the file
               // is retried in a later run, but it is still counted as an error.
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

               // The error action is skipped in simulation and for temporary errors. It still runs
               // when the failure came before any context existed.
               if (ctx == null || ctx.SimulationMode == false)
               {
                  if (isTemporary == false)
                  {
                     xmlFile.executeErrorAction();
                  }
               }
               withErrors = true;
               xmlFile.setException(ex);
               importDir.incErrorCount();
            } catch (Error err) {

               if (logger.isErrorEnabled())
               {
                  logger.error("XMLImportAction::execute() SEVERE error occured");
                  logger.error("Stack trace: ", err);
               }

               // In simulation mode an Error is rethrown and ends the run. Otherwise it is handled
               // like an exception.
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
               // The simulation graph is saved next to the meta file as <meta file>.simfile, even
               // when the file failed.
               if (ctx != null && ctx.SimulationGraph != null
                     && xmlFile.getFile() != null)
               {
                  File simFile = new File(xmlFile.getFile().getPath() + ".simfile");
                  ctx.SimulationGraph.saveTo(simFile);
               }
            }
         }
      } catch (Exception ex) {
         if (logger.isErrorEnabled())
         {
            logger.error("XMLImportAction::execute() handle array error occured", ex);
         }
      }

      return ret;
      } catch (Throwable thrown) {
         // Any throwable, checked ones included, leaves through rethrow$.
         throw rethrow$(thrown);
      }
   }
}
