/*
 * Loads one workspace from a directory: its database configs, then the SQL queries in its queries
 * subdirectory, and it caches one connection per config name on demand. init must be called before
 * configs or queries hold anything. Configs come from dataSources.json when server.xml sits next
 * to it, otherwise from each XML file. Queries come from .sql and .txt files whose -- lines may
 * set addquotes and altname.
 */
package eu.fenvatia.datagateway;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class Workspace {	
	/**
	 * Random per instance, so two workspaces loaded from the same directory still differ.
	 */
	private String id = UUID.randomUUID().toString();
	private File configDir = null;
	private String name = null;
	private ConfigCollection configs = new ConfigCollection();
	private QueryCollection queries = new QueryCollection();
	private DBConnectionCollection connections = new DBConnectionCollection();

	private boolean ddiConfigMode = false;
	
	
	public Workspace(File configDir) {
		this.configDir = configDir;
	}
	
	public void init() throws Exception {
		initConfigs();
		initQueries();
	}
	
	/**
	 * A thrown SQLException is ignored, so one failing connection does not stop the rest from
	 * being destroyed.
	 */
	public void destroy() {
		for (DBConnection connection : connections.values()) {
			try {
				connection.destroy();
			} catch (SQLException sex) {
				sex.hashCode();
			}
		}
	}
	
	
	
	@SuppressWarnings("serial")
	private void initConfigs() throws Exception {
		File serverConfigFile = new File(configDir, "server.xml");
		File dataSourcesFile = new File(configDir, "dataSources.json");
		
		// Both files are required for the JSON mode. In that mode configs are keyed by the name
		// given in the JSON, which is not lowercased.
		if (serverConfigFile.isFile() && dataSourcesFile.isFile()) {
			setDdiConfigMode(true);
			
			Gson gson = new Gson();
			
			String json = readFile(dataSourcesFile, "utf-8");
			
			Type listType = new TypeToken<ArrayList<Config>>(){}.getType();
			ArrayList<Config> configArray = gson.fromJson(json, listType);
			
			for (Config config : configArray) {
				configs.put(config.getName(), config);
			}
		} else {
			for (File file : configDir.listFiles()) {
				String name = file.getName().toLowerCase();

				if (file.isFile() && name.endsWith(".xml")) {
					String configName = getFileNameWithoutExtension(name);

					Config config = Config.load(file);

					config.setName(configName);
					config.setParentWorkspace(this);

					// Unencrypted configs are written back to their file; a failing save is
					// ignored and the config is still registered.
					if (!config.isEncrypted()) {
						try {
							config.save(file);
						} catch (Exception ex) {
							ex.hashCode();
						}
					}

					configs.put(configName.toLowerCase(), config);
				}
			}
		}
	}
	

	/**
	 * Returns the trimmed text after one or more ':' or '=' that follow paramName, or null when
	 * nothing matches; "--altname=a,b" gives "a,b". Trimming also drops a trailing carriage return
	 * from CRLF files.
	 */
	private String extractParameter(String txt, String paramName) {
		Pattern p = Pattern.compile("(?i)" + paramName + "([\\:=]+)(.+)$");
		Matcher m = p.matcher(txt);

		String ret = null;

		if (m.find()) {
			ret = m.group(2).trim();
		}

		return ret;
	}
	
	private void initQueries() throws IOException {
		File queryDir = new File(configDir,"queries");
		
		if (!queryDir.isDirectory()) {
			queryDir.mkdir();
		}
		
		for (File file : queryDir.listFiles()) {
			String name = file.getName().toLowerCase();
			
			if (file.isFile() && (name.endsWith(".sql") || name.endsWith(".txt"))) {
				String queryName = getFileNameWithoutExtension(name);
				Query query = new Query();
				
				String sqlText = readFile(file, "utf-8");
				
				String[] lines = sqlText.split(Pattern.quote("\n"));
				
				for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
					// Spaces are removed and the line is lowercased before matching. So "--
					// AddQuotes : False" becomes "--addquotes:false", and alternative names are
					// stored lowercased and without spaces.
					String line = lines[lineIdx].replace(" ","").toLowerCase();
					
					if (line.startsWith("--")) {
						String[] parameters = new String[] {
							Query.ADDQUOTES_PARAMETER,
							Query.ALT_NAME_PARAMETER
						};
						
						for (int x = 0; x < parameters.length; x++) {
							if (line.contains(parameters[x])) {
								
								String paramValue = extractParameter(line, parameters[x]);
								
								if (paramValue != null && paramValue.length() != 0) {
									if (x == 0) {
										// Any value containing false turns quoting off; every
										// other nonempty value turns it on.
										if (paramValue.contains("false")) {
											query.setAddQuotes(false);
										} else {
											query.setAddQuotes(true);
										}
									} else if (x == 1) {
										String[] names = new String[] {
												paramValue
										};
										
										if (paramValue.contains(",")) {
											names = paramValue.split(Pattern.quote(","));
										}
										
										// When both separators appear, the ';' split runs last and
										// wins, so "a,b;c" gives "a,b" and "c".
										if (paramValue.contains(";")) {
											names = paramValue.split(Pattern.quote(";"));
										}
																				
										query.getAlternativeNames().addAll(Arrays.asList(names));
									}
								}
							}
						}
					}
				}
				
				query.setName(queryName);
				// The whole file text, header comments included, is stored as the SQL; the
				// modification time is kept for Query.isOutdated.
				query.setSql(sqlText);
				query.setFile(file);
				query.setLastModified(file.lastModified());
				
				queries.put(queryName.toLowerCase(),query);
			}
		}
	}
	
	public ConfigCollection configs() {
		return configs;
	}
	
	public DBConnectionCollection connections() {
		return connections;
	}
	
	public QueryCollection queries() {
		return queries;
	}
	
	
	/**
	 * Cuts at the last dot, so "daily.report.sql" gives "daily.report"; a name without a dot is
	 * returned unchanged.
	 */
	private String getFileNameWithoutExtension(String fileName) {
		String ret = fileName;
		
		if (ret.contains(".")) {
			ret = ret.substring(0,ret.lastIndexOf("."));
		}
		
		return ret;
	}
	
	/**
	 * Names are lowercased. The first request for a name builds a DBConnection from the config
	 * under it and caches it, so later calls share that connection.
	 */
	public DBConnection requestConnection(String connectionName) {
		DBConnection connection = null;
		
		connectionName = connectionName.toLowerCase(); 
		
		connection = connections.get(connectionName);
		
		if (connection == null) {
			Config cfg = configs.get(connectionName);
			connection = new DBConnection(cfg);
			connections.put(connectionName, connection);
		}
		
		return connection;
	}
	
	private String readFile(File file, String encoding) throws IOException {
		StringBuilder fileData = new StringBuilder();
		
		try (InputStream inputStream = new FileInputStream(file);) {
			BOMInputStream bomInputStream = new BOMInputStream(inputStream);
			
			// A leading byte order mark is skipped, and when one is found its charset replaces the
			// given encoding.
			ByteOrderMark bom = bomInputStream.getBOM();
			String charsetName = bom == null ? encoding : bom.getCharsetName();
			
			try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(bomInputStream), charsetName);
			) {	
				char[] buf = new char[1024];
				
				int numRead = 0;
				
				while ((numRead = reader.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
					buf = new char[1024];
				}
			}
		}
		
		return fileData.toString();
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isDdiConfigMode() {
		return ddiConfigMode;
	}

	public void setDdiConfigMode(boolean ddiConfigMode) {
		this.ddiConfigMode = ddiConfigMode;
	}
	
	public String getId() {
		return id;
	}
}
