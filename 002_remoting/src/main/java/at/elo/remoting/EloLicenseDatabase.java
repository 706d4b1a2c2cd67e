package at.elo.remoting;

import de.elo.utils.TimeStamp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloLicenseDatabase {

    protected static Logger log = LoggerFactory.getLogger(EloLicenseDatabase.class);
    
    /**
     * One queued license event, waiting for the writer thread to store it.
     */
    private class EloLicActivityHolder {

        public String UserName;
        public LicenseActivityType ActType;
        

    }

    /**
     * Background thread that drains the queue about once a second, opening a new connection for
     * each pass.
     */
    private class EloLicAsyncWriter extends Thread {

        public EloLicAsyncWriter() {
            super();
            
            this.setName("SimpleSOAP license writer thread");
        }

        public void run() {

            final int normalSleepTime = 1000;	// Time intervall between subsequent writes (normal operation)
            final int errorSleepTime = 30000;	// Time intervall between subsequent writes in case of errors

            int sleepTime = normalSleepTime;

            while (shutdownFlag == false) {

                Connection connection = null;

                try {

                    // If the connection fails, the queue is left untouched and is retried after
                    // the longer error sleep.
                    connection = openConnection();

                    EloLicActivityHolder[] list;

                    // The queue is copied and cleared under the lock so callers are blocked only
                    // for the copy, not during database writes.
                    synchronized (syncObject) {
                        list = activityHolderList.toArray(new EloLicActivityHolder[0]);
                        activityHolderList.clear();
                    } // "synchronized"

                    for (EloLicActivityHolder holder : list) {
                        try {
                            writeActivity(connection, holder.UserName, holder.ActType);
                        }
                        catch (SQLException sex) {
                            if (log.isWarnEnabled()) {
                                log.warn("Error while writing license activity [" + holder.UserName + ", " + holder.ActType + "]: ", sex);
                            }
                        }
                    }

                    // Sleep for a while
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) { // ignore
                    }
                    // Back to the normal interval once a pass completes without a connection
                    // error.
                    sleepTime = normalSleepTime;

                } // "try" (Database connection open / operations / close)
                catch (Exception ex) {

                    if (log.isErrorEnabled()) {
                        log.error("Error writing to license table. Please check database connection: ", ex);
                    }

                    // Increase sleep time in case of database
                    // errors to prevent spamming with errors
                    // and exceptions...
                    sleepTime = errorSleepTime;

                    // Sleep for a while
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex2) {
                        // ignore
                    }

                } // "catch"
                finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (SQLException ex) {
                            if (log.isWarnEnabled()) {
                                log.warn("Error while closing connection on license database: ", ex);
                            }
                        }
                    }
                }

            }

            // Set only after the loop ends, which waitExit polls for.
            exitFlag = true;
            
        }

    }

    private final Object syncObject = new Object();
    private final ArrayList<EloLicActivityHolder> activityHolderList = new ArrayList<EloLicActivityHolder>();
    /**
     * Set by close and read by the writer thread without synchronisation.
     */
    private boolean shutdownFlag = false;
    private boolean exitFlag = false;
    private static EloLicenseDatabase singleton = null;
    private EloLicAsyncWriter writerThread = null;
    private static EloLicenseDatabaseSettings settings = null;

    /**
     * Creates instance of the class without initializing database connection and writer thread.
     * For creating instance to use as singleton, use the instance creation method {@link #getInstance()}.
     */
    public EloLicenseDatabase() {
    }
    
    /**
     * Creates instance of the class with a settings object to use accessing the database.
     * This instance can be used as singleton.
     * 
     * @param settings The settings for the database access
     */
    public EloLicenseDatabase(EloLicenseDatabaseSettings settings) {
        // Settings are static, so this constructor replaces them for every instance, including the
        // singleton.
        EloLicenseDatabase.settings = settings;
        init();
    }
    
    /**
     * Initialize using the current value of the settings member. Starts database and
     * initializes singleton database 
     */
    private void init() {
        // The writer thread starts before the singleton is assigned.
        this.open();
        singleton = this;
    }
    
    /**
     * Return singleton instance of the license database
     * @return instance of the license database singleton, otherwise null.
     */
    public synchronized static EloLicenseDatabase getInstance() {
        // Settings are read again whenever no singleton exists; when they are missing or invalid,
        // the result stays null and the next call tries again.
        if (singleton == null || settings == null) {
            try {
                settings = EloLicenseDatabaseSettings.getSettings();
                
                if (settings != null && settings.isValid()) {
                    // init registers the new instance as the singleton, so there is no need to
                    // keep db.
                    EloLicenseDatabase db = new EloLicenseDatabase();
                    db.init();
                }

                else {
                    if (log.isDebugEnabled()) {
                        log.debug("License database settings invalid. License database inactive.");
                    }
                
                }
                    

            }
            catch (IOException ioex) {
                // An empty settings object is stored so later code never reads null settings after
                // a read error; it is not valid, so no database is started.
                settings = new EloLicenseDatabaseSettings();
                
                if (log.isWarnEnabled()) {
                    log.warn("Error openinig config file for license database: ", ioex);
                }
            }
        }
        
        
        return singleton;
    }
    
    /**
     * Return if the database has been initialized.
     * @return True in case the database has been initialized and is ready for use, otherwise false.
     */
    public static boolean hasInstance() {
        // Calling this can create the singleton and start its writer thread as a side effect.
        if (getInstance() != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Build full table use including database and schema. For this to add schema and database to 
     * a table, the definition needs to be present in the settings.
     * @param tableName The name of the table to build full name for
     * @return Table name with schema and database.
     */
    private String buildTableName(String tableName) {
        String ret = tableName;
        boolean hasSchema = false;
        
        // Schema and database are joined with dots, e.g. db "lic", schema "dbo", table "ELO_LIC"
        // gives "lic.dbo.ELO_LIC". With no schema the result is "lic..ELO_LIC".
        if (settings.getSchema() != null && settings.getSchema().length() > 0) {
            ret = settings.getSchema() + "." + ret;
            hasSchema = true;
        }

        if (settings.getDatabase() != null && settings.getDatabase().length() > 0) {
            if (hasSchema == false) {
                ret = settings.getDatabase() + ".." + ret;
            }
            else {
                ret = settings.getDatabase() + "." + ret;
            }
        }

        return ret;
    }
    
    private Connection openConnection() throws ClassNotFoundException, SQLException { // Register
        // Loads the driver class so DriverManager can find it.
        Class.forName(settings.getDbDriver());

        Connection ret = DriverManager.getConnection(settings.getJdbcUrl(), settings.getDbUser(), settings.getDbPassword());

        // Without autocommit, writeActivity commits each activity itself.
        if (settings.isUseAutoCommit()) {
            ret.setAutoCommit(true);
        }
        else {
            ret.setAutoCommit(false);
        }

        return ret;
    }
    
    /**
     * Open the database for processing. Start asynchronous writer thread and set singleton. 
     */
    public void open() { 
        writerThread = new EloLicAsyncWriter();
        writerThread.start();

        singleton = this;
    }

    /**
     * Close the database.
     *
     */
    public void close() {
        shutdownFlag = true;
    }
    
    /**
     * Wait for end of thread
     * @param timeout Time to wait for exit in milliseconds
     */
    public void waitExit(int timeout) {
        
        int totalTime = 0;
        
        // Polls every 100 ms; the timeout is rounded up to the next 100 ms step.
        while (this.exitFlag == false && totalTime < timeout) {
            try {
                Thread.sleep(100);
                totalTime += 100;
            } catch (InterruptedException ex) {
                ;
            }
        }
        
        // Set even on timeout, so a second call returns at once.
        this.exitFlag = true;
    }

    private void writeActivity(Connection connection, final String userName, LicenseActivityType actType) throws SQLException {
        // First try to update a user entry
        final String colName = actType.toString().toLowerCase() + "cnt";
        final String userNameNormalized = userName.toLowerCase();
        final String timestamp = TimeStamp.now().toString();
        
        // Incrementing first and inserting only when no row changed means one row per lowercased
        // user name; quotes in the name are doubled.
        String sql = "UPDATE " + buildTableName(settings.getLicTableName()) + " SET " + colName + " = " + colName + " + 1, tstamp = '" + timestamp + "' WHERE username = '" + userNameNormalized.replace("'", "''") + "'";
        PreparedStatement stmt = null;

        try {

            stmt = connection.prepareStatement(sql);
            
            // Zero updated rows means the user has no row yet.
            if (stmt.executeUpdate() == 0) {
                // Not updated. Now try to insert the user instead updating...
                stmt.close();

                // IMPORTANT! When switching to another database or
                // another JDBC driver, it might be neccessary
                // to NULL or empty strings instad of 0

                Map<String, String> values = new HashMap<String, String>();
                
                values.put("username", userNameNormalized.toLowerCase());
                values.put("tstamp", timestamp);
                
                // Every counter column is set on insert: 1 for this activity, 0 for the others.
                for (LicenseActivityType act : LicenseActivityType.values()) {
                    int val = 0;
                    if (act == actType) {
                        val = 1;
                    }

                    values.put(act.toString().toLowerCase() + "cnt", Integer.toString( val ));
                }

                String colsString = "";
                String valsString = "";
                
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (colsString.length() > 0) {
                        colsString += ", ";
                        valsString += ", ";
                    }

                    colsString += entry.getKey();
                    
                    // Only username and tstamp are quoted; counters are inserted as bare numbers.
                    if (entry.getKey().compareToIgnoreCase("username") == 0 || entry.getKey().compareToIgnoreCase("tstamp") == 0) {
                        valsString += "'" + entry.getValue().replace("'", "''") + "'";
                    }
                    else {
                        valsString += entry.getValue();
                    }
                }

                sql = "INSERT INTO " + buildTableName(settings.getLicTableName()) + " (" + colsString + ") VALUES (" + valsString + ")";

                stmt = connection.prepareStatement(sql);
                stmt.executeUpdate();
                
            } // if not updated

            if (settings.isUseAutoCommit() == false) {
                connection.commit();
            }
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

    /**
     * Put a license event into a list for asynchronous writing to the license table
     * 
     * @param userName User name
     * @param actType License activity type
     */
    public void writeActivityAsync(String userName, LicenseActivityType actType) {
        // Only queues the event; writing happens later in the writer thread and is never confirmed
        // to the caller.
        synchronized (syncObject) {
            EloLicActivityHolder holder = new EloLicActivityHolder();

            holder.UserName = userName;
            holder.ActType = actType;

            activityHolderList.add(holder);
        }
    }

}
