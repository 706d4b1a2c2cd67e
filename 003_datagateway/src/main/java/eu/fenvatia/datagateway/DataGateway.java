/*
 * Servlet that sends each GET and POST request to one of a handful of actions, all working on a
 * MainContext loaded from a configuration directory. init finds the directory, from the
 * constructor argument or a JNDI entry, then builds and initializes the context. destroy tears the
 * context down, and reload runs destroy and then init. processRequest picks the action and writes
 * a plain or JSON answer. For "exec" it hands the request to execQuery, which gathers the request
 * parameters, runs the named query and streams the rows as JSON to a writer or as XML to a byte
 * stream. A failure in any request turns into a 500 answer carrying the exception text, and the
 * stack trace is logged.
 */
package eu.fenvatia.datagateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.fenvatia.datagateway.requests.ExecQueryRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main servlet
 */
public class DataGateway extends HttpServlet {

	private static final long serialVersionUID = -6245794752627960784L;

	private static final Logger log = LoggerFactory.getLogger(DataGateway.class);

	public DataGateway() {
	}

	public DataGateway(String webAppConfigDir) {
		this.webAppConfigDir = webAppConfigDir;
	}

	/**
	 * Built in init and set back to null by destroy; the queries and exec actions read workspaces
	 * and run queries through it.
	 */
	private MainContext mainContext = null;

	/**
	 * Set by the second constructor; when it is left empty, init reads it from the JNDI
	 * environment.
	 */
	private String webAppConfigDir = null;

