/*
 * Streams a JDBC result set as JSON through org.json's JSONWriter, flushing the writer after the
 * schema and after each row. An optional schema object maps each column name to a type label. Each
 * row becomes an object keyed by column name, with every value read according to its SQL type. The
 * language argument and the letters of the dialect string choose how numbers and dates are
 * formatted and whether the schema is written. The output is either a bare array or, when
 * useNamedObject is set, an object with "schema" and "data" keys.
 */
package eu.fenvatia.datagateway;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONWriter;

public class JSONConverter {
	

	/**
	 * rs is read through to its end and the writer is flushed, but neither is closed here.
	 */
	public static void convertToJSON(ResultSet rs, Writer writer,boolean schemaObject,boolean useNamedObject, String dialect, String language) throws SQLException, JSONException, IOException
	{
		ResultSetMetaData rsmd = rs.getMetaData();
		ResultSetWrapper rsw = new ResultSetWrapper(rs);
		
		
		DateFormat sdf = null;
		NumberFormat nf = null;
		// A language turns every DOUBLE, DECIMAL and FLOAT value into a locale string with exactly
		// two decimals and no grouping. For example, 1234.5 becomes "1234,50" for "de" and
		// "1234.50" for "en". Dates get that locale's medium date style.
		if(language != null){
			Locale locale = new Locale(language);
	 		nf = NumberFormat.getInstance(locale);
			nf.setGroupingUsed(false);
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		}
		// The dialect is tested with contains. Any dialect holding "i" uses the compact
		// yyyyMMddHHmmss pattern for dates and timestamps, replacing the language style. Any
		// dialect holding "s" forces the schema, so "ndos" gives a named object that includes the
		// schema.
		if(dialect != null){
			if(dialect.contains("i")){
				sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			}
			if(dialect.contains("s")){
				schemaObject = true;
			}
		}
		JSONWriter json = new JSONWriter(writer);
		
		if(!useNamedObject){
			json.array();
		}else{
			json.object();
		}

		// In array mode the schema object is the first element of the same array that holds the
		// rows.
		if(schemaObject){
			if(useNamedObject){
				json.key("schema");
			}
			json.object();
			for(int i = 1; i <= rsmd.getColumnCount(); i++){
				String column_name = rsmd.getColumnName(i);
				Object val = null;
				json.key(column_name);
				if(rsmd.getColumnType(i) == java.sql.Types.ARRAY){
					val = "Array";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.BIGINT){
					val = "BigInt";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.BOOLEAN){
					val = "Boolean";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.BLOB){
					val = "Blob";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.DOUBLE){
					val = "Double";
				}else if(rsmd.getColumnType(i) == java.sql.Types.DECIMAL){
					val = "Decimal";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.FLOAT){
					val = "Float";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.INTEGER){
					val = "Integer";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.NVARCHAR){
					val = "String";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.VARCHAR){
					val = "String";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.TINYINT){
					val = "Short";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.SMALLINT){
					val = "Short";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.DATE){
					val = "Date";
				}
				else if(rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP){
					val = "Timestamp";
				}
				else{
					val = "Object";
				}
				json.value(val);
			}
			json.endObject();
			writer.flush();
		}
		if(useNamedObject){
			json.key("data");
			json.array();
		}

		while (rs.next()){
			json.object();
			for(int i = 1; i <= rsmd.getColumnCount(); i++){
				boolean keyWritten = false;
				try{
					String column_name = rsmd.getColumnName(i);
					json.key(column_name);
					keyWritten = true;
					Object val = null;
					if(rsmd.getColumnType(i) == java.sql.Types.ARRAY){
					 val = rs.getArray(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.BIGINT){
					 val = rs.getLong(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.BOOLEAN){
					 val = rs.getBoolean(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.BLOB){
					 val = rs.getBlob(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.DOUBLE){
						double d = rs.getDouble(i);
						if(nf != null)
					 val = nf.format(d);
						else
					 val = rs.getDouble(i);
					}else if(rsmd.getColumnType(i) == java.sql.Types.DECIMAL){
						// The BigDecimal is checked for null first. Without a number format, the
						// column is read again with getDouble.
						BigDecimal bd = rs.getBigDecimal(i);
						if(bd != null){
							double d = bd.doubleValue();
							if(nf != null)
						 val = nf.format(d);
							else
						 val = rs.getDouble(i);
						}else{
							val = null;
						}
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.FLOAT){
						float f = rs.getFloat(i);
						if(nf != null)
					 val = nf.format(f);
						else
					 val = rs.getFloat(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.INTEGER){
					 val = rs.getInt(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.NVARCHAR){
					 val = rs.getNString(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.VARCHAR){
					 val = rs.getString(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.TINYINT){
					 val = rs.getInt(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.SMALLINT){
					 val = rs.getInt(i);
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.DATE){
						// The value is copied into a java.util.Date only to feed the formatter;
						// without a formatter, the JDBC object itself goes to the writer.
						if(rs.getDate(i) != null){
							Date dat = new Date();
							dat.setTime(rs.getDate(i).getTime());
						 	if(sdf != null)
							 	val = sdf.format(dat);
							else
					 val = rs.getDate(i);
						}
						else
						val = null;
					}
					else if(rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP){
						if(rs.getTimestamp(i) != null){
							Date dat = new  Date();
							dat.setTime(rs.getTimestamp(i).toInstant().toEpochMilli());
						 	if(sdf != null)
							 	val = sdf.format(dat);
							else
							 val = rs.getTimestamp(i);
						}
						else{
						val = null;
						}
					}
					else{
						val = rs.getObject(i);
					}
					// Primitive getters return 0 or false for SQL NULL, so wasNull turns those
					// results back into JSON null.
					if(rs.wasNull())
						val = null;
					json.value(val);
				}catch(Exception e){
					// a value that cannot be read is null, so the writer expects the next key
					if(keyWritten)
						json.value(null);
				}
				
			}
			json.endObject();
			writer.flush();
		}
		// Closes either the bare array or the "data" array; for the named form, the enclosing
		// object is closed next.
		json.endArray();
		if(useNamedObject){
			json.endObject();
		}
		writer.flush();
	}
}
