package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;

public class FileProcessList {
    /**
     * Database connection
     */
    private Connection connection=null;
    
    /**
     * Save absolute paths in the database for file names 
     */
    private boolean useAbsolutePaths=false;

    /**
     * Last opened result set
     */ 
    private ResultSet resultSet=null;
    
    private Statement stmtResultset=null;
    
    
    public FileProcessList(String sFileName) throws SQLException,ClassNotFoundException {
        this.init(new File(sFileName));
    }
    
    public FileProcessList(java.io.File file) throws SQLException,ClassNotFoundException {
        this.init(file);
    }
    
    private void init(java.io.File file) throws SQLException,ClassNotFoundException {
        // Load the SQLite class libraries
        Class.forName("org.sqlite.JDBC"); 

        // Configure a shared cache
        SQLiteConfig config = new SQLiteConfig();
        // Shared cache lets several connections in this process share one SQLite page cache.
        config.setSharedCache(true);

        // Open the database
        String sFileName = file.getAbsolutePath();
        // The database file is created by the driver if it does not exist.
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + sFileName,config.toProperties());        
        // Applies the schema on every open; statements that fail because the objects already exist
        // are ignored.
        this.updateDatabase();
    }
    
    /**
     * Close and finish the database file 
     */
    public void close() throws SQLException {
        this.closeResultSet();
        this.connection.close();
    }
    
    /**
     * Close an opened result set 
     */
    public void closeResultSet() {
        if(this.resultSet!=null) {
            try { this.resultSet.close(); } catch(Exception ex) {}
            this.resultSet=null;
        }
        if(this.stmtResultset!=null) {
            try { this.stmtResultset.close(); } catch(Exception ex) {}
            this.stmtResultset=null;
        }        
    }
    
    /**
     * Open a list of files with a particular status and return a result set
     * @param processStatus The process status to search for
     * @return ResultSet 
     * @throws SQLException 
     */
    public ResultSet openResultSet(int processStatus,String sOrderBy) throws SQLException {
        // The sort clause is added to the SQL as given, so it must be trusted column text.
        String sql="SELECT * FROM files WHERE processstatus = " + Integer.toString(processStatus);
        if(sOrderBy!=null && sOrderBy.length()>0) sql+= " ORDER BY " + sOrderBy;
        // Only one result set is tracked; opening another without closeResultSet leaves the
        // previous statement unclosed.
        this.stmtResultset = this.connection.createStatement();
        this.resultSet = this.stmtResultset.executeQuery(sql);
        return this.resultSet;
    }
    
    /**
     * Update the file status
     * @param sFileName A file to be searched for
     * @param iProcessStatus The new process status for to set
     * @throws Exception 
     */
    public void setFileStatus(String sFileName,int iProcessStatus) throws Exception {
        int iAffectedRecords=0;
        PreparedStatement stmt=null;
        try {
            stmt = this.connection.prepareStatement("UPDATE files SET processstatus = ? WHERE filename = ?");
            stmt.setInt(1, iProcessStatus);
            stmt.setString(2, sFileName);
            iAffectedRecords = stmt.executeUpdate();
            // An unknown file name is treated as an error rather than silently ignored.
            if(iAffectedRecords==0)  {
                throw new Exception("File with file name " + sFileName + " not found");
            }
        } finally {
            if(stmt!=null) try { stmt.close(); } catch(Exception ex) {}
        }
    }

    /**
     * Build a list of all files in directory. Update or insert this entries
     * @param inputDir The directory whose files are synchronized
     * @throws SQLException 
     */
    public void syncFiles(java.io.File inputDir) throws SQLException {
        PreparedStatement stmtSelect=null;
        PreparedStatement stmtUpdate=null;
        PreparedStatement stmtInsert=null;

        try {
            String sFileName = null;
            Long lLastModified = null;
            File[] files;
            
            stmtSelect = this.connection.prepareStatement("SELECT lastmodified FROM files WHERE filename = ?");
            stmtUpdate = this.connection.prepareStatement("UPDATE files SET lastmodified = ? WHERE filename = ?");
            // New files always start with process status 0.
            stmtInsert = this.connection.prepareStatement("INSERT INTO files (filename, lastmodified, processstatus) VALUES (?, ?, 0)");
            files = inputDir.listFiles();
            
            // Insert new files, update and handle modified files
            for(File file : files) {
                if(this.useAbsolutePaths) {
                    // Names stored here must match what callers later pass to setFileStatus, so
                    // this setting must stay fixed for a database.
                    sFileName = file.getAbsolutePath();
                } else {
                    sFileName = file.getName();
                }
                stmtSelect.setString(1, sFileName);
                ResultSet rs = stmtSelect.executeQuery();           

                if(rs.next()) {
                    lLastModified = rs.getLong("lastmodified");
                    // Only the timestamp is updated for modified files; their process status is
                    // not reset.
                    if(lLastModified.longValue()!=file.lastModified()) {
                        // File modified
                        stmtUpdate.setLong(1, file.lastModified());
                        stmtUpdate.setString(2, sFileName);
                        stmtUpdate.executeUpdate();
                    }  
                } else {
                    // New file
                    stmtInsert.setString(1, sFileName);
                    stmtInsert.setLong(2, file.lastModified());
                    stmtInsert.executeUpdate();
                }
            }
            
        } finally {
            if(stmtSelect!=null) {
                stmtSelect.close();
            }
            if(stmtUpdate!=null) {
                stmtUpdate.close();
            }
            if(stmtInsert!=null) {
                stmtInsert.close();
            }
        }
    }
    
    private void updateDatabase() throws SQLException {
        ArrayList<String> alSQL = new ArrayList<String>();
        alSQL.add("create table files(filename string, lastmodified integer, processstatus integer)");
        alSQL.add("create index idxfilename on files(filename)");
        alSQL.add("create index idxfilenamestatus on files(filename, processstatus)");
        
        Statement stmt = this.connection.createStatement();
        for(int i=0;i<alSQL.size();i++)  {
            try {
            stmt.executeUpdate(alSQL.get(i));
            } catch(Exception ex) {}
        }
        stmt.close();
    }
    
    /**
     * Save absolute paths in the database for file names 
     * @return TRUE if absolute paths are saved
     */
    public boolean isUseAbsolutePaths() { return this.useAbsolutePaths; }
    
    /**
     * Save absolute paths in the database for file names 
     * @param bUseAbsolutePaths TRUE to save absolute paths
     */    
    public void setUseAbsolutePaths(boolean bUseAbsolutePaths) { this.useAbsolutePaths=bUseAbsolutePaths; }
    
    
}
