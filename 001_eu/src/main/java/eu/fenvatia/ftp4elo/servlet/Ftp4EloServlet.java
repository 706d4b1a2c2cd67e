/*
 * Serves an administrators-only HTML page of links to the status, JSON status and SDG pages. GET
 * and POST both go through processRequest, which checks the caller with ensureAdmin before writing
 * anything.
 */
package eu.fenvatia.ftp4elo.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class Ftp4EloServlet extends FTP4ELOServletBase
{
	private static final long	serialVersionUID	= 1343599061879555715L;

	@Override
	public void destroy()
	{
	}

	@Override
	public void init() throws ServletException
	{
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	@Override
	public String getServletInfo()
	{
		return "Ftp4Elo Servlet";
	}

	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		// only allow access for administrators
		if (!ensureAdmin(request, response))
		{
			// A rejected caller gets nothing from this method, because it returns before the
			// writer is obtained.
			return;
		}

		PrintWriter writer = response.getWriter();

		try
		{
			writer.write("<html>");
			writer.write("<body>");
			// The links are root-relative, so they point at /status and /sdg on whatever host
			// served this page.
			writer.write("<li><a href=\"/status\">Status</a></li>");
			writer.write("<li><a href=\"/status/json?pretty=1\">JSON-Status (all)</a></li>");
			writer.write("<li><a href=\"/status/json?pretty=1&error=1\">JSON-Status (error only)</a></li>");
			writer.write("<li><a href=\"/sdg/sdg\">SimpleDataGateway (SDG)</a></li>");
			writer.write("</body>");
			writer.write("</html>");
		}
		finally
		{
			// Closing in finally ends the response once the markup has been written.
			writer.close();
		}
	}
}
