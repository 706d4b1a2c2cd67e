/*
 * Loads the server settings from an XML file into one object and packs the configuration files
 * beside it into a ZIP archive. fromXmlFile parses the file into a DOM, walks the root's child
 * elements and passes nested elements to private parse helpers, each of which builds one settings
 * object: repositories, import directories with their actions, filters and triggers, data sources,
 * backup targets, scheduled tasks, and the HTTP, SFTP and LPR ports; the monitoring section goes
 * to XMLSerializer. When a helper meets a plaintext password, it replaces the DOM text with the
 * encrypted form and raises the static saveConfig flag, which makes fromXmlFile write the whole
 * DOM back over the file after parsing. The static reference singleton is set by every constructor
 * call, while currentConfig is set only after a file's parse loop has finished. The ZIP methods
 * and the config file list work on the directory of the loaded file, so they need an instance that
 * came from fromXmlFile.
 */
package eu.fenvatia.ftp4elo;

import de.elo.security.Utils;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirCollection;
import eu.fenvatia.ftp4elo.activeimport.ImportDirMonitoringSettings;
import eu.fenvatia.ftp4elo.activeimport.ImportFilter;
import eu.fenvatia.ftp4elo.backup.BackupTarget;
import eu.fenvatia.ftp4elo.backup.BackupTargetCollection;
import eu.fenvatia.ftp4elo.backup.BackupTargetMapping;
import eu.fenvatia.ftp4elo.http.HttpServerEngine;
import eu.fenvatia.ftp4elo.http.HttpServerSettings;
import eu.fenvatia.ftp4elo.lpr.LPRPortMode;
import eu.fenvatia.ftp4elo.lpr.LPRPortSettings;
import eu.fenvatia.ftp4elo.lpr.LPRPortSettingsCollection;
import eu.fenvatia.ftp4elo.sftp.SftpServerSettings;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.ftp4elo.tasks.RepeatUnit;
import eu.fenvatia.ftp4elo.tasks.RunInterval;
import eu.fenvatia.ftp4elo.tasks.TaskItem;
import eu.fenvatia.ftp4elo.tasks.TaskItemCollection;
import eu.fenvatia.ftp4elo.tasks.TaskItemTrigger;
import eu.fenvatia.ftp4elo.utils.StringUtils;
import eu.fenvatia.monitoring.impl.mail.MailAlert;
import eu.fenvatia.monitoring.impl.web.ServletContainerSource;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.serialization.xml.XMLSerializer;
import eu.fenvatia.serialization.xml.XMLTypeMappingList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @brief Das ELOFtpConfig class stellt die Konfigurationsdaten des FTP4ELO Servers bereit.
 * Diese Informationen werden aus einer XML-Konfigurationsdatei geladen.
 *
 */
public class ELOFtpConfig {
    /**
     * Set by fromXmlFile to the instance it has just parsed, before any write-back happens, and
     * read by getCurrentConfig. It stays null until a parse loop has finished, and instances made
     * with the constructor alone never change it.
     */
    protected static ELOFtpConfig currentConfig = null;

    /**
     * Shared by all parsing in the process. parseHttpServerElement and parseRepElement raise it
     * when they replace a plaintext password in the DOM with its encrypted form. fromXmlFile reads
     * and clears it after its parse loop.
     */
    protected static boolean saveConfig = false;

    /**
     * Filled from the children of a top-level backuptargets element, one BackupTarget per child
     * element, in document order.
     */
    protected BackupTargetCollection backupTargets = new BackupTargetCollection();

    /**
     * One entry per child element of datasources. getDataSourceConfigs returns this same list.
     */
    protected ArrayList<DataSourceConfig> dataSources = new ArrayList<DataSourceConfig>();

    /**
     * The file this instance was loaded from; null for an instance that only went through the
     * constructor. getConfDir, getConfigFileList and the ZIP methods all go through its parent
     * directory.
     */
    protected File xmlFile = null;

    /**
     * Filled with Boolean.parseBoolean, so only the text true, in any letter case, keeps FTP on
     * once an ftpenabled element is present; 1 or an empty element turn it off.
     */
    protected boolean ftpEnabled = true;

    /**
     * Default 21 stays when the file has no port element. A port element with empty or non-numeric
     * text makes Integer.parseInt throw, and the whole load fails.
     */
    protected int port = 21;

    /**
     * Copied verbatim from passiveaddress, whitespace inside the element included; the empty
     * string, not null, when the element is absent.
     */
    protected String address = "";

    /**
     * Copied verbatim from passiveaddressexternal; the empty string when the element is absent.
     */
    protected String addressExternal = "";

    /**
     * Null when the file has no keystorefile element, unlike the address fields, which default to
     * the empty string.
     */
    protected String keystoreFile = null;

    /**
     * Stored exactly as read; unlike the repository and HTTP server passwords, it is never
     * encrypted back into the file.
     */
    protected String keystorePassword = null;

    /**
     * One ImportDir per child element of the top-level import element, in document order.
     */
    protected ImportDirCollection importDirs = new ImportDirCollection();

    /**
     * Kept as the raw text of passiveports; nothing in this class splits or checks it.
     */
    protected String passivePorts = "";

    /**
     * Filled with Boolean.parseBoolean, so only true in any letter case requires SSL.
     */
    protected boolean requireSSL = false;

    /**
     * Defaults to / when the file has no homedir element.
     */
    protected String homeDir = "/";

    /**
     * One entry per child element of repositories; a repeated repositories element appends to the
     * same collection.
     */
    protected ELOFtpIXConfigCollection repositories = new ELOFtpIXConfigCollection();

    /**
     * Set by the constructor from the environment and replaced by a tempdir element if the file
     * has one.
     */
    protected File tempDir = null;

    /**
     * Defaults to @ and is replaced verbatim, whitespace included, by a userpartdelimiter element.
     */
    protected String userPartDelimiter = "@";

    /**
     * Each top-level lpr element adds one port; the load never replaces the collection itself.
     */
    protected LPRPortSettingsCollection lprPorts = new LPRPortSettingsCollection();

    /**
     * Holds a default HttpServerSettings when the file has no httpserver element. Each httpserver
     * element replaces it with a freshly built object, so the last such element wins.
     */
    protected HttpServerSettings httpServerSettings = new HttpServerSettings();

    /**
     * Null unless the file has a monitoringconfig element.
     */
    protected Configuration monitoringConfig = null;

    /**
     * Filled from the children of the scheduledtask element, one TaskItem per child element.
     */
    protected TaskItemCollection scheduledTasks = new TaskItemCollection();

    protected ELOFtpSSHConfig sshConfig = null;

    /**
     * Null unless the file has an sftpserver element, so callers of getSftpServerSettings must
     * expect null.
     */
    protected SftpServerSettings sftpServerSettings = null;

