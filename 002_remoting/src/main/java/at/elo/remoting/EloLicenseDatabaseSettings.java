package at.elo.remoting;

import de.elo.utils.sec.DesEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EloLicenseDatabaseSettings {

    private String jdbcUrl;
    private String dbPassword;
    private String dbUser;
    private String dbDriver;
    private String database;
    private String schema;
    private String licTableName;
    private boolean useAutoCommit;

    /**
     * Create all settings from file formatted as Java properties XML
     * 
     * 
     * Example:
     * 
     * &lt;?xml version=&quot;1.0&quot;?&gt;
     * &lt;!DOCTYPE properties SYSTEM &quot;http://java.sun.com/dtd/properties.dtd&quot;&gt;
     * &lt;properties&gt;
     * &lt;entry key=&quot;autocommit&quot;&gt;false&lt;/entry&gt;
     * &lt;entry key=&quot;jdbcurl&quot;&gt;jdbc:jtds:sqlserver://localhost:1433&lt;/entry&gt;
     * &lt;entry key=&quot;dbpwd&quot;&gt;YOUR_DB_PASSWORD&lt;/entry&gt;
     * &lt;entry key=&quot;dbuser&quot;&gt;YOUR_DB_USER&lt;/entry&gt;
     * &lt;entry key=&quot;dbdriver&quot;&gt;net.sourceforge.jtds.jdbc.Driver&lt;/entry&gt;
     * &lt;entry key=&quot;database&quot;&gt;&lt;/entry&gt;
     * &lt;entry key=&quot;schema&quot;&gt;&lt;/entry&gt;
     * &lt;entry key=&quot;lictablename&quot;&gt;ELO_LIC&lt;/entry&gt;
     * &lt;/properties&gt;
     * 
     * 
     * @return The settings read from file.
     * @throws IOException Errors occured during operations with streams and files.
     * @throws FileNotFoundException When the config file can not be found
     */
    public static EloLicenseDatabaseSettings getSettings() throws FileNotFoundException, IOException {  
        // Returns null when the context setting or config.xml is missing; that is not an error.
        String configDir = EloSessionManager.getContextEnv("webappconfigdir", null);
        
        EloLicenseDatabaseSettings ret = null;

        if (configDir != null && configDir.isEmpty() == false) {
            File configFile = new File(configDir, "config.xml");
            
            if (configFile.exists()) {
                ret = getSettings(configFile);
            }
        }

        return ret;
    }
    
    /**
     * Get settings from configuration file.
     * Create all settings from file formatted as Java properties XML
     * 
     * @param configFile The configuration file to read settings from
     * @return Object with the settings
     * @throws FileNotFoundException Config file not found
     * @throws IOException Error reading config file
     */
    public static EloLicenseDatabaseSettings getSettings(File configFile) throws FileNotFoundException, IOException {
        EloLicenseDatabaseSettings ret = new EloLicenseDatabaseSettings();

        Properties props = new Properties();
        InputStream is;

        is = new FileInputStream(configFile);
        // The stream is not closed if loading throws.
        props.loadFromXML(is);
        is.close();

        String autoCommit = props.getProperty("autocommit");
        ret.jdbcUrl = props.getProperty("jdbcurl");
        ret.dbPassword = props.getProperty("dbpwd");
        ret.dbUser = props.getProperty("dbuser");
        ret.dbDriver = props.getProperty("dbdriver");
        ret.database = props.getProperty("database");
        ret.schema = props.getProperty("schema");
        ret.licTableName = props.getProperty("lictablename");
        
        // Only "1" or "true", in any case, turn autocommit on; anything else, or no value, leaves
        // it off.
        if (autoCommit != null && ("1".equalsIgnoreCase(autoCommit) || "true".equalsIgnoreCase(autoCommit))) {
            ret.useAutoCommit = true;
        }

        // A password that looks encrypted is decrypted; if decryption fails, the stored text is
        // used as is.
        if (ret.dbPassword != null && DesEncryption.isEncrypted(ret.dbPassword)) {
            try {
                DesEncryption des = new DesEncryption();
                ret.dbPassword = des.decrypt(ret.dbPassword);
            }
            catch (Exception ex) {
                ; // ignore
            }
        }
        
        return ret;
    }

    /**
     * @return String containing the JDBC URL for connect with database
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * @param jdbcUrl String containing the JDBC URL for connect with database
     */
    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * @return String containing the database password for connecting to the database
     */
    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * @param dbPassword the String containing the database password to connect to the database
     */
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    /**
     * @return String containing the database user for connecting to the database
     */
    public String getDbUser() {
        return dbUser;
    }

    /**
     * @param dbUser the String containing the database user for connecting to the database
     */
    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    /**
     * @return String containing the database driver class name  
     */
    public String getDbDriver() {
        return dbDriver;
    }

    /**
     * @param dbDriver the String containing the database driver class name
     */
    public void setDbDriver(String dbDriver) {
        this.dbDriver = dbDriver;
    }

    /**
     * @return String containing the database name to use
     */
    public String getDatabase() {
        return database;
    }

    /**
     * @param database the String containing the database name to use
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * @return String containing the database schema to use
     */
    public String getSchema() {
        return schema;
    }

    /**
     * @param schema the String containing the database schema to user
     */
    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * @return the String containing the name of the license table
     */
    public String getLicTableName() {
        return licTableName;
    }

    /**
     * @param licTableName The string contianing the name of the license table
     */
    public void setLicTableName(String licTableName) {
        this.licTableName = licTableName;
    }
    
    /**
     * @return True when all settings are not null or empty
     */
    public boolean isValid() {
        boolean ret = true;
        
        // Database and schema are optional and not checked here.
        String[] checkList = {dbDriver, dbUser, dbPassword, jdbcUrl, licTableName};
        
        for (String checkValue : checkList) {
            if (checkValue == null || checkValue.length() == 0) {
                ret = false;
                break;
            }
        }
        
        return ret;
    }

    /**
     * @return the flag indicating if auto commit should be used to write to the database instead explicitly committing
     * changes.
     */
    public boolean isUseAutoCommit() {
        return useAutoCommit;
    }

    /**
     * @param useAutoCommit the flag indicating if auto commit should be used to write to the database instead explicitly 
     * committing changes.
     */
    public void setUseAutoCommit(boolean useAutoCommit) {
        this.useAutoCommit = useAutoCommit;
    }
    
}
