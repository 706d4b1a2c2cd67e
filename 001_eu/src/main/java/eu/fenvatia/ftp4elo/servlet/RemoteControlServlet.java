/*
 * Remote-controls import jobs. A request URL ending in runjob starts the import directory whose
 * alias matches the jobname parameter, one ending in resetjob resets it, and any other URL is
 * answered with 501. Optional idlist values are queued on the matched job before it is run or
 * reset. Every outcome is returned as a small JSON object holding a message, with an HTTP status
 * chosen per case and caching disabled.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteControlServlet extends FTP4ELOServletBase
{

	private static final long serialVersionUID = 1L;

	private ELOFtpConfig	ftpConfig;
	protected Logger		log	= LoggerFactory.getLogger(RemoteControlServlet.class);

	public RemoteControlServlet(final ELOFtpConfig ftpConfig)
	{
		this.ftpConfig = ftpConfig;
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		String url = request.getRequestURL().toString();
		request.getParameter("apikey");
		String jobname = request.getParameter("jobname");
		String[] idlist = request.getParameterValues("idlist");

		int responseCode = HttpServletResponse.SC_OK;
		// The match is on the URL suffix only, e.g. /rc/runjob. Query parameters play no part,
		// because getRequestURL excludes the query string.
		boolean isRunJob = url.endsWith("runjob");
		boolean isResetJob = url.endsWith("resetjob");

		String msg;

		if (isRunJob || isResetJob)
		{
			if (jobname == null || jobname.length() == 0)
			{
				responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				msg = "Missing parameter jobname";
			}
			else
			{
				ImportDir idir = null;

				// This is a linear search with a case-insensitive alias match where the first
				// match wins. If two import dirs share an alias, only the earlier one can be
				// controlled here.
				for (ImportDir dir : ftpConfig.importdirs())
				{
					if (jobname.equalsIgnoreCase(dir.getAlias()))
					{
						idir = dir;
						break;
					}
				}

				if (idir == null)
				{
					responseCode = HttpServletResponse.SC_NOT_FOUND;
					msg = "Unknown import job " + jobname;
				}
				else
				{
					if (!idir.isEnabled())
					{
						responseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
						msg = "Import job " + jobname + " is disabled";
					}
					else
					{
						// IDs are queued before the run/reset branch, so a resetjob request that
						// carries an idlist also enqueues them.
						if (idlist != null)
						{
							idir.addToIdQueue(idlist);
						}
						if (isRunJob)
						{
							// A job without its own thread is driven by the daemon's TaskRunner.
							// The request only sets the run-immediately flag, after first asking
							// the runner whether the job is already running, which yields 302.
							if (idir.getImportDirThread() == null)
							{
								TaskRunner tr = ELOFtpDaemonImpl.getSingleton().getTaskRunner();

								if (tr.isTaskRunning(idir))
								{
									responseCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
									msg = "Import job " + jobname + " is already running";
								}
								else
								{
									log.info("Triggering import job through task: " + idir.getAlias());
									idir.setRunImmediately(true);
									msg = "Import job thread started: " + jobname;
								}
							}
							else
							{
								// A job with a dedicated thread is triggered directly with runNow,
								// unless that thread reports busy.
								if (idir.getImportDirThread().isBusy())
								{
									responseCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
									msg = "Import job " + jobname + " is already running";
								}
								else
								{
									log.info("Triggering import job through thread: " + idir.getAlias());
									idir.getImportDirThread().runNow();
									msg = "Import job thread started: " + jobname;
								}
							}
						}
						else
						{
							idir.reset();
							msg = "Import job has been reset: " + jobname;
						}
					}
				}
			}
		}
		else
		{
			msg = "Unknown action";
			if (log.isWarnEnabled())
			{
				log.warn("Unknown action on remote controller servlet: " + url);
			}
			responseCode = HttpServletResponse.SC_NOT_IMPLEMENTED;
		}

		// Send JSON response
		response.addDateHeader("Expires", 0);
		response.addHeader("Pragma", "no-cache");
		// JSONObject.quote escapes the message, e.g. a jobname containing a double quote, so the
		// body stays valid JSON.
		String json = "{\"message\": " + JSONObject.quote(msg) + "}";
		// The status is set before the writer is obtained and the body is written, so it is
		// applied before the response is committed.
		response.setStatus(responseCode);
		Writer writer = response.getWriter();
		writer.append(json);
		writer.close();
	}
}
