/*
 * A servlet that stores the FTP configuration and daemon passed to its two-argument constructor,
 * while the no-argument constructor leaves both null.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;

public class XMLImportServlet extends FTP4ELOServletBase
{

	private ELOFtpConfig	ftpConfig	= null;
	private ELOFtpDaemonImpl	ftpDaemon	= null;

	public XMLImportServlet()
	{
	}

	public XMLImportServlet(final ELOFtpConfig ftpConfig, final ELOFtpDaemonImpl ftpDaemon)
	{
		this.ftpConfig = ftpConfig;
		this.ftpDaemon = ftpDaemon;
	}
}
