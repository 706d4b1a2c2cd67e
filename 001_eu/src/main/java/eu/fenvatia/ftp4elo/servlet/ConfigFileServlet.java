package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers the configuration files (see {@link ELOFtpConfig#getConfigFileList()}) as one ZIP
 * archive (GET /config.zip). Access is guarded by the container's security constraint.
 */
public class ConfigFileServlet extends FTP4ELOServletBase
{
	private static final long serialVersionUID = 1L;

	private ELOFtpConfig	ftpConfig;
	protected Logger		log	= LoggerFactory.getLogger(ConfigFileServlet.class);

	public ConfigFileServlet(final ELOFtpConfig ftpConfig)
	{
		this.ftpConfig = ftpConfig;
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		// Built in memory first, so that an error gives a clean 500 instead of a broken archive
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// makeZipFile fills bos completely before any header is set; its return value is only used
		// as the Last-Modified time.
		long lastModified = ftpConfig.makeZipFile(bos);
		if (log.isDebugEnabled())
		{
			log.debug("Sending config.zip (" + bos.size() + " bytes) to " + request.getRemoteAddr());
		}

		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\"config.zip\"");
		// A zero or negative time leaves Last-Modified out rather than sending the epoch.
		if (lastModified > 0)
		{
			response.setDateHeader("Last-Modified", lastModified);
		}
		// The exact length is known only because the whole archive already sits in memory.
		response.setContentLength(bos.size());
		bos.writeTo(response.getOutputStream());
	}
}
