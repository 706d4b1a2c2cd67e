/*
 * Dispatches every GET and POST by URL: JSON and REST paths go to EloJSONRequest, a query ending
 * in wsdl gets a generated WSDL, paths containing /apikey/ get a session id as text, other POSTs
 * are parsed as SOAP messages and anything else gets a small HTML page. init builds the
 * SOAPService around one EloServiceObject and the target namespace that processRequest uses, and
 * destroy closes the license database before the base servlet shuts down.
 */
package at.elo.remoting;

import eu.fenvatia.net.soap.MethodDiscoverMode;
import eu.fenvatia.net.soap.SOAPMessage;
import eu.fenvatia.net.soap.SOAPService;
import eu.fenvatia.net.soap.WSDLGenerator;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import fenvatia.servlet.http.ContextBasedServlet;

public class EloService extends ContextBasedServlet {

	private String targetNamespace = null;
	private EloServiceObject serviceObject = null;
	private SOAPService soapService = null;

	public EloService() {
		m_requireConfigFile = false;
	}

	// ------ Overrides ---------
	@Override
	public void destroy() {
		// getInstance is only reached when hasInstance is true, and waitExit(10000) bounds the
		// wait after close.
		if (EloLicenseDatabase.hasInstance()) {
			EloLicenseDatabase.getInstance().close();
			EloLicenseDatabase.getInstance().waitExit(10000);
		}
		super.destroy();
	}

	protected void processRequestJSON(HttpServletRequest request, HttpServletResponse response) {

	}


	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String queryString = request.getQueryString();
		String requestURI = request.getRequestURL().toString();

		// Set on every response, JSON and SOAP alike, before any branch writes.
		response.setHeader("Expires", "0");

		if (EloServiceBase.isJsonUrl(requestURI)) {
			EloJSONRequest.handleFromRequest(request, response, serviceObject);
		} else {
			try {
				boolean isWsdl = false;
				boolean isAPIKey = false;
				String apiKeyFlag = "/apikey/";

				if (queryString != null) {
					// Only the end of the query string is checked, ignoring case, so ?wsdl and
					// ?WSDL both match; this branch wins over the apikey and POST branches.
					isWsdl = queryString.toLowerCase().endsWith("wsdl");
				}

				isAPIKey = requestURI.contains(apiKeyFlag);

				if (isWsdl == true) {
					OutputStream os = response.getOutputStream();
					response.setContentType("text/xml;charset=UTF-8");
					WSDLGenerator wsdlgen = new WSDLGenerator(soapService, requestURI, targetNamespace);
					wsdlgen.setRpcMode("literal");
					wsdlgen.writeToStream(os);
					os.close();
				} else if (isAPIKey) {
					String userName = request.getParameter("username");
					if (userName == null) {
						// Without a username parameter the name is everything after the first
						// /apikey/, e.g. .../apikey/user1 gives user1; a URI ending in /apikey/
						// gives an empty name and the exception below.
						int idx = requestURI.indexOf(apiKeyFlag) + apiKeyFlag.length();
						userName = requestURI.substring(idx);
					}

					if (userName == null || userName.length() == 0)
						throw new ServletException("Username parameter must be specified");

					EloSession session = EloSessionManager.getInstance(request.getServletContext()).querySession(userName, false);
					String sessionId = session.getSessionId();
					PrintWriter writer = response.getWriter();
					// The body is SID followed by the session id, with no newline.
					writer.print("SID" + sessionId);
					writer.flush();
					writer.close();
				} else if (request.getMethod().compareToIgnoreCase("POST") == 0) {
					response.setContentType("text/xml;charset=UTF-8");
					SOAPMessage msg = new SOAPMessage(request, soapService, targetNamespace);
					msg.parse();
					msg.sendResponse(response);
				} else {
					response.setContentType("text/html;charset=UTF-8");
					PrintWriter out = response.getWriter();
					out.println("<html>");
					out.println("<head>");
					out.println("<title>EloService</title>");
					out.println("<style>body,td { font-family: arial; font-size: 8pt; }</style>");
					out.println("</head>");
					out.println("<body>");
					out.println("<h3>EloService service at " + request.getContextPath() + "</h3>");
					out.println("<p><a href=\"EloService?wsdl\">WSDL for Document/Literal WS</a></p>");
					out.println("</body>");
					out.println("</html>");
					out.close();
				}
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
	}


	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	public String getServletInfo() {
		return "SOAP Servlet 4 ELO";
	}

	@Override
	public void init() throws ServletException {
		super.init();
		ServletContext ctx = getServletContext();

		// The service URI is the context path plus the servlet name, e.g. /app and EloService give
		// /app/EloService.
		String requestURI = ctx.getContextPath() + "/" + this.getServletConfig().getServletName();
		serviceObject = new EloServiceObject();

		try {
			// Any exception from the session manager falls back to a fixed namespace, so init goes
			// on; a failure reading the SOAP debug mode below instead aborts init.
			targetNamespace = EloSessionManager.getInstance(ctx).getTargetNamespace();
		} catch (Exception e) {
			targetNamespace = "http://docservice.example/";
		}

		serviceObject.wsContext = ctx;
		SOAPService serv = new SOAPService("EloService", requestURI);
		serv.setMethodDiscoverMode(MethodDiscoverMode.GetSetMethods);
		serv.setDecapitalizeNames(true);
		serv.setWrapArrays(false);
		serv.setRpcMode("literal");
		try {
			serv.setDebugMode(EloSessionManager.getInstance(ctx).isSoapDebugMode());
		} catch (Exception ex) {
			throw new ServletException(ex);
		}		
		serv.appendObject(serviceObject, EloServiceObject.class);
		this.soapService = serv;
	}


}