    /**
     * Overwritten by every constructor call, including the one at the start of fromXmlFile. It can
     * therefore point to an instance whose parsing later threw, while currentConfig still names
     * the previous successful load.
     */
    protected static ELOFtpConfig singleton = null;

    /**
     * @brief Singleton Instanz der Serverkonfiguration
     * @return <ELOFtpConfig>
     */
    public static ELOFtpConfig getSingleton() {
        // Returns the most recently constructed instance. This need not be the one
        // getCurrentConfig returns: building another instance by hand moves this reference but not
        // currentConfig.
        return ELOFtpConfig.singleton;
    }

    /**
     * @brief Die fromFile Methode liest die Konfiguration aus einer Konfigurationsdatei.
     * @param xmlFile Konfigurationsdatei
     * @return Instanz der gelesenen Konfiguration oder null, wenn die Datei keine XML-Datei ist
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public static ELOFtpConfig fromFile(File xmlFile)
            throws FileNotFoundException,
            SAXException,
            ParserConfigurationException,
            IOException,
            Exception {

        // Lower-casing makes the suffix check case-insensitive: Server.XML becomes server.xml and
        // is accepted, while server.json falls through to the null return.
        String name = xmlFile.getName().toLowerCase();

        if (name.endsWith(".xml")) {
            return ELOFtpConfig.fromXmlFile(xmlFile);
        }


        // Any name without the .xml suffix gives null rather than an exception, so callers have to
        // check the result before using it.
        return null;
    }

    /**
     * @brief Die fromXmlFile Methode liest die Konfiguration aus einer XML-Konfigurationsdatei.
     * Unverschlüsselte Passwörter werden verschlüsselt in die Datei zurückgeschrieben.
     * @param xmlFile Konfigurationsdatei
     * @return Instanz der gelesenen Konfiguration
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public static ELOFtpConfig fromXmlFile(File xmlFile)
            throws FileNotFoundException,
            SAXException,
            ParserConfigurationException,
            IOException,
            Exception {

        // The constructor already sets singleton to this new instance and fills tempDir. The
        // fields are then overwritten only for the elements the file contains.
        ELOFtpConfig ftpConfig = new ELOFtpConfig();
        Document xml = null;
        boolean hasChanged = false;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Externe Entitäten und DTDs nicht laden
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // setFeature throws ParserConfigurationException when the factory does not recognise a
        // feature name, so on such a parser the load fails outright instead of going on without
        // the setting.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // With this feature off, a DOCTYPE that names an external DTD does not cause the DTD to be
        // read.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        // Parses the whole file into memory. The DOM kept in xml is the one later written back, so
        // changes the helpers make to its elements end up in the file.
        xml = db.parse(xmlFile);

        // The document element is taken as the root element, so a DOCTYPE, comment or processing
        // instruction in front of it is skipped.
        Element rootElement = xml.getDocumentElement();

        // getChildNodes also returns the whitespace text nodes between elements, and any comments;
        // the instanceof Element test below skips them.
        NodeList nlConfigElements = rootElement.getChildNodes();

        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                // getTextContent joins all descendant text. For containers such as repositories
                // the value goes unused, and for leaf elements it keeps surrounding whitespace:
                // written as <port> 21 </port>, the port reaches Integer.parseInt with blanks and
                // makes it throw.
                String value = ce.getTextContent();
                // Top-level names are compared case-sensitively, so Port or PORT is silently
                // ignored; only monitoringconfig below is matched ignoring case. Unknown names are
                // skipped, and a repeated scalar element overwrites the earlier value.
                if (name.compareTo("port") == 0) {
                    ftpConfig.port = Integer.parseInt(value);
                } else if (name.compareTo("ftpenabled") == 0) {
                    // Boolean.parseBoolean returns true only for true in any letter case; 1, yes
                    // or an empty element give false.
                    ftpConfig.ftpEnabled = Boolean.parseBoolean(value);
                } else if (name.compareTo("httpserver") == 0) {
                    // parseHttpServerElement always builds a fresh object, so a second httpserver
                    // element discards every setting of the first.
                    ftpConfig.setHttpServerSettings(parseHttpServerElement(ce));
                } else if (name.compareTo("sftpserver") == 0) {
                    // As with httpserver, a later sftpserver element replaces the settings from an
                    // earlier one.
                    ftpConfig.setSftpServerSettings(parseSftpServerElement(ce));
                } else if (name.compareTo("passiveaddress") == 0) {
                    ftpConfig.address = value;
                } else if (name.compareTo("passiveaddressexternal") == 0) {
                    ftpConfig.addressExternal = value;
                } else if (name.compareTo("passiveports") == 0) {
                    ftpConfig.passivePorts = value;
                } else if (name.compareTo("keystorefile") == 0) {
                    ftpConfig.keystoreFile = value;
                } else if (name.compareTo("keystorepassword") == 0) {
                    ftpConfig.keystorePassword = value;
                } else if (name.compareTo("requiressl") == 0) {
                    // Same parsing as ftpenabled: anything but true in some letter case turns the
                    // SSL requirement off.
                    ftpConfig.requireSSL = Boolean.parseBoolean(value);
                } else if (name.compareTo("homedir") == 0) {
                    ftpConfig.homeDir = value;
                } else if (name.compareTo("repositories") == 0) {
                    // Each child element of repositories becomes one repository whatever its tag
                    // name. The name only matters for the sap prefix check inside parseRepElement.
                    NodeList nlRepElements = ce.getChildNodes();
                    for (int j = 0; j < nlRepElements.getLength(); j++) {
                        if (nlRepElements.item(j) instanceof Element) {
                            Element re = (Element) nlRepElements.item(j);
                            ELOFtpIXConfig repConfig = parseRepElement(re);
                            ftpConfig.repositories.add(repConfig);
                        }
                    }
                } else if (name.compareTo("import") == 0) {
                    // Each child element of import is parsed as an import directory, regardless of
                    // its tag name.
                    NodeList nlRepElements = ce.getChildNodes();
                    for (int j = 0; j < nlRepElements.getLength(); j++) {
                        if (nlRepElements.item(j) instanceof Element) {
                            Element re = (Element) nlRepElements.item(j);
                            ImportDir dirConfig = parseImportDirElement(re);
                            ftpConfig.importDirs.add(dirConfig);
                        }
                    }
                } else if (name.compareTo("datasources") == 0) {
                    // Each child element of datasources becomes one DataSourceConfig, in document
                    // order.
                    NodeList nlDataSources = ce.getChildNodes();
                    for (int j = 0; j < nlDataSources.getLength(); j++) {
                        if (nlDataSources.item(j) instanceof Element) {
                            Element re = (Element) nlDataSources.item(j);
                            DataSourceConfig dsConfig = parseDataSourceElement(re);
                            ftpConfig.dataSources.add(dsConfig);
                        }
                    }
                } else if (name.compareTo("backuptargets") == 0) {
                    // Children here are full backup target definitions; inside a task, a
                    // backuptargets element holds mappings instead.
                    NodeList nlBackupTargets = ce.getChildNodes();
                    for (int j = 0; j < nlBackupTargets.getLength(); j++) {
                        if (nlBackupTargets.item(j) instanceof Element) {
                            Element re = (Element) nlBackupTargets.item(j);
                            BackupTarget backupTarget = parseBackupTarget(re);
                            ftpConfig.backupTargets.add(backupTarget);
                        }
                    }
                } else if (name.compareTo("scheduledtask") == 0) {
                    // The scheduledtask element is a container, and each of its child elements is
                    // one task.
                    NodeList nlTaskItems = ce.getChildNodes();
                    for (int j = 0; j < nlTaskItems.getLength(); j++) {
                        if (nlTaskItems.item(j) instanceof Element) {
                            Element re = (Element) nlTaskItems.item(j);
                            TaskItem taskItem = parseTaskItem(re);
                            ftpConfig.scheduledTasks.add(taskItem);
                        }
                    }
                } else if (name.compareTo("tempdir") == 0) {
                    // new File neither checks nor creates the directory; an empty element gives a
                    // File with an empty path.
                    ftpConfig.setTempDir(new File(value));
                } else if (name.compareTo("userpartdelimiter") == 0) {
                    // Stored verbatim, so whitespace around the text becomes part of the
                    // delimiter.
                    ftpConfig
                            .setUserPartDelimiter(value);
                } else if (name.compareTo("lpr") == 0) {
                    // Unlike httpserver, each lpr element adds a further port to the collection
                    // instead of replacing earlier ones.
                    ftpConfig.getLprPorts().add(parseLPRPortElement(ce));
                } else if (name.compareToIgnoreCase("monitoringconfig") == 0) {
                    Class<Configuration> clazz = null;
                    clazz = Configuration.class;

                    XMLTypeMappingList tml = new XMLTypeMappingList();

                    LoggerFactory.getLogger("test");
                    new MailAlert();

                    // Registers the two classes under their simple names in the mapping list that
                    // is passed to XMLSerializer.deserialize together with the element.
                    tml.addMapping("MailAlert", MailAlert.class);
                    tml.addMapping("ServletContainerSource", ServletContainerSource.class);

                    // The whole monitoringconfig element, not its text, goes to the deserializer
                    // with Configuration as the target type. An exception there propagates out of
                    // fromXmlFile before currentConfig is set.
                    ftpConfig.setMonitoringConfig((Configuration) XMLSerializer.deserialize(ce, clazz, tml));

                }
            }
        }

        // Referenz auf die aktuelle Konfigurationsdatei setzen
        ftpConfig.xmlFile = xmlFile;

        // Statische Referenz auf aktuelles ELOFtpConfig Objekt setzen
        ELOFtpConfig.currentConfig = ftpConfig;

        // True only when a helper above encrypted at least one plaintext password. The flag is
        // cleared first, so it is reset even if the write that follows throws.
        if (saveConfig) {
            saveConfig = false;
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A Transformer built without a stylesheet copies the DOM as it is, including the
            // password texts the helpers replaced.
            Transformer transformer = transformerFactory.newTransformer();

            // The document is serialised fully into memory before the file is opened, so a
            // transform error leaves the file on disk untouched.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DOMSource source = new DOMSource(xml);
            StreamResult sresult = new StreamResult(bos);

            transformer.transform(source, sresult);

            // Opening the stream truncates the file, which holds only part of the new content
            // until the write below has finished.
            FileOutputStream fos = new FileOutputStream(xmlFile);

            byte[] xmlData = bos.toByteArray();
            fos.write(xmlData, 0, xmlData.length);
            fos.flush();
            fos.close();
            bos.close();
        }

        // The returned instance is the same object that currentConfig now refers to.
        return ftpConfig;
    }

    /**
     * @brief Liefert die aktuelle Konfiguration zurück
     * @return Aktuelle Konfiguration
     */
    public static ELOFtpConfig getCurrentConfig() {
        // Null until a fromXmlFile call has finished its parse loop.
        return ELOFtpConfig.currentConfig;
    }