	/**
	 * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws jakarta.servlet.ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = null;
		ServletOutputStream stream = null;
		try {
			String queryString = request.getQueryString();
			String action = request.getParameter("action");
			// Without an action parameter, the part of the query string before the first "&" names
			// the action, so "?ping&x=1" gives "ping" and "?reload" gives "reload". A missing
			// query string leaves action null, which falls through to the status page.
			if (action == null || action.length() == 0) {
				if (queryString != null && queryString.contains("&")) {
					action = queryString.substring(0, queryString.indexOf("&"));
				} else {
					action = queryString;
				}
			}
			if ("ping".equalsIgnoreCase(action)) {
				out = response.getWriter();
				out.println("PING");
			} else if ("reload".equalsIgnoreCase(action)) {
				this.reload();
				response.setContentType("text/plain;charset=UTF-8");
				out = response.getWriter();
				out.println("Configuration reloaded");
			} else if ("queries".equalsIgnoreCase(action)) {
				out = response.getWriter();
				String workspaceName = request.getParameter("workspace");
				Workspace ws = null;
				// A workspace name that is empty or not found leaves ws null, and then every
				// workspace is exported. Each workspace appears under its name with a list of
				// query info maps.
				if (!Tools.isEmptyString(workspaceName)) {
					ws = this.mainContext.workspaces().get(workspaceName);
				}
				HashMap<String, Object> wsExport = new HashMap<String, Object>();
				for (Workspace workspace : this.mainContext.workspaces().values()) {
					if (ws == null || ws.equals(workspace)) {
						ArrayList<Map<String, Object>> queries = new ArrayList<Map<String, Object>>();
						for (Query q : workspace.queries().values()) {
							queries.add(q.toInfoObject());
						}
						wsExport.put(workspace.getName(), queries);
					}
				}
				Gson gson = new GsonBuilder().create();
				out.println(gson.toJson(wsExport));
				return;
			} else if ("exec".equalsIgnoreCase(action)) {
				response.setContentType("text/plain;charset=UTF-8");
				ExecQueryRequest erq = new ExecQueryRequest(request);
				// A response allows only one of getWriter and getOutputStream, so JSON takes the
				// writer and every other format takes the raw stream. execQuery receives both and
				// uses the one that matches the format.
				if (erq.isJsonRequest()) {
					out = response.getWriter();
				} else {
					stream = response.getOutputStream();
				}

				this.execQuery(erq, stream, out, request);
			} else if ("write".equalsIgnoreCase(action)) {
				InputStream is = null;
				try {
					is = request.getInputStream();
					JSONTokener tokener = new JSONTokener(is);
					JSONArray tableArray = new JSONArray(tokener);
					for (int i = 0; i < tableArray.length(); i++) {
						JSONObject tableObj = tableArray.getJSONObject(i);
						String tableName = (String) tableObj.get("tableName");
						JSONArray colArray = tableObj.getJSONArray("columns");
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}

			} else {
				response.setContentType("text/plain;charset=UTF-8");
				out = response.getWriter();
				out.println("SimpleDataGateway is active and loaded");
				String remoteUser = request.getRemoteUser();
				out.println("");
				if (remoteUser != null && remoteUser.length() > 0) {
					out.println("Logged in user: " + request.getRemoteUser());
					out.println("DataReader: " + request.isUserInRole("dataReader"));
					out.println("DataWriter: " + request.isUserInRole("dataWriter"));
				} else {
					out.println("No user logged in");
				}
			}
		} catch (Exception ex) {
			// An exception thrown before either output was obtained still needs a target, so the
			// writer is fetched here. When only the stream exists, it is wrapped in an
			// auto-flushing UTF-8 PrintWriter instead.
			if (out == null && stream == null) {
				out = response.getWriter();
			}
			response.setStatus(500);
			// the client gets the error, the stack trace goes to the log
			log.error("Data gateway request failed", ex);
			(out != null ? out : new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), true)).println(ex);
		} finally {
			// Whichever outputs were opened are closed here, also after the early return from the
			// queries branch.
			if (out != null) {
				out.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
	}

	public void destroy() {
		if (this.mainContext != null) {
			this.mainContext.destroy();
			this.mainContext = null;
		}
	}

	/**
	 * The directory must exist as a directory before MainContext is built. A failure in its init
	 * is wrapped so the container sees a ServletException.
	 */
	public void init() throws ServletException {
		if (this.webAppConfigDir == null || this.webAppConfigDir.length() == 0) {
			this.webAppConfigDir = this.getContextEnv("webappconfigdir", null);
		}
		if (this.webAppConfigDir == null || this.webAppConfigDir.isEmpty()) {
			throw new ServletException("Missing config parameter webappconfigdir");
		}
		File configDir = new File(this.webAppConfigDir);
		if (!configDir.isDirectory()) {
			throw new ServletException("Config directory " + configDir.toString() + " does not exist");
		}
		this.mainContext = new MainContext(configDir);
		try {
			this.mainContext.init();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Any lookup failure, including a missing JNDI context or a value that is not a String, is
	 * swallowed and yields def.
	 */
	protected String getContextEnv(String paramName, String def) {
		String ret = def;
		try {
			Context context = new InitialContext();
			ret = (String) context.lookup("java:comp/env/" + paramName);
		} catch (Exception ex) {
		}
		return ret;
	}

	public void execQuery(ExecQueryRequest erq, OutputStream os, PrintWriter out, HttpServletRequest request)
			throws ServletException {
		String dialect;

		dialect = erq.getDialect();
		erq.getCharacterEncoding();
		// Workspace, config and query names are all required, and these checks run before any
		// parameters are copied or the database is touched.
		if (Tools.isEmptyString(erq.getWorkspace())) {
			throw new ServletException("No workspace specified");
		}
		if (Tools.isEmptyString(erq.getConfig())) {
			throw new ServletException("No config/datasource specified");
		}
		if (Tools.isEmptyString(erq.getQuery())) {
			throw new ServletException("No query specified");
		}
		ResultAndStatement rs = null;

		// extract query parameters from request
		HashMap<String, String[]> hmParameters = new HashMap<String, String[]>();

		// Every request parameter, including action and the names checked above, is passed on to
		// the query. Values under a name already present are appended after the earlier ones, so
		// ["a"] followed by ["b","c"] gives ["a","b","c"].
		Set<Map.Entry<String, String[]>> eset = request.getParameterMap().entrySet();
		Iterator<Map.Entry<String, String[]>> it = eset.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String[]> entry = it.next();
			String paramName = entry.getKey();
			String[] values = entry.getValue();
			if (!hmParameters.containsKey(paramName)) {
				hmParameters.put(paramName, values);
			} else {
				if (values.length > 0) {
					String[] currArr = hmParameters.get(paramName);
					String[] newArr = new String[currArr.length + values.length];
					System.arraycopy(currArr, 0, newArr, 0, currArr.length);
					System.arraycopy(values, 0, newArr, currArr.length, values.length);
					hmParameters.put(paramName, newArr);
				}
			}
		}

		try {
			rs = this.mainContext.executeQuery(erq.getWorkspace(), erq.getConfig(), erq.getQuery(), hmParameters);
			if (erq.isJsonRequest()) {
				// A dialect starting with "ndo" switches the JSON output to an object with
				// "schema" and "data" keys instead of a bare array. A request that is neither JSON
				// nor XML writes no rows.
				boolean isNdoDialect = dialect != null && dialect.startsWith("ndo");
				JSONConverter.convertToJSON(rs.getResultSet(), out, erq.isSchemaObject(), isNdoDialect, dialect,
						erq.getLanguage());
			} else if (erq.isXmlRequest()) {
				XMLConverter.convertToXML(rs.getResultSet(), os, erq.getRootElement(), erq.getRecordElement());
			}

		} catch (Exception ex) {
			throw new ServletException(ex);
		} finally {
			// The result and its statement are closed even when conversion fails. An error during
			// close is dropped, so it cannot replace the original exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.hashCode();
				}
			}
		}
	}

	/**
	 * The context is rebuilt from the same directory, because destroy does not clear
	 * webAppConfigDir.
	 */
	public void reload() throws ServletException {
		this.destroy();
		this.init();
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws jakarta.servlet.ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Simple Data gateway (SDG)";
	}

}
