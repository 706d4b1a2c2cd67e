/*
 * Imports CSV files from an import directory into a database table, one INSERT per row, and also
 * offers a keyed UPDATE path. execute reads each file into a table model and binds each row's
 * cells into an expression dictionary. It hands that dictionary to importRecord, which builds a
 * CSVImportContext through prepareImportContext and collectFieldTypes and then runs
 * importRecordSql. Both SQL builders first call ensureSchemaUpdate, which may create the table,
 * and both render values as literals by the same type rules. Connections come from openConnection,
 * which resolves the configured data source by name and prepares the session; settings must be set
 * or parsed before any of this runs.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CSVImportAction extends ActionBase
{
    /**
     * Mapping, table and data source configuration read by every import and update path.
     */
    private CSVImportSettings settings = null;
    
    /**
     * Data source matched by the latest openConnection(String) call.
     */
    private DataSourceConfig dataSourceConfig = null;

    public void destroy() { }
    
    public CSVImportSettings getSettings() {
        return this.settings;
    }
    public void setSettings(CSVImportSettings settings) {
        this.settings = settings;
    }

    /**
     * Imports the rows of every CSV file into the data source table. The settings are those set by
     * the caller or else the action's own elements (datasource, tablename, delimchar,
     * fieldmappings as in a csvdataimport rule). A row's columns are the variables {column} of the
     * field mappings' sources. The file is deleted when imported, renamed to .err on failure.
     */
    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {

        this.initLogger(importDir);
        boolean ret = true;
        // Parsed only while still null, so settings given through setSettings or parsed by an
        // earlier run take precedence over the action element.
        if (settings == null && action.getActionElement() != null) settings = CSVImportSettings.parse(action.getActionElement());

            // Find all files in the ftp dir
            String extensions = action.getString("extensions");

            if (extensions == null || extensions.length() == 0) extensions = "*.csv";

            File dir = new File(importDir.getPath());
            File files[] = dir.listFiles(new ExtensionFilter(extensions, true));
            // Each file is handled on its own with its own connection. On success the file is
            // deleted. Any exception from reading, connecting or any row renames it to its name
            // plus .err, so a.csv becomes a.csv.err. The connection is closed in every case.
            for (File csvFile: files) {
                ELOJdbcBase jdbcBase = null;
                try {
                    CSVFileReader reader = new CSVFileReader(csvFile);
                    // Only a non-empty delimiter overrides the reader's own default.
                    if (settings.getDelimChar() != null && settings.getDelimChar().length() > 0) reader.setDelimiter(settings.getDelimChar());
                    CSVTableModel model = reader.readAsTable();
                    ArrayList<String> colNames = model.getColumnNames();
                    jdbcBase = openConnection(importDir);

                    for (String[] cols : model.getRowData()) {
                        ExpressionDictionary dic = new ExpressionDictionary();
                        // Cells are bound to header names by position, so a row with more cells
                        // than headers throws from colNames.get and the whole file goes to .err. A
                        // row with missing trailing cells simply leaves those variables unbound.
                        for (int j=0;j<cols.length;++j) {
                            dic.put("{" + colNames.get(j) + "}", cols[j]);
                        }
                        importRecord(dic, jdbcBase);
                    }
                    if (logger.isInfoEnabled()) logger.info("Imported " + model.getRowData().size() + " rows of " + csvFile.getName());
                    csvFile.delete();
                  } catch (Exception ex) {
                    if (logger.isErrorEnabled()) logger.error("Error while importing " + csvFile.getName() + ": ", ex);
                    csvFile.renameTo(new File(csvFile.getParentFile(), csvFile.getName() + ".err"));
                  } finally {
                    if (jdbcBase != null) jdbcBase.close();
                  }
            }


        // The result is true even when files failed; failures show only in the log and in the .err
        // renames.
        return ret;
    }

    /**
     * Fills the field name, raw value and SQL type collections from the mappings, with one entry
     * per mapping that has a destination. The raw value is looked up under
     * {CSV:destination-in-lowercase}; when it is absent, no raw value is stored and the value
     * later comes only from evaluating the mapping's source. Values and types are keyed by the
     * lowercased destination, so two mappings that differ only in case share one key while
     * FieldNames lists both.
     */
    private void collectFieldTypes(FieldMapping defaultMapping , HashMap<String,String> fieldTypes, HashMap<String,String> fieldValues, ArrayList<String> fieldNames, ExpressionDictionary dic, CSVImportSettings settings) {

        Set<?> set = dic.keySet();
        set.iterator();


        for (FieldMapping fieldMapping : settings.fieldMappings()) {

            if (fieldMapping.getDestination() == null) continue;
            String keyName = "{CSV:" + fieldMapping.getDestination().toLowerCase() + "}";

            String fieldName = fieldMapping.getDestination();
            if (keyName.startsWith("{CSV:")) {
                if (fieldName == null) fieldName = keyName.substring(5, keyName.length() - 1);
                if (dic.containsKey(keyName))
                    fieldValues.put(fieldName.toLowerCase(), (String) dic.get(keyName));
                else
                    keyName = "" + keyName;
                
                FieldMapping destMapping = null;
                // Type information comes from the first mapping whose destination matches,
                // ignoring case, so with duplicates the earliest one decides the column type.
                for (FieldMapping fm : settings.fieldMappings()) {
                    if (fieldName.equalsIgnoreCase(fm.getDestination())) {
                        destMapping = fm;
                        break;
                    }
                }

                if (destMapping == null) {
                    destMapping=defaultMapping;
                }
                if (destMapping != null) {
                    fieldNames.add(fieldName);
                    String sqlType = destMapping.getSqlType();
                    String length = destMapping.getLength();


                    // Worked defaults: no type and no length give varchar(100); type int with no
                    // length stays int; numeric with length 10,2 becomes numeric(10,2).
                    if (sqlType == null || sqlType.length()==0) sqlType = "varchar";
                    if (length == null || length.length()==0) {
                        if (sqlType.compareToIgnoreCase("varchar") == 0) {
                            length = "100";
                        } else length = "";
                    }

                    if (length.compareToIgnoreCase("")!=0) {
                        sqlType = sqlType + "(" + length + ")";
                    }

                    fieldTypes.put(fieldName.toLowerCase(), sqlType);
                }
            }
        }

    }
    /**
     * Opens a connection for this one record and closes it afterwards, even when the insert
     * throws; execute instead reuses one connection per file.
     */
    public void importRecord(ExpressionDictionary dic, ImportDir idir) throws Exception {
        ELOJdbcBase jdbcBase = null;
        try {
            jdbcBase = openConnection(idir);
            importRecord(dic, jdbcBase);
        } finally {
            if (jdbcBase != null) jdbcBase.close();
        }

    }
    /**
     * Uses the data source named in settings, so settings must be set first; the logger is
     * initialised for the given directory.
     */
    public ELOJdbcBase openConnection(ImportDir idir) throws Exception{
        this.initLogger(idir);
        return openConnection(settings.getDataSourceName());
    }

    /**
     * Resolves the data source by case-insensitive name from the current configuration and throws
     * if none matches, then opens a connection and prepares the session. The caller owns the
     * returned connection and must close it. On a failure during preparation the connection is
     * closed here and the exception is rethrown.
     */
    public ELOJdbcBase openConnection(String dsName) throws Exception
    {
        if (logger == null) this.initLogger(null);

        ELOFtpConfig currentConfig = ELOFtpConfig.getCurrentConfig();
        DataSourceConfig dsConfig = null;

        for (DataSourceConfig ds : currentConfig.getDataSourceConfigs()) {
            if (ds.getName()!=null && ds.getName().compareToIgnoreCase(dsName)==0) {
                dsConfig = ds;
                break;
            }
        }
        if (dsConfig==null) {
            throw new Exception("Data source " + dsName + " not found");
        }


        ELOJdbcBase jdbcBase = null;
        this.dataSourceConfig = dsConfig;

        String sql = null;
        boolean errorOccured = false;

        try

        {
            jdbcBase = new ELOJdbcBase(dsConfig);
            if (logger.isInfoEnabled()) logger.info("Setting dateformat to ymd");

                // Tries three dialect-specific statements that make dates parse as year-month-day,
                // stopping at the first that succeeds; if all three fail only a warning is logged.
                // This matches the yyyyMMdd date literals that the INSERT and UPDATE builders
                // write.
                try {
                    sql = "SET DATEFORMAT ymd";
                    jdbcBase.execute(sql);
                } catch (Exception ex) {
                    try {
                        sql = "alter session set NLS_DATE_FORMAT='yyyymmdd'";
                        jdbcBase.execute(sql);
                    } catch (Exception ex2) {
                        try {
                            sql = "SET datestyle = \'ISO, YMD\'";
                            jdbcBase.execute(sql);
                        } catch (Exception ex3) {
                            if (logger.isWarnEnabled())
                                logger.warn("Error setting date style for database");
                        }
                    }
                }

                // Language is optional; both statement forms are tried, and failure of both is
                // only a warning.
                if (dsConfig.getLanguage() != null && dsConfig.getLanguage().length()>0)
                {
                    if (logger.isInfoEnabled()) logger.info("Setting language to " + dsConfig.getLanguage());
                    try {
                        sql = "SET LANGUAGE " + dsConfig.getLanguage();
                        jdbcBase.execute(sql);
                    } catch (Exception ex) {
                        try {
                            sql = "ALTER SESSION SET NLS_LANGUAGE " + dsConfig.getLanguage();
                            jdbcBase.execute(sql);
                        } catch (Exception ex2) {
                            if (logger.isWarnEnabled())
                                logger.warn("Error setting language for database");
                        }
                    }
                }

                // Unlike the date and language steps, a failing init script is not swallowed: it
                // reaches the outer handler, which logs the statement, closes the connection and
                // rethrows.
                if (dsConfig.getInitSqlScript() != null && dsConfig.getInitSqlScript().length()>0)
                {
                    if (logger.isInfoEnabled()) logger.info("Executing initialization script ...");
                    sql = dsConfig.getInitSqlScript();
                    jdbcBase.execute(sql);
                }


        } catch (Exception ex) {
            if (logger.isErrorEnabled()) logger.error("Error while post initializing the db connection: ", ex);
            if (logger.isErrorEnabled()) logger.error("Offending SQL: " + sql);
            errorOccured=true;
            throw ex;
        } finally {
            if (errorOccured)
            {
                try {jdbcBase.close();} catch (Exception ex) {};
            }
        }
        return jdbcBase;
    }


    /**
     * For each field in order, binds its raw value as {$Value} and evaluates the source of the
     * first mapping whose destination matches, ignoring case; evaluation errors are ignored.
     */
    public  void importRecordXml(CSVImportContext ctx)
    {
        for (int i=0; i<ctx.FieldNames.size(); ++i) {
            Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
            ctx.Dic.put("{$Value}", val);

            for (FieldMapping fieldMapping : settings.fieldMappings()) {
                if (fieldMapping.getDestination().compareToIgnoreCase(ctx.FieldNames.get(i))!=0) continue;
                    try {
                        val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
                    } catch (Exception ex) {
                        ex.hashCode();
                    }
                    break;
            }


        }
    }

    /**
     * Builds the per-record context from the dictionary and the data source whose name matches
     * settings, which is left null when none matches. It also records the first mapping whose
     * source or destination is exactly *, and fills the field lists through collectFieldTypes.
     */
    private CSVImportContext prepareImportContext(ExpressionDictionary dic) {
        CSVImportContext ctx = new CSVImportContext();
        ctx.Dic = dic;

        ELOFtpConfig currentConfig = ELOFtpConfig.getCurrentConfig();
        for (DataSourceConfig ds: currentConfig.getDataSourceConfigs()) {
            if (ds.getName()!=null && ds.getName().compareToIgnoreCase(settings.getDataSourceName())==0) {
                ctx.dsConfig = ds;
                break;
            }
        }

        FieldMapping defaultMapping = null;
        for (FieldMapping fm: settings.fieldMappings()) {
            if ((fm.getSource()!=null && fm.getSource().compareTo("*")==0) || (fm.getDestination()!=null && fm.getDestination().compareTo("*")==0)) {
                defaultMapping = fm;
                break;
            }
        }
        ctx.DefaultMapping = defaultMapping;

        collectFieldTypes(defaultMapping, ctx.FieldTypes, ctx.FieldValues, ctx.FieldNames, dic, settings);

        return ctx;
    }
    public void importRecord(ExpressionDictionary dic, ELOJdbcBase jdbcBase) throws Exception  {
        CSVImportContext ctx = prepareImportContext(dic);

        importRecordSql(ctx, jdbcBase);

    }
    /**
     * Same preparation as importRecord, but it ends in a keyed UPDATE instead of an INSERT.
     */
    public void updateRecord(ExpressionDictionary dic, ELOJdbcBase jdbcBase) throws Exception  {
        CSVImportContext ctx = prepareImportContext(dic);
        updateRecordSql(ctx, jdbcBase);

    }

    /**
     * Builds UPDATE ... SET ... WHERE ... from the context. Fields whose mapping is a primary key
     * go to WHERE, joined by AND; the rest go to SET, joined by commas; fields without a mapping
     * are left out. Example: key id with value 5 and field name with value O'Neil give UPDATE t
     * SET name = 'O''Neil' WHERE id = 5, with names escaped by the data source. A SQL error on
     * execution is logged with the statement and not rethrown.
     */
    public  void updateRecordSql(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws Exception
    {
        ensureSchemaUpdate(ctx, jdbcBase);


        String sql = null;

        sql = "UPDATE " + ctx.dsConfig.escapeTableName(settings.getTableName());
        ArrayList<String> setList = new ArrayList<String>();
        ArrayList<String> whereList = new ArrayList<String>();


        for (int i=0; i<ctx.FieldNames.size(); ++i) {
            String fieldType = ctx.FieldTypes.get(ctx.FieldNames.get(i).toLowerCase());
            Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
            // {$Value} exposes the raw value to the source expression so that a mapping can
            // transform it; it is removed again once the field is rendered.
            ctx.Dic.put("{$Value}", val);

            FieldMapping fieldMapping = settings.fieldMappings().getByDestinationName(ctx.FieldNames.get(i));
            String sqlValue=null;

            if (fieldMapping != null) {
                try {
                    // If evaluation fails, the raw value is kept and only a warning is logged.
                    val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
                } catch (Exception ex) {
                    if (logger.isWarnEnabled())
                        logger.warn("Error while evaluating source field: " + fieldMapping.getSource() + " --> " + ex.getMessage());
                }
            }
            String oper = " = ";

            // A null value uses IS instead of =, so a null key is matched as id IS NULL, since =
            // NULL never matches in SQL.
            if (val==null) {
                sqlValue = "NULL";
                oper = " IS ";
            }
            else {
                // Java numbers, and any value for a column whose type starts with numeric, go
                // through numericSqlValue. Dates become 'yyyyMMdd'. Everything else becomes a
                // quoted string with its single quotes doubled.
                if (
                        val instanceof Integer
                                || val instanceof Long
                                || val instanceof Float
                                || val instanceof Double
                                || fieldType.startsWith("numeric")
                        ) {
                    sqlValue = numericSqlValue(val);
                } else {
                    if (val instanceof java.util.Date) {
                        sqlValue = "'" + ExpressionUtils.toString(val, "yyyyMMdd") + "'";
                    } else {
                        if (val instanceof String) {
                            sqlValue = "'" + ((String)val).replaceAll("'","''") + "'";
                        } else {
                            sqlValue = "'" + ("" + val).replaceAll("'","''") + "'";
                        }
                    }
                }
            }

            if (ctx.Dic.containsKey("{$Value}")) ctx.Dic.remove("{$Value}");

            if (sqlValue!=null && fieldMapping!=null) {
                String fieldName = ctx.dsConfig.escapeTableName(fieldMapping.getDestination());
                if (fieldMapping.isPrimaryKey()) {
                    whereList.add(fieldName + oper + sqlValue);
                } else {
                    setList.add(fieldName + oper + sqlValue);
                }
            }
        }

        // Both checks run before the UPDATE is sent: a missing primary key field or a missing
        // non-key field aborts with an exception.
        if (whereList.isEmpty()) {
            throw new Exception ("No WHERE infringement for UPDATE. Please set at least one PRIMARY KEY field in config");
        }

        if (setList.isEmpty()) {
            throw new Exception ("No update field SET list. Specify at least one UPDATE field");
        }

        sql += " SET " + ExpressionUtils.join(setList, ", ");
        sql += " WHERE " + ExpressionUtils.join(whereList, " AND ");

        try
        {
            jdbcBase.execute(sql);
            if (log.isInfoEnabled()) {
                log.info("Carried out UPDATE statement " + sql);
            }
        } catch (SQLException ex) {
            if (logger.isErrorEnabled()) logger.error("Error while executing SQL UPDATE statement: ", ex);
            if (logger.isErrorEnabled()) logger.error("SQL: " + sql);
        }
    }


    /**
     * Numbers print as they are. Other values are trimmed and used unquoted only when BigDecimal
     * accepts them: ' 12.50 ' gives 12.50, while '12,5' fails the parse and becomes the quoted
     * literal '12,5'. A text cell in a numeric column can therefore load as a number, while
     * non-numeric text is still written as a quoted literal.
     */
    private static String numericSqlValue(Object val) {
        if (val instanceof Number) return "" + val;
        String text = ("" + val).trim();
        try {
            new java.math.BigDecimal(text);
            return text;
        } catch (NumberFormatException ex) {
            return "'" + ("" + val).replaceAll("'","''") + "'";
        }
    }

    /**
     * Runs only when the settings allow table definition updates and the table does not exist yet;
     * it then creates the table with one column per FieldTypes entry, and an existing table is
     * never altered. Column order follows HashMap iteration, not mapping order. Each column takes
     * its original casing from FieldNames, so key name with field Name gives the column Name
     * varchar(100). SQL errors propagate to the caller.
     */
    private void ensureSchemaUpdate(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws SQLException {
        ArrayList<String> schemaSqlStatements = new ArrayList<String>();
        {
            if (settings.isUpdateTableDefinition())
            {
                if (jdbcBase.tableExists(settings.getTableName()))
                {
                } else
                {
                    String sql = "CREATE TABLE " + ctx.dsConfig.escapeTableName(settings.getTableName()) + " (";
                    String[] fieldSql = new String[ctx.FieldTypes.size()];
                    int index = 0;
                    Set<String> keySet = ctx.FieldTypes.keySet();
                    Iterator<String> it = keySet.iterator();
                    while (it.hasNext()) {
                        String lookupName = it.next().toLowerCase();
                        String columnName = lookupName;
                        for (String name : ctx.FieldNames) {
                            if (name.equalsIgnoreCase(lookupName)) {
                                columnName = name;
                                break;
                            }
                        }
                        String fieldName = ctx.dsConfig.getQuotePrefix() + columnName + ctx.dsConfig.getQuoteSuffix();
                        fieldSql[index] = fieldName + " " + ctx.FieldTypes.get(lookupName);
                        ++index;
                    }
                    sql += ExpressionUtils.join(fieldSql, ", ");
                    sql += ")";

                    schemaSqlStatements.add(sql);
                }
            }
        }

        if (schemaSqlStatements.size()>0)
        {
            for (int i=0; i<schemaSqlStatements.size(); ++i) {
                jdbcBase.execute(schemaSqlStatements.get(i));
            }
        }


    }

    /**
     * Builds one INSERT that lists every field in FieldNames order, each name wrapped in the data
     * source's quote prefix and suffix, with values rendered by the same rules as updateRecordSql.
     * Example with prefix [ and suffix ], where fields ID and Name evaluate to 7 and O'Neil:
     * INSERT INTO [tbl] ([ID],[Name]) VALUES (7,'O''Neil'). Unlike the UPDATE, a field with no
     * mapping still gets a column, holding its raw value or NULL.
     */
    public  void importRecordSql(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws Exception
    {


        ensureSchemaUpdate(ctx, jdbcBase);


        ResultSet rs = null;
        Statement stmt = null;
        String sql = null;

        try
        {


            sql = "INSERT INTO ";

            String[] sqlFields = new String[ctx.FieldNames.size()];
            String[] sqlValues = new String[ctx.FieldNames.size()];
            for (int i=0; i<sqlFields.length;++i) {
                sqlFields[i] = ctx.dsConfig.getQuotePrefix() + ctx.FieldNames.get(i) + ctx.dsConfig.getQuoteSuffix();
            }

            sql += ctx.dsConfig.getQuotePrefix() + settings.getTableName() + ctx.dsConfig.getQuoteSuffix();
            sql += " (" + ExpressionUtils.join(sqlFields, ",") + ") VALUES (";

            for (int i=0; i<ctx.FieldNames.size(); ++i) {
                String fieldType = ctx.FieldTypes.get(ctx.FieldNames.get(i).toLowerCase());
                Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
                ctx.Dic.put("{$Value}", val);

                FieldMapping fieldMapping = settings.fieldMappings().getByDestinationName(ctx.FieldNames.get(i));

                if (fieldMapping != null) {
                    try {
                        val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
                    } catch (Exception ex) {
                        if (logger.isWarnEnabled())
                            logger.warn("Error while evaluating source field: " + fieldMapping.getSource() + " --> " + ex.getMessage());
                    }
                }

                if (val==null) sqlValues[i] = "NULL";
                else {
                    if (
                              val instanceof Integer
                            || val instanceof Long
                            || val instanceof Float
                            || val instanceof Double
                            || fieldType.startsWith("numeric")
                            ) {
                        sqlValues[i] = numericSqlValue(val);
                    } else {
                        if (val instanceof java.util.Date) {
                            sqlValues[i] = "'" + ExpressionUtils.toString(val, "yyyyMMdd") + "'";
                        } else {
                            if (val instanceof String) {
                                sqlValues[i] = "'" + ((String)val).replaceAll("'","''") + "'";
                            } else {
                                sqlValues[i] = "'" + ("" + val).replaceAll("'","''") + "'";
                            }
                        }
                    }

                    if (ctx.Dic.containsKey("{$Value}")) ctx.Dic.remove("{$Value}");
                }
            }
            sql += ExpressionUtils.join(sqlValues, ",");
            sql += ")";

            jdbcBase.execute(sql);

        } catch (SQLException ex) {
            if (logger.isErrorEnabled()) logger.error("Error while executing SQL INSERT statement: ", ex);
            if (logger.isErrorEnabled()) logger.error("SQL: " + sql);
            throw ex;
        } finally {
            if (rs!=null) rs.close();
            if (stmt!=null) stmt.close();
        }
    }
}
