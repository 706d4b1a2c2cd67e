/*
 * Loads the workspaces found under a configuration directory and routes named queries to them.
 * init must run after construction to fill the workspace map. executeQuery then resolves a
 * workspace, its config, a connection and a query by lowercased name, and runs the query through
 * that connection. The last constructed instance is reachable through getInstance, and destroy
 * releases the connections of every workspace.
 */
package eu.fenvatia.datagateway;

import java.io.File;
import java.util.HashMap;

public class MainContext {
	private File configDir = null;
	private WorkspaceCollection workspaces = new WorkspaceCollection();
	/**
	 * Set by each constructor call, so getInstance returns the latest instance, or null before any
	 * has been built.
	 */
	private static MainContext singleton = null;
	
	public MainContext(File configDir) {
		this.configDir = configDir;
		singleton = this;
	}
	
	public static MainContext getInstance() {
		return singleton;
	}
	
	public WorkspaceCollection workspaces() {
		return workspaces;
	}
	
	public void destroy() {
		for (Workspace ws : workspaces.values()) {
			ws.destroy();
		}
	}
	
	public int getQueryCount() {
		int ret = 0;
		for (Workspace ws : workspaces.values()) {
			ret += ws.queries().size();
		}
		return ret;
	}
	
	public void init() throws Exception {
		File dataSourcesFile = new File(configDir, "dataSources.json");
		
		// Without dataSources.json at the top, each subdirectory is its own workspace, keyed by
		// its lowercased name. With the file present, the whole directory becomes one workspace
		// named ddi.
		if (!dataSourcesFile.isFile()) {
			for (File dir : configDir.listFiles()) {
				if (dir.isDirectory()) {
					String wsName = dir.getName();
					
					Workspace ws = new Workspace(dir);
					ws.init();
					
					workspaces.put(wsName.toLowerCase(), ws);
				}
			}
		} else {
			String wsName = "ddi";
			
			Workspace ws = new Workspace(configDir);
			ws.init();
			
			ws.setName(wsName);
			
			workspaces.put(wsName, ws);
		}
	}
	
	public ResultAndStatement executeQuery(String workspaceName, String configName, String queryName, HashMap<String, String[]> parameters) throws Exception {
		ResultAndStatement rs = null;
				
		workspaceName = workspaceName.toLowerCase();
		configName = configName.toLowerCase();
		queryName = queryName.toLowerCase();
		
		Workspace ws = workspaces.get(workspaceName);
		
		if (ws != null) {
			Config config = ws.configs().get(configName);
			DBConnection connection = ws.requestConnection(configName);
			
			Query query = ws.queries().get(queryName);
			
			if (query == null) {
				// Lets try to find the query by an alternative name
				query = ws.queries().getByAltName(queryName);
			}
			
			if (connection != null) {
				if (query != null) {
					rs = connection.executeQuery(query, parameters, config);
				} else {
					throw new Exception("Query " + queryName + " invalid.");
				}
			} else {
				throw new Exception("Connection " + configName + " invalid.");
			}	
		} else {
			throw new Exception("Workspace " + workspaceName + " invalid.");
		}
		
		
		return rs;
	}
}
