/*
 * Holds the per-record state that prepareImportContext builds and the INSERT and UPDATE builders
 * read. It carries the ordered field names, the raw values and SQL types keyed by lowercase name,
 * the expression dictionary, the data source and the * default mapping.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.parsers.ExpressionDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class CSVImportContext {
    public ArrayList<String> FieldNames = new ArrayList<String>();
    public HashMap<String, String> FieldValues = new HashMap<String, String>();
    public  HashMap<String, String> FieldTypes = new HashMap<String, String>();
    public  ExpressionDictionary Dic = new ExpressionDictionary();
    public  DataSourceConfig dsConfig = null;

    public FieldMapping DefaultMapping = null;
}
