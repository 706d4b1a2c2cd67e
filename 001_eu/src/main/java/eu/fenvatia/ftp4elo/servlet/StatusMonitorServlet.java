/*
 * Reports the state of the daemon's repositories and its configured import jobs. processRequest
 * builds one JSON object into a StringWriter, holding request flags, an empty service object, a
 * repositories array and an importjobs array. It then does one of three things: sends that object
 * as JSON, optionally pretty-printed with Gson; for a URL ending in /reset, zeroes every import
 * job's counters and answers OK; or otherwise embeds the JSON in the script block of a small HTML
 * page. includeDisabled is fixed to false, so disabled repositories and jobs are skipped, and the
 * error parameter narrows import jobs to those with errors or warnings.
 */
package eu.fenvatia.ftp4elo.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.ELOFtpRepository;
import eu.fenvatia.ftp4elo.ELOFtpRepositoryImpl;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONWriter;

public class StatusMonitorServlet extends FTP4ELOServletBase
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Supplies the import dirs for both the status listing and the reset action. When it is null,
	 * the importjobs array is written empty.
	 */
	private ELOFtpConfig		ftpConfig			= null;

	public StatusMonitorServlet(final ELOFtpConfig ftpConfig)
	{
		this.ftpConfig = ftpConfig;
	}

	/**
	 * Handles the HTTP
	 * <code>GET</code> method.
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
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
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
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	@Override
	public String getServletInfo()
	{
		return "StatusMonitor Servlet";
	}

	/**
	 * scriptData is inserted verbatim between the script tags, so the status JSON appears in the
	 * page source.
	 */
	private void sendHeader(final PrintWriter writer, final String scriptData)
	{
		writer.append("<html>");
		writer.append("<head>");
		writer.append("<title>FTP4ELO Status page</title>");
		writer.append("<style type=\"text/css\">\r\n");
		writer.append("body,td,th { font-family: arial,verdana; font-size: 10pt; }");
		writer.append("tr.StatusOnline { background-color: #00ff00; }");
		writer.append("tr.StatusOffline { background-color: #ff0000; }");
		writer.append("</style>\r\n");
		writer.append("<script language=\"JavaScript\">\r\n");
		writer.append(scriptData);
		writer.append("</script>\r\n");
		writer.append("</head>\r\n");
		writer.append("<body>\r\n");
		writer.append("<h3>FTP4ELO Status page</h3>");
	}

	private void sendFooter(final PrintWriter writer)
	{
		writer.append("</body>");
		writer.append("</html>");
	}

	/**
	 * Writes "service" as an empty object, so the key is always present in the output.
	 */
	private void sendServiceStatusInfo(final JSONWriter json, final boolean includeDisabled) throws JSONException
	{
		json.key("service");
		json.object();
		json.endObject();
	}

	private void sendRepositoryStatusInfo(final JSONWriter json, final boolean includeDisabled) throws JSONException
	{
		// If the daemon singleton or its repository map is null, an empty array is still written,
		// which keeps the JSON shape the same.
		ELOFtpDaemonImpl daemon = ELOFtpDaemonImpl.getSingleton();
		json.key("repositories");
		json.array();
		if (daemon != null && daemon.getRepositories() != null)
		{
			for (Map.Entry<String, ELOFtpRepository> rep : daemon.getRepositories().entrySet())
			{
				// The precondition is that every repository value is an ELOFtpRepositoryImpl. Any
				// other type throws ClassCastException here.
				ELOFtpRepositoryImpl repImpl = (ELOFtpRepositoryImpl) rep.getValue();
				if (!repImpl.getConfig().isEnabled() && !includeDisabled)
				{
					continue;
				}
				json.object();
				json.key("alias").value(rep.getKey());
				json.key("enabled").value(repImpl.getConfig().isEnabled());
				json.key("type").value(repImpl.getConfig().getType());
				json.key("repositoryurl").value(repImpl.getConfig().getRepositoryUrl());
				// The online value comes from the repository's user manager at request time, not
				// from the config.
				json.key("online").value(rep.getValue().getUserManager().isOnline());
				json.endObject();
			}
		}
		json.endArray();
	}

	private void sendImportDirStatusInfo(final JSONWriter json, final boolean includeDisabled, final boolean onlyError) throws JSONException
	{
		json.key("importjobs");
		json.array();
		if (ftpConfig != null && ftpConfig.importdirs() != null)
		{

			// The pattern is a compact timestamp without separators. One instance is created per
			// call and reused for every job in the loop.
			SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMddHHmmss");

			for (ImportDir idir : ftpConfig.importdirs())
			{
				if (!idir.isEnabled() && !includeDisabled)
				{
					continue;
				}

				int fileCount = 0;
				int errorFileCount = 0;

				boolean fileBasedJob = false;
				try
				{
					// Any exception from the file-based check is treated as "not file-based", so
					// one faulty job does not break the whole report.
					fileBasedJob = idir.isFiledBasedJob();
				}
				catch (Exception x)
				{
					fileBasedJob = false;
				}
				File dir;
				// The counters are read below, with index 0 taken as the error-file count and
				// index 1 as the general file count.
				ExtensionFilter extFilter = new ExtensionFilter(new String[] { ".err", "*" }, true, 1);

				if (idir.getPath() != null && idir.getPath().length() > 0)
				{
					dir = new File(idir.getPath());
					// If the path is not a directory, listing is skipped, but the counters are
					// still read from this fresh filter.
					if (dir.isDirectory())
					{
						// the filter counts the files while listing
						dir.listFiles(extFilter);
					}

					fileCount = extFilter.getCounters()[1];
					errorFileCount = extFilter.getCounters()[0];
				}

				String statusCode = "OK";
				boolean notOk = false;

				// Error takes precedence over Warning. For example, errorCount 0 with one .err
				// file and warnCount 3 gives Error, while no errors, no .err files and warnCount 2
				// gives Warning.
				if (idir.getErrorCount() > 0 || errorFileCount > 0)
				{
					statusCode = "Error";
					notOk = true;
				}
				else if (idir.getWarnCount() > 0)
				{
					statusCode = "Warning";
					notOk = true;
				}

				// With error=1, OK jobs are dropped only after their directory has been scanned.
				if (onlyError && !notOk)
				{
					continue;
				}

				json.object();
				json.key("alias").value(idir.getAlias());
				json.key("enabled").value(idir.isEnabled());
				json.key("taskScheduler").value(idir.isEnableTaskScheduler());
				json.key("fileBasedJob").value(fileBasedJob);
				json.key("path").value(idir.getPath());
				json.key("fileCount").value(fileCount);
				json.key("importCount").value(idir.getImportCount());
				json.key("errorCount").value(idir.getErrorCount());
				json.key("warnCount").value(idir.getWarnCount());
				json.key("errorFileCount").value(errorFileCount);
				json.key("jobGroup").value(idir.getJobGroup());
				json.key("loggerName").value(idir.getLoggerName());
				json.key("description").value(idir.getDescription());
				json.key("interval").value(idir.getInterval());
				json.key("actionCount").value(idir.actions().size());
				// lastFinishTime is omitted when unset, and so are the history arrays when their
				// queues are empty, so clients must treat these keys as optional.
				if (idir.getLastFinishTime() != null)
				{
					json.key("lastFinishTime").value(sdfIso.format(idir.getLastFinishTime()));
				}
				json.key("status").value(statusCode);
				if (idir.getErrorQueue().size() > 0)
				{
					json.key("errorHistory");
					json.array();
					for (String str : idir.getErrorQueue())
					{
						json.value(str);
					}
					json.endArray();
				}
				if (idir.getWarnQueue().size() > 0)
				{
					json.key("warnHistory");
					json.array();
					for (String str : idir.getWarnQueue())
					{
						json.value(str);
					}
					json.endArray();
				}
				json.endObject();
			}
		}
		json.endArray();
	}

	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter writer = null;

		try
		{
			String url = request.getRequestURL().toString();
			String prettyParam = request.getParameter("pretty");
			String errorParam = request.getParameter("error");

			// URL suffixes pick the mode: /json gives JSON, /reset resets counters, and anything
			// else gives HTML.
			boolean isJsonReq = url.endsWith("/json");
			boolean isResetReq = url.endsWith("/reset");
			boolean includeDisabled = false;
			// The flags accept 1 or true in any letter case. Any other value, or no value, means
			// false.
			boolean onlyError = (errorParam != null && ("1".equalsIgnoreCase(errorParam) || "true".equalsIgnoreCase(errorParam)));
			boolean pretty = (prettyParam != null && ("1".equalsIgnoreCase(prettyParam) || "true".equalsIgnoreCase(prettyParam)));

			StringWriter sw = new StringWriter();
			JSONWriter json = new JSONWriter(sw);

			json.object();

			json.key("request");
			json.object();
			json.key("onlyError").value(onlyError);
			json.endObject();

			if (isJsonReq)
			{
				response.setContentType("application/json");
			}

			// These headers are set for every mode so that no cached copy of live status is
			// reused.
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "no-cache");

			// The writer is obtained after the content type is set, so that type, including its
			// charset handling, applies to the output.
			writer = response.getWriter();

			// The sections are emitted in this order because JSONWriter writes keys sequentially
			// into the open object.
			sendServiceStatusInfo(json, includeDisabled);

			sendRepositoryStatusInfo(json, includeDisabled);

			sendImportDirStatusInfo(json, includeDisabled, onlyError);

			json.endObject();

			if (isJsonReq)
			{
				String jsonString = sw.toString();

				try
				{
					if (pretty)
					{
						JsonParser parser = new JsonParser();
						// The compact JSON is re-parsed and re-serialized with indentation. On any
						// failure, the compact string is sent unchanged.
						JsonObject jo = parser.parse(jsonString).getAsJsonObject();
						Gson gson = new GsonBuilder().setPrettyPrinting().create();
						jsonString = gson.toJson(jo);
					}
				}
				catch (Exception ignore)
				{
				}
				writer.append(jsonString);
			}
			else
			{
				if (isResetReq)
				{
					// The full JSON has already been built but is not sent here. Counters are
					// reset for every configured job, whether enabled or disabled.
					for (ImportDir idir : ftpConfig.importdirs())
					{
						idir.resetCounters();
					}
					writer.append("OK");
					return;
				}
				sendHeader(writer, sw.toString());
				// Echoes the caller's connection details, and a null value prints as "null".
				writer.append("Remote-Addr: " + request.getRemoteAddr() + "<br/>");
				writer.append("Remote-User: " + request.getRemoteUser() + "<br/>");
				writer.append("Scheme: " + request.getScheme() + "<br/>");
				writer.append("Auth-Type: " + request.getAuthType() + "<br/>");
				sendFooter(writer);
			}
		}
		catch (JSONException jex)
		{
			// Errors from building the JSON reach the container as a ServletException.
			throw new ServletException("Error generating JSON", jex);
		}
		finally
		{
			// writer is still null if an exception occurs before getWriter, and this guard skips
			// the close in that case.
			if (writer != null)
			{
				writer.close();
			}
		}
	}
}
