/*
 * Exports the rows of a SQL query to XML files: execute looks up the named data source in the
 * current config, runs the query, and writes each row into the import directory as an
 * XMLMetaDocument keyed by column name. Date and timestamp columns are written as yyyyMMddHHmmss
 * text. When a bookmark column is set, the largest value seen in it, starting from the value
 * stored in _bookmark.txt, is written back to that file after the rows are exported.
 */
package eu.fenvatia.ftp4elo.activeimport.database;

import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

public class DatabaseExportAction extends ActionBase
	{

	
	
	
	public DatabaseExportAction()
		{
		
		}
	
	
	public static void main(String[] args)
		{

		}

	
	
	
	
	
	@Override
	public boolean execute(ImportDir importDir, ImportAction action)
		{
		initLogger(importDir);
	// All four settings come from the action; datasource must name a configured data source,
	// otherwise no query runs.
	String dsName=action.getString("datasource");
	String sqlExport=action.getString("sql");
	String idColumn=action.getString("idcolumn");
	String bookmarkColumn=action.getString("bookmarkcolumn");
	
	File bookmarkFile=null;

	
		ELOFtpConfig config=ELOFtpConfig.getCurrentConfig();
		DataSourceConfig dsConfig=null;
		
		for(DataSourceConfig ds : config.getDataSourceConfigs())
			{
			if(ds.getName().equalsIgnoreCase(dsName))
				{
				dsConfig=ds;
				break;
				}
			}
		
		String exportDir=importDir.getPath();
		String bookmarkValue=null;
		
		if(bookmarkColumn!=null&&bookmarkColumn.length()>0)
			{
			// The bookmark file lives in the export directory itself, so each directory keeps its
			// own bookmark.
			bookmarkFile=new File(exportDir,"_bookmark.txt");
			}
		
		if(bookmarkFile!=null&&bookmarkFile.isFile())
			{
			try 
				{
				List<String> allLines=Files.readAllLines(bookmarkFile.toPath(),StandardCharsets.UTF_8);
				// Only the first line holds the bookmark; a read error or an empty file is
				// swallowed and leaves bookmarkValue null, as if no bookmark existed.
				bookmarkValue=allLines.get(0);
				} 
			catch (Exception e) 
				{}
			
			}
		
		
		if(dsConfig!=null)
			{
			ELOJdbcBase jdbcBase=null;
			try
				{
				jdbcBase=new ELOJdbcBase(dsConfig);
				Statement stmt=jdbcBase.getConnection().createStatement();
				// Fixed-width digits with the largest unit first, so the string comparison of
				// bookmark values below matches time order.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
				try(ResultSet rs=stmt.executeQuery(sqlExport))
					{
					
		            ResultSetMetaData md = rs.getMetaData();
		            while(rs.next())
		            	{
		            	XMLMetaDocument xmlMeta=new XMLMetaDocument();
		            	for (int i = 1; i <= md.getColumnCount(); i++)
		            		{
		            		String colName=md.getColumnName(i);
		            		String colString=rs.getString(i);
		            		// A null DATE keeps the null returned by getString.
		            		if(md.getColumnType(i)==Types.DATE&&rs.getDate(i)!=null)
		            			{
		            			colString=sdf.format(rs.getDate(i));
		            			}
		            		else if(md.getColumnType(i)==Types.TIMESTAMP)
		            			{
		            			try 
		            				{
									// A null timestamp throws here; the catch keeps the plain
									// getString value, which is null in that case.
									long d=rs.getTimestamp(i).toInstant().toEpochMilli();
									java.sql.Date d1=new java.sql.Date(d);
									colString=sdf.format(d1);
									} 
		            				catch (Exception e) 
		            				{}
		            			}
		            	
		           
		        			
		            		if(colString!=null&&colString.length()>0)
		            			{
		            			if(colName.equalsIgnoreCase(bookmarkColumn))
		            				{
		            				// Values compare as text ignoring case and the bookmark keeps
		            				// the largest; numbers of different lengths compare as text
		            				// too, so "9" ranks above "10".
		            				if(bookmarkValue==null||colString.compareToIgnoreCase(bookmarkValue)>0)
		            					{
		            					bookmarkValue=colString;
		            					}
		            				}
		            			}
		            		xmlMeta.setMetaKey(colName,colString);
		            		}
		            	String uuid=UUID.randomUUID().toString();
		        		if(idColumn!=null&&idColumn.length()>0)
		        			{
		        			// The id column's value names the file, so rows sharing an id map to
		        			// the same file name; without an id column each row gets a random UUID
		        			// name.
		        			uuid=rs.getString(idColumn);
		        			}
		        		
		        		File exportFile=new File(exportDir,uuid+".xml");
		        		xmlMeta.saveTo(exportFile);
		            	}
		            
					}
				if(bookmarkValue!=null)
					{
					//Save Bookmark
					Files.write(bookmarkFile.toPath(), bookmarkValue.getBytes());
					}

				
				}
			catch(Exception ex)
				{
				if(log.isErrorEnabled())
					{
					log.error("Cannot open JDBC connection: "+ex);
					}
				return false;
				}
			finally
				{
				if(jdbcBase!=null)
					{
					jdbcBase.close();
					}
				}
			}
		else
			{
			if(log.isErrorEnabled())
				{
				log.error("Cannot find data source: "+dsName);
				}
			return false;
			}
				
		return false;
		}

	public void destroy()
		{
		}

	}