    /**
     * Builds one ImportAction from an action element, recursing for each level of subactions.
     * classname, subactions and filters are matched case-sensitively and enabled ignoring case;
     * every other child tag is stored as a parameter with its text as the value. For example,
     * <ClassName>X</ClassName> does not set the class name; it is stored as parameter ClassName
     * with value X.
     */
    private static ImportAction parseActionElement(Element actionElement)
            throws ParserConfigurationException {
        NodeList nlConfigElements = actionElement.getChildNodes();
        ImportAction ret = new ImportAction();

        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("classname") == 0) {
                    ret.setClassName(value);
                } else if (name.compareToIgnoreCase("enabled") == 0) {
                    // Only false or 0, in any letter case, disable the action. Any other text, an
                    // empty one included, leaves ImportAction's own default in place.
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    }
                } else if (name.compareTo("subactions") == 0) {
                    NodeList nlActionElements = ce.getChildNodes();
                    for (int j = 0; j < nlActionElements.getLength(); j++) {
                        if (nlActionElements.item(j) instanceof Element) {
                            Element re = (Element) nlActionElements.item(j);
                            // Sub-actions go through this same method, so they can carry filters,
                            // parameters and further sub-actions to any depth.
                            ImportAction action = parseActionElement(re);
                            ret.getSubActions().add(action);
                        }
                    }
                } else if (name.compareTo("filters") == 0) {
                    NodeList nlActionElements = ce.getChildNodes();
                    for (int j = 0; j < nlActionElements.getLength(); j++) {
                        if (nlActionElements.item(j) instanceof Element) {
                            Element re = (Element) nlActionElements.item(j);
                            // Each child of filters is read by parseImportFilterElement and
                            // appended in document order.
                            ImportFilter filter = parseImportFilterElement(re);
                            ret.filters().add(filter);
                        }
                    }
                } else {
                    ret.parameters().put(name, value);
                }
            }
        }

        // Done after all children are read; the action keeps a reference to its source element,
        // which belongs to the document that fromXmlFile parsed and may write back.
        ret.setActionElement(actionElement);

        return ret;
    }

    /**
     * Unlike the top level, every tag here is matched ignoring case, and unknown tags are skipped.
     * The result starts as a fresh HttpServerSettings, so any field without a tag keeps that
     * class's default.
     */
    private static HttpServerSettings parseHttpServerElement(Element httpElement)
            throws Exception {
        HttpServerSettings ret = null;
        NodeList nlConfigElements = httpElement.getChildNodes();
        ret = new HttpServerSettings();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {
            if (nlConfigElements.item(i) instanceof Element) {
                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();

                if (name.equalsIgnoreCase("port")) {
                    // Empty port text is skipped and the default stays; non-numeric text makes
                    // parseInt throw and aborts the load.
                    if (value != null && value.length() > 0) {
                        ret.setPort(Integer.parseInt(value));
                    }
                } else if (name.equalsIgnoreCase("proxyport")) {
                    if (value != null && value.length() > 0) {
                        // Same rule as port: empty text keeps the default proxy port.
                        ret.setProxyPort(Integer.parseInt(value));
                    }
                } else if (name.equalsIgnoreCase("sslport")) {
                    if (value != null && value.length() > 0) {
                        // Same rule as port: empty text keeps the default SSL port.
                        ret.setSslPort(Integer.parseInt(value));
                    }
                } else if (name.equalsIgnoreCase("password")) {
                    // An already encrypted value is decrypted for use in memory. Plaintext stays
                    // as it is in memory, while the DOM text is replaced by its encrypted form and
                    // saveConfig is raised, so fromXmlFile writes the encrypted form back. On the
                    // next load the value is recognised as encrypted and nothing is rewritten.
                    if (Utils.isEncrypted1(value)) {
                        value = Utils.decryptPassword1(value);
                    }
                    else {
                        saveConfig = true;
                        ce.setTextContent(Utils.encryptPassword1(value));
                    }
                    // Either way the settings receive the plaintext password.
                    ret.setPassword(value);
                } else if (name.equalsIgnoreCase("username")) {
                    ret.setUserName(value);
                } else if (name.equalsIgnoreCase("serverroot")) {
                    ret.setServerRoot(value);
                } else if (name.equalsIgnoreCase("keystorefile")) {
                    ret.setKeyStoreFile(value);
                } else if (name.equalsIgnoreCase("keystorepassword")) {
                    // The keystore and truststore passwords are stored as read, without the
                    // encryption step applied to password above.
                    ret.setKeyStorePassword(value);
                } else if (name.equalsIgnoreCase("serverengine")) {
                    // Enum.valueOf needs the exact constant name, letter case included, and throws
                    // IllegalArgumentException for anything else, which aborts the whole load.
                    ret.setEngine(Enum.valueOf(HttpServerEngine.class, value));
                } else if (name.equalsIgnoreCase("truststorefile")) {
                    ret.setTrustStoreFile(value);
                } else if (name.equalsIgnoreCase("truststorepassword")) {
                    ret.setTrustStorePassword(value);
                } else if (name.equalsIgnoreCase("enabled")) {
                    // The one-argument parseBool is used for enabled, while the three connector
                    // flags below pass a second argument: false for the proxy and SSL connectors,
                    // true for the HTTP connector.
                    ret.setEnabled(StringUtils.parseBool(value));
                } else if (name.equalsIgnoreCase("proxyconnectorenabled")) {
                    ret.setProxyPortEnabled(StringUtils.parseBool(value, false));
                } else if (name.equalsIgnoreCase("sslconnectorenabled")) {
                    ret.setSslConnectorEnabled(StringUtils.parseBool(value, false));
                } else if (name.equalsIgnoreCase("httpconnectorenabled")) {
                    ret.setHttpConnectorEnabled(StringUtils.parseBool(value, true));
                }
            }
        }
        return ret;
    }

    /**
     * Tag names are matched case-sensitively here. The method returns a new object even for an
     * empty sftpserver element, and the top level then stores that object instead of null.
     */
    private static SftpServerSettings parseSftpServerElement(Element sftpElement)
            throws Exception {
        SftpServerSettings ret = null;
        NodeList nlConfigElements = sftpElement.getChildNodes();
        ret = new SftpServerSettings();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {
            if (nlConfigElements.item(i) instanceof Element) {
                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();

                if (name.compareTo("port") == 0) {
                    // Empty port text keeps the default; non-numeric text throws.
                    if (value != null && value.length() > 0) {
                        ret.setPort(Integer.parseInt(value));
                    }
                } else if (name.compareTo("enabled") == 0) {
                    // Enabled only for 1 or true in any letter case. Any other text, empty
                    // included, disables the SFTP server, the opposite of the parsers that disable
                    // only on false or 0.
                    if (value.compareToIgnoreCase("1") == 0
                            || value.compareToIgnoreCase("true") == 0) {
                        ret.setEnabled(true);
                    } else {
                        ret.setEnabled(false);
                    }
                } else if (name.compareTo("masterpassword") == 0) {
                    // The master password is stored as read, without the encrypt-and-write-back
                    // handling used for the HTTP and repository passwords.
                    ret.setMasterPassword(value);
                }
            }
        }
        return ret;
    }

    /**
     * Builds one port; fromXmlFile calls it once for each top-level lpr element. Tag names are
     * case-sensitive.
     */
    private static LPRPortSettings parseLPRPortElement(Element lprElement) {
        NodeList nlConfigElements = lprElement.getChildNodes();
        LPRPortSettings ret = new LPRPortSettings();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("port") == 0) {
                    if (value != null && value.length() > 0) {
                        ret.setPort(Integer.parseInt(value));
                    }
                } else if (name.compareTo("mode") == 0) {
                    // Only raw and lpr, in any letter case, are recognised. Other text leaves the
                    // port mode at LPRPortSettings' own default without an error.
                    if (value.compareToIgnoreCase("raw") == 0) {
                        ret.setPortMode(LPRPortMode.Raw);
                    } else if (value.compareToIgnoreCase("lpr") == 0) {
                        ret.setPortMode(LPRPortMode.LPR);
                    }
                } else if (name.compareTo("enabled") == 0) {
                    // As in the SFTP parser, only 1 or true enable the port, and anything else
                    // disables it.
                    if (value.compareToIgnoreCase("1") == 0
                            || value.compareToIgnoreCase("true") == 0) {
                        ret.setEnabled(true);
                    } else {
                        ret.setEnabled(false);
                    }
                } else if (name.compareTo("outputdir") == 0) {
                    // The output directory is neither checked nor created here.
                    ret.setOutputDir(new File(value));
                }
            }
        }

        return ret;
    }

    /**
     * Reads one entry of a task's backuptargets list. The target is named by backuptargetid as a
     * plain string, and nothing here checks that a BackupTarget with that id exists.
     */
    private static BackupTargetMapping parseBackupTargetMapping(
            Element btElement) {
        BackupTargetMapping ret = new BackupTargetMapping();
        NodeList nlConfigElements = btElement.getChildNodes();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("sourcedirs") == 0) {
                    // The sourcedirs text is passed on as a single, unsplit string.
                    ret.setSourceDirectories(value);
                } else if (name.compareTo("backuptargetid") == 0) {
                    ret.setBackupTargetId(value);
                } else if (name.compareTo("destinationdirectory") == 0) {
                    ret.setDestinationDirectory(value);
                }
            }
        }

        return ret;
    }

    /**
     * Builds one backup target from the top-level backuptargets list; tag names are case-sensitive
     * and unknown tags are skipped.
     */
    private static BackupTarget parseBackupTarget(Element btElement) {
        BackupTarget ret = new BackupTarget();
        NodeList nlConfigElements = btElement.getChildNodes();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("alias") == 0) {
                    ret.setAlias(value);
                } else if (name.compareTo("enabled") == 0) {
                    // Disabled only by false or 0 in any letter case; any other text, empty
                    // included, enables the target.
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    } else {
                        ret.setEnabled(true);
                    }
                } else if (name.compareTo("password") == 0) {
                    // The password and the private key passphrase are stored as read, without the
                    // encryption write-back used elsewhere.
                    ret.setPassword(value);
                } else if (name.compareTo("serverurl") == 0) {
                    ret.setServerURL(value);
                } else if (name.compareTo("username") == 0) {
                    ret.setUserName(value);
                } else if (name.compareTo("privatekeypassphrase") == 0) {
                    ret.setPrivateKeyPassphrase(value);
                } else if (name.compareTo("privatekey") == 0) {
                    // The key is Base64 text in the file and is stored as the decoded bytes;
                    // publickey below is handled the same way.
                    byte[] data = org.apache.commons.codec.binary.Base64
                            .decodeBase64(value);
                    ret.setPrivateKey(data);
                } else if (name.compareTo("publickey") == 0) {
                    byte[] data = org.apache.commons.codec.binary.Base64
                            .decodeBase64(value);
                    ret.setPublicKey(data);
                } else if (name.compareTo("id") == 0) {
                    ret.setId(value);
                }
            }
        }

        return ret;
    }

    /**
     * Every field is copied as a plain string. Tag names are case-sensitive, and the password is
     * kept exactly as written in the file.
     */
    private static DataSourceConfig parseDataSourceElement(Element dsElement) {
        NodeList nlConfigElements = dsElement.getChildNodes();
        DataSourceConfig ret = new DataSourceConfig();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("name") == 0) {
                    ret.setName(value);
                } else if (name.compareTo("username") == 0) {
                    ret.setUserName(value);
                } else if (name.compareTo("password") == 0) {
                    ret.setPassword(value);
                } else if (name.compareTo("drivername") == 0) {
                    ret.setDriverName(value);
                } else if (name.compareTo("database") == 0) {
                    ret.setDatabase(value);
                } else if (name.compareTo("jdbcurl") == 0) {
                    // The jdbcurl tag fills the URL; there is no url tag for data sources.
                    ret.setUrl(value);
                } else if (name.compareTo("language") == 0) {
                    ret.setLanguage(value);
                } else if (name.compareTo("initsqlscript") == 0) {
                    ret.setInitSqlScript(value);
                }
            }
        }

        return ret;
    }

    /**
     * A filter carries only a file name and flags, both as raw strings; other tags are ignored.
     */
    private static ImportFilter parseImportFilterElement(Element filterElement) {
        NodeList nlConfigElements = filterElement.getChildNodes();
        ImportFilter ret = new ImportFilter();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("filename") == 0) {
                    ret.setFileName(value);
                } else if (name.compareTo("flags") == 0) {
                    ret.setFlags(value);
                }
            }
        }

        return ret;
    }

    /**
     * Builds one import directory. Tag matching is mixed: enabled, enabletaskscheduler, libpath
     * and description ignore case, jobgroup uses equalsIgnoreCase, and all other tags are
     * case-sensitive.
     */
    private static ImportDir parseImportDirElement(Element importDirElement)
            throws ParserConfigurationException {
        NodeList nlConfigElements = importDirElement.getChildNodes();
        ImportDir ret = new ImportDir();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("path") == 0) {
                    ret.setPath(value);
                } else if (name.compareToIgnoreCase("enabled") == 0) {
                    // Only false or 0 turn the directory off; any other text leaves ImportDir's
                    // own default. enabletaskscheduler below differs, setting true for any other
                    // text.
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    }
                } else if (name.compareToIgnoreCase("enabletaskscheduler") == 0) {
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnableTaskScheduler(false);
                    } else {
                        ret.setEnableTaskScheduler(true);
                    }
                } else if (name.compareTo("alias") == 0) {
                    ret.setAlias(value);
                } else if (name.compareTo("interval") == 0) {
                    // An empty interval keeps the default; non-numeric text throws
                    // NumberFormatException.
                    if (value.length() > 0) {
                        ret.setInterval(Integer.parseInt(value));
                    }
                } else if (name.compareTo("extensions") == 0) {
                    ret.setExtensions(value);
                } else if (name.compareTo("actions") == 0) {
                    // Each child of actions goes through parseActionElement, and the list keeps
                    // document order.
                    NodeList nlActionElements = ce.getChildNodes();
                    for (int j = 0; j < nlActionElements.getLength(); j++) {
                        if (nlActionElements.item(j) instanceof Element) {
                            Element re = (Element) nlActionElements.item(j);
                            ImportAction action = parseActionElement(re);
                            ret.actions().add(action);
                        }
                    }
                } else if (name.compareTo("repositoryid") == 0) {
                    ret.setRepositoryId(value);
                } else if (name.compareTo("icon") == 0) {
                    ret.setIcon(value);
                } else if (name.compareTo("instancename") == 0) {
                    ret.setInstanceName(value);
                } else if (name.compareTo("monitoringsettings") == 0) {
                    // Monitoring settings are built from the whole element's children, not from
                    // its text.
                    ret.setMonitoringSettings(parseImportDirMonitoringSettingsElement(ce));
                } else if (name.compareToIgnoreCase("libpath") == 0) {
                    ret.setLibPath(value);
                } else if (name.compareToIgnoreCase("description") == 0) {
                    ret.setDescription(value);
                } else if (name.equalsIgnoreCase("jobgroup")) {
                    // An empty jobgroup is ignored, so the ImportDir keeps whatever job group it
                    // already had.
                    if (value != null && value.length() > 0) {
                        ret.setJobGroup(value);
                    }
                } else if (name.compareTo("saprepositoryid") == 0) {
                    ret.setSAPRepositoryId(value);
                } else if (name.compareTo("sftppassword") == 0) {
                    ret.setSftpPassword(value);
                } else if (name.compareTo("triggers") == 0) {
                    // Triggers of an import directory use the same parser as the triggers of
                    // scheduled tasks.
                    NodeList nlTriggerElements = ce.getChildNodes();
                    for (int j = 0; j < nlTriggerElements.getLength(); j++) {
                        if (nlTriggerElements.item(j) instanceof Element) {
                            Element te = (Element) nlTriggerElements.item(j);
                            ret.getTriggers().add(ELOFtpConfig.parseTaskTrigger(te));
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Reads the monitoring block of one import directory. enabled here sets true for anything
     * except false or 0, so an empty element turns monitoring on.
     */
    private static ImportDirMonitoringSettings parseImportDirMonitoringSettingsElement(Element monitoringElement) {
        NodeList nlConfigElements = monitoringElement.getChildNodes();
        ImportDirMonitoringSettings ret = new ImportDirMonitoringSettings();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {
            if (nlConfigElements.item(i) instanceof Element) {
                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareToIgnoreCase("enabled") == 0) {
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    } else {
                        ret.setEnabled(true);
                    }
                } else if (name.compareTo("interval") == 0) {
                    // An empty interval is skipped; other non-numeric text throws.
                    if (value.length() > 0) {
                        ret.setInterval(Integer.parseInt(value));
                    }
                } else if (name.compareTo("reminderinterval") == 0) {
                    // Same rule as interval: empty text keeps the default reminder interval.
                    if (value.length() > 0) {
                        ret.setReminderInterval(Integer.parseInt(value));
                    }
                } else if (name.compareTo("errorextensions") == 0) {
                    ret.setErrorExtensions(value);
                } else if (name.compareTo("workextensions") == 0) {
                    ret.setWorkExtensions(value);
                }
            }
        }

        return ret;
    }


    /**
     * Builds one repository; the element's own tag name is inspected as well as its children.
     */
    private static ELOFtpIXConfig parseRepElement(Element repElement)
            throws Exception {
        NodeList nlConfigElements = repElement.getChildNodes();
        ELOFtpIXConfig ret = new ELOFtpIXConfig();

        String nodeName = repElement.getNodeName();

        // SAP Knoten ?
        if (nodeName.startsWith("sap")) {
            // The prefix check is case-sensitive, so SAPserver does not match. A type child read
            // later in the loop overrides this value, so an element named sapserver with
            // <type>X</type> ends up with type X.
            ret.setType("SAP");
        }

        for (int i = 0; i < nlConfigElements.getLength(); i++) {
            if (nlConfigElements.item(i) instanceof Element) {
                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                // url and indexconnectorurl fill the same setting; if both appear, the later one
                // in the document wins.
                if (name.compareTo("url") == 0
                        || name.compareTo("indexconnectorurl") == 0) {
                    ret.setRepositoryUrl(value);
                } else if (name.compareTo("username") == 0) {
                    ret.setUserName(value);
                } else if (name.compareTo("password") == 0) {
                    // Same handling as the HTTP server password: an encrypted value is decrypted,
                    // while plaintext is encrypted in the DOM and saveConfig is raised.
                    if (Utils.isEncrypted1(value)) {
                        value = Utils.decryptPassword1(value);
                    }
                    else {
                        saveConfig = true;
                        ce.setTextContent(Utils.encryptPassword1(value));
                    }
                    ret.setPassword(value);
                } else if (name.compareToIgnoreCase("rootfolderid") == 0) {
                    ret.setRootFolderID(value);
                } else if (name.compareToIgnoreCase("logongroups") == 0) {
                    ret.setLogonGroups(value);
                } else if (name.compareToIgnoreCase("foldermaskid") == 0) {
                    // An empty foldermaskid is skipped rather than stored as an empty ID.
                    if (value.length() > 0) {
                        ret.setStructureMaskID(value);
                    }
                } else if (name.compareToIgnoreCase("aliasname") == 0) {
                    ret.setAliasName(value);
                } else if (name.compareToIgnoreCase("enabled") == 0) {
                    // Only false or 0 disable the repository; any other text, empty included,
                    // enables it.
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    } else {
                        ret.setEnabled(true);
                    }
                } else if (name.compareToIgnoreCase("language") == 0) {
                    ret.setLanguage(value);
                } else if (name.compareToIgnoreCase("country") == 0) {
                    ret.setCountry(value);
                } else if (name.compareToIgnoreCase("type") == 0) {
                    ret.setType(value);
                } else if (name.compareToIgnoreCase("httpusername") == 0) {
                    ret.setHttpUserName(value);
                } else if (name.compareToIgnoreCase("httppassword") == 0) {
                    // The repository's HTTP password gets the same treatment, so a repository
                    // triggers the write-back through either of its two passwords.
                    if (Utils.isEncrypted1(value)) {
                        value = Utils.decryptPassword1(value);
                    }
                    else {
                        saveConfig = true;
                        ce.setTextContent(Utils.encryptPassword1(value));
                    }
                    ret.setHttpPassword(value);
                }
            }
        }

        return ret;
    }

    /**
     * Builds one scheduled task. Tag names are case-sensitive and unknown tags are skipped.
     */
    private static TaskItem parseTaskItem(Element taskElement) {
        TaskItem ret = new TaskItem();
        NodeList nlConfigElements = taskElement.getChildNodes();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {

            if (nlConfigElements.item(i) instanceof Element) {

                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();
                if (name.compareTo("name") == 0) {
                    ret.setName(value);
                } else if (name.compareTo("enabled") == 0) {
                    // Only false or 0 disable the task; any other text enables it.
                    if (value.compareToIgnoreCase("false") == 0
                            || value.compareToIgnoreCase("0") == 0) {
                        ret.setEnabled(false);
                    } else {
                        ret.setEnabled(true);
                    }
                } else if (name.compareTo("description") == 0) {
                    ret.setDescription(value);
                } else if (name.compareTo("arguments") == 0) {
                    ret.setArguments(value);
                } else if (name.compareTo("exefilename") == 0) {
                    ret.setExeFileName(value);
                } else if (name.compareTo("logfilename") == 0) {
                    ret.setLogFileName(value);
                } else if (name.compareTo("workingdir") == 0) {
                    ret.setWorkingDir(value);
                } else if (name.compareTo("triggers") == 0) {
                    NodeList nlTriggerElements = ce.getChildNodes();
                    for (int j = 0; j < nlTriggerElements.getLength(); j++) {
                        if (nlTriggerElements.item(j) instanceof Element) {
                            Element te = (Element) nlTriggerElements.item(j);
                            ret.getTriggers().add(ELOFtpConfig.parseTaskTrigger(te));
                        }
                    }
                } else if (name.compareTo("backuptargets") == 0) {
                    // Children here are BackupTargetMapping entries that refer to targets, not the
                    // full definitions read from the top-level element of the same name.
                    NodeList nlTargetsElements = ce.getChildNodes();
                    for (int j = 0; j < nlTargetsElements.getLength(); j++) {
                        if (nlTargetsElements.item(j) instanceof Element) {
                            Element te = (Element) nlTargetsElements.item(j);
                            ret.getBackupTargets().add(ELOFtpConfig.parseBackupTargetMapping(te));
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Turns null or empty text into null instead of throwing, so trigger fields can stay unset.
     * Any other text still goes to Integer.parseInt, so a value such as 10:00 throws
     * NumberFormatException.
     */
    private static Integer parseInt(String value) {
        Integer ret = null;
        if (value == null || value.length() == 0) {

        } else {
            ret = Integer.parseInt(value);
        }
        return ret;
    }

    /**
     * Builds one trigger; used for both scheduled tasks and import directories.
     */
    private static TaskItemTrigger parseTaskTrigger(Element triggerElement) {
        TaskItemTrigger ret = new TaskItemTrigger();
        NodeList nlConfigElements = triggerElement.getChildNodes();
        for (int i = 0; i < nlConfigElements.getLength(); i++) {
            if (nlConfigElements.item(i) instanceof Element) {
                Element ce = (Element) nlConfigElements.item(i);
                String name = ce.getNodeName();
                String value = ce.getTextContent();

                if (name.compareTo("repeatinterval") == 0) {
                    // repeatinterval, starttime and endtime become null when their elements are
                    // empty.
                    ret.setRepeatInterval(parseInt(value));
                } else if (name.compareTo("starttime") == 0) {
                    ret.setStartTime(parseInt(value));
                } else if (name.compareTo("endtime") == 0) {
                    ret.setEndTime(parseInt(value));
                } else if (name.compareTo("repeatunit") == 0) {
                    // RepeatUnit.valueOf needs the exact constant name, and throws
                    // IllegalArgumentException for anything else, an empty element included.
                    ret.setRepeatUnit(RepeatUnit.valueOf(value));
                } else if (name.compareTo("runinterval") == 0) {
                    // Splitting on a single blank works for names separated by one space. Two
                    // blanks in a row, or a leading blank, yield an empty part that valueOf
                    // rejects, and an empty element also yields one empty part. Trailing blanks
                    // are dropped by split.
                    String[] parts = value.split(" ");
                    // Collected in an EnumSet, so a name listed twice counts once.
                    EnumSet<RunInterval> es = EnumSet.noneOf(RunInterval.class);
                    for (String part : parts) {
                        es.add(RunInterval.valueOf(part));
                    }
                    ret.setRunInterval(es);
                }
            }
        }
        return ret;
    }

    /**
     * @return <BackupTargetCollection>
     */
    public BackupTargetCollection getBackupTargets() {
        // Returns the live collection, so changes made by callers change this configuration
        // directly.
        return backupTargets;
    }

    /**
     * @return <DataSourceConfig>
     */
    public List<DataSourceConfig> getDataSourceConfigs() {
        // Returns the internal list itself, not a copy.
        return dataSources;
    }

    /**
     * @return <String>
     */
    public String getHomeDir() {
        // Defaults to / when the file had no homedir element.
        return homeDir;
    }

    /**
     * @return <String>
     */
    public String getPassiveAddress() {
        // The empty string, not null, when passiveaddress is absent.
        return address;
    }

    /**
     * @return <String>
     */
    public String getPassiveAddressExternal() {
        return addressExternal;
    }

    /**
     * @return <String>
     */
    public String getPassivePorts() {
        // The raw text of passiveports; callers parse it themselves.
        return passivePorts;
    }

    /**
     * @return <int>
     */
    public int getPort() {
        // Defaults to 21 when the file had no port element.
        return port;
    }

    /**
     * @return <File>
     */
    public File getTempDir() {
        // Set by the constructor, so it is non-null unless setTempDir received null.
        return tempDir;
    }

    /**
     * @return <ELOFtpIXConfigCollection>
     */
    public ELOFtpIXConfigCollection repositories() {
        // Returns the live collection of repositories parsed from the file.
        return repositories;
    }

    /**
     * @return <ImportDirCollection>
     */
    public ImportDirCollection importdirs() {
        // Returns the live collection of import directories parsed from the file.
        return importDirs;
    }

    /**
     * @brief Initialisiert das <ELOFtpConfig> Objekt
     */
    public ELOFtpConfig() {
        // The temp directory comes from the TMP environment variable, or from TEMP when TMP does
        // not name an existing directory, or from java.io.tmpdir when neither variable is set,
        // plus a subfolder "ftp4elo". For TMP=C:\Temp this gives
        // C:\Temp\ftp4elo. The folder itself is not created here, and a "tempdir" element in the
        // file replaces this value.
        String tmp = System.getenv("TMP");
        // A TMP value that is set but does not name an existing directory is dropped in favour of
        // TEMP.
        if (tmp == null || !new File(tmp).isDirectory()) {
            tmp = System.getenv("TEMP");
        }
        // TEMP is not checked for existence; only an unset variable leads to java.io.tmpdir. So
        // with TMP naming a missing directory and TEMP unset, java.io.tmpdir is used as well.
        if (tmp == null) {
            tmp = System.getProperty("java.io.tmpdir");
        }
        File tdir = new File(tmp);
        tdir = new File(tdir, "ftp4elo");

        tempDir = tdir;

        // Assigned at the end of construction, before fromXmlFile has read any setting into the
        // object.
        ELOFtpConfig.singleton = this;
    }

    /**
     * @param homeDir
     */
    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    /**
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param tempDir
     */
    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * @return the userPartDelimiter
     */
    public String getUserPartDelimiter() {
        return userPartDelimiter;
    }

    /**
     * @return the xmlFile
     */
    public File getXmlFile() {
        // Null unless the instance was produced by fromXmlFile.
        return xmlFile;
    }

    /**
     * @param userPartDelimiter the userPartDelimiter to set
     */
    public void setUserPartDelimiter(String userPartDelimiter) {
        this.userPartDelimiter = userPartDelimiter;
    }

    /**
     * @return <LPRPortSettingsCollection>
     */
    public LPRPortSettingsCollection getLprPorts() {
        // Returns the live collection; fromXmlFile adds to it directly through this getter.
        return lprPorts;
    }

    /**
     * @param lprPortSettings <LPRPortSettingsCollection>
     */
    public void setLprPortSettings(LPRPortSettingsCollection lprPortSettings) {
        // Replaces the collection object; references obtained earlier from getLprPorts keep
        // pointing to the old one.
        this.lprPorts = lprPortSettings;
    }

    /**
     * @return <boolean>
     */
    public boolean isFtpEnabled() {
        return ftpEnabled;
    }

    /**
     * @param ftpEnabled <boolean>
     */
    public void setFtpEnabled(boolean ftpEnabled) {
        this.ftpEnabled = ftpEnabled;
    }

    /**
     * @return the httpServerSettings
     */
    public HttpServerSettings getHttpServerSettings() {
        return httpServerSettings;
    }

    /**
     * @param httpServerSettings the httpServerSettings to set
     */
    public void setHttpServerSettings(HttpServerSettings httpServerSettings) {
        this.httpServerSettings = httpServerSettings;
    }

    /**
     * @return the monitoringConfig
     */
    public Configuration getMonitoringConfig() {
        return monitoringConfig;
    }

    /**
     * @param monitoringConfig the monitoringConfig to set
     */
    public void setMonitoringConfig(Configuration monitoringConfig) {
        this.monitoringConfig = monitoringConfig;
    }

    /**
     * @return the scheduledTasks
     */
    public TaskItemCollection getScheduledTasks() {
        // Returns the live collection of tasks.
        return scheduledTasks;
    }

    /**
     * @param scheduledTasks the scheduledTasks to set
     */
    public void setScheduledTasks(TaskItemCollection scheduledTasks) {
        // Replaces the collection object; references obtained earlier from getScheduledTasks keep
        // pointing to the old one.
        this.scheduledTasks = scheduledTasks;
    }

    /**
     * @brief Liefert das Verzeichnis zurück, in welchem sich die Konfigurationsdateien
     * des Servers befinden
     * @return File
     */
    public File getConfDir() {
        // Needs xmlFile, which only fromXmlFile sets; on an instance made by the constructor alone
        // this dereferences null.
        return xmlFile.getParentFile();
    }

    /**
     *
     * @return File[]
     */
    public File[] getConfigFileList() {
        ArrayList<File> ret = new ArrayList<>();
        // Looks only at the directory of the loaded XML file, not at its subdirectories.
        // File.listFiles returns null when that directory cannot be read.
        for (File file : xmlFile.getParentFile().listFiles()) {
            boolean include = false;
            String name = file.getName().toLowerCase();
            // A file qualifies when its lower-cased name has one of the three suffixes and is
            // either exactly server.xml or starts with one of the listed prefixes. For example,
            // ImportRules.XSL is included, while server.json and servers.xml are not.
            if ((name.endsWith(".xml") || name.endsWith(".xsl") || name.endsWith(".json"))) {
                if (name.equalsIgnoreCase("server.xml") ||
                        name.startsWith("importrule") ||
                        name.startsWith("regexdefinitions") ||
                        name.startsWith("sidebar") ||
                        name.startsWith("functionalroles") ||
                        name.startsWith("mandatories") ||
                        name.startsWith("datasources")) {
                    include = true;
                }
            }

            if (include) ret.add(file);
        }

        // The order is whatever listFiles returned, which the platform does not guarantee.
        return ret.toArray(new File[0]);
    }

    /**
     * @brief Liefert das Datum der neuesten Konfigurationsdatei zurück
     * @return long
     */
    public long getLastModified() {
        // Starts at 0, so an empty list gives 0. File.lastModified also reports 0 for a file that
        // disappeared after the listing.
        long ret = 0;
        for (File file : this.getConfigFileList()) {
            if (file.lastModified() > ret) ret = file.lastModified();
        }
        return ret;
    }

    /**
     * @brief Erzeugt ein ByteArrayOutputStream Objekt, welches ein ZIP-Archiv, mit den
     * Inhalten des Konfigurationsverzeichnisses enthält.
     * @return <ByteArrayOutputStream>
     */
    public ByteArrayOutputStream makeZipFile() throws IOException {
        // The whole archive is held in memory. makeZipFile(OutputStream) closes this stream
        // through the ZipOutputStream, but toByteArray still works on a closed
        // ByteArrayOutputStream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        makeZipFile(bos);

        return bos;
    }

    public ByteArrayInputStream makeZipFileInput() throws IOException {
        ByteArrayInputStream bis = null;
        try
        ( ByteArrayOutputStream os = makeZipFile();
        ) {
            // The bytes are copied into a new input stream positioned at the start, and they are
            // unaffected when try-with-resources closes the output stream.
            bis = new ByteArrayInputStream(os.toByteArray());
        }

        return bis;
    }

    /**
     * @return long <stamp>
     */
    public long makeZipFile(OutputStream os) throws IOException {
        // Closing zos at the end also closes os, so a caller cannot write anything more to os
        // after this method returns.
        ZipOutputStream zos = new ZipOutputStream(os);
        // A 16 KiB copy buffer, reused for every file.
        byte[] buffer = new byte[16 * 1024];
        int read;
        long lastModified = 0;
        for (File file : this.getConfigFileList()) {
            // Entries use the bare file name, giving a flat archive; all files come from one
            // directory, so the names cannot collide.
            ZipEntry zipEntry = new ZipEntry(file.getName());
            // Each entry keeps the modification time of its source file.
            zipEntry.setTime(file.lastModified());
            zos.putNextEntry(zipEntry);
            // Tracks the newest modification time among the files actually packed, the same rule
            // getLastModified applies.
            if (file.lastModified() > lastModified) lastModified = file.lastModified();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // read returns -1 at the end of the file, and the > 0 test ends the loop there.
                while ((read = fis.read(buffer, 0, buffer.length)) > 0) {
                    zos.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally so that a read or write error on one file does not leave its
                // input stream open.
                if (fis != null) fis.close();
            }
            zos.closeEntry();
        }
        // Closing writes the archive's central directory; without it the output would not be a
        // readable ZIP file.
        zos.close();

        // Returns 0 when no file matched.
        return lastModified;
    }

    public void makeZipFile(File outputFile) throws FileNotFoundException, IOException {
        // The archive goes to a sibling path with .tmp appended, for example conf.zip.tmp for
        // conf.zip, so outputFile is replaced only once a complete archive exists.
        File tmpFile = new File(outputFile.getPath() + ".tmp");
        try ( FileOutputStream fos = new FileOutputStream(tmpFile); )
        {
            // This call already closes fos through the ZipOutputStream, so the temporary file is
            // fully written and closed before the move. The later close by try-with-resources has
            // no further effect.
            long lastModified = makeZipFile(fos);
            // REPLACE_EXISTING lets the move overwrite an archive left at outputFile by an earlier
            // call.
            Files.move(tmpFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The archive takes the newest modification time of the files it contains, which is
            // what getLastModified reports for those same files.
            outputFile.setLastModified(lastModified);
        }
        finally
        {
            // After a successful move the temporary file no longer exists, so it is deleted here
            // only when zipping or moving failed.
            if (tmpFile.exists()) tmpFile.delete();
        }
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public boolean isRequireSSL() {
        return requireSSL;
    }

    public void setRequireSSL(boolean requireSSL) {
        this.requireSSL = requireSSL;
    }

    /**
     * Null when the loaded file had no sftpserver element.
     */
    public SftpServerSettings getSftpServerSettings() {
        return this.sftpServerSettings;
    }

    public void setSftpServerSettings(SftpServerSettings settings) {
        this.sftpServerSettings = settings;
    }
}
