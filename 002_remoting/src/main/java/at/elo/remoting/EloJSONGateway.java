/*
 * Servlet that runs one repository search on a session looked up by the "ticket" parameter and
 * returns the found sords as JSON. Optional parameters narrow the search to the children of a
 * parent, to a registered function, or both, and they set the page size and the total-count
 * option. The search is closed once the first page is written.
 */
package at.elo.remoting;

import com.google.gson.Gson;

import de.elo.ix.client.FindByRegisteredFunction;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.SordC;

import eu.fenvatia.elo.easyapi.serialization.SordSerializer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.http.util.TextUtils;

/**
 * Gateway servlet for generic JSON applications accessing the ELO EasyAPI data
 */
public class EloJSONGateway extends HttpServlet {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// A request with no ticket parameter is answered with 403 and no search runs.
		String ticketId = request.getParameter("ticket");
		if (ticketId != null) {
			try {
				EloSessionManager manager = EloSessionManager
						.getInstance(request.getServletContext());
				// sessions are kept by ticket
				EloSession session = manager.querySession(ticketId, false, ticketId);
				String function = request.getParameter("function");
				String parentId = request.getParameter("parentid");
				String smaxResults = request.getParameter("max");
				String stotalCount = request.getParameter("totalcount");
				// The page size defaults to 100; a non-numeric "max" or "totalcount" raises
				// NumberFormatException, which becomes a ServletException.
				int maxResults = 100;
				Integer totalCount = null;
				boolean keepOpen = false;
				if (!TextUtils.isEmpty(smaxResults)) {
					maxResults = Integer.parseInt(smaxResults);
				}
				if (!TextUtils.isEmpty(stotalCount)) {
					totalCount = Integer.parseInt(stotalCount);
				}
				FindInfo fi = new FindInfo();
				// The parent and function criteria are independent, so a request may set both on
				// one FindInfo.
				if (!TextUtils.isEmpty(parentId)) {
					fi.setFindChildren(new FindChildren());
					fi.getFindChildren().setParentId(parentId);
				}
				if (!TextUtils.isEmpty(function)) {
					fi.setFindByRegisteredFunction(new FindByRegisteredFunction());
					fi.getFindByRegisteredFunction().setFunctionName(function);
				}
				if (totalCount != null) {
					fi.setFindOptions(new FindOptions());
					fi.getFindOptions().setTotalCount(totalCount);
				}
				IXConnection ixConn = session.getIxWrapper().getIx();
				FindResult fr = null;
				PrintWriter pw = null;
				try {
					// Only the first page is fetched, using the lean member set, and it is
					// serialised with the shared SordSerializer Gson.
					fr = ixConn.ix().findFirstSords(fi, maxResults, SordC.mbLean);
					Gson gson = SordSerializer.getGson();
					response.setContentType("application/json;charset=UTF-8");
					pw = response.getWriter();
					pw.write(gson.toJson(fr.getSords()));
				} finally {
					if (pw != null) {
						pw.close();
					}
					if (!keepOpen) {
						if (fr != null) {
							ixConn.ix().findClose(fr.getSearchId());
						}
					}
				}
			} catch (Exception ex) {
				// Any failure, including a missing session, is wrapped into a ServletException.
				throw new ServletException(ex);
			}
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

}
