/*
 * Drives EloJSONRequest.handleFromRequest with mocked servlet objects against an EloServiceObject
 * backed by EloServiceFakeImpl, in one GET case and one POST case. Each test stubs the HTTP
 * method, request URL and arguments on a Mockito request. It captures the response by having
 * getWriter return a PrintWriter over a StringWriter, then flushes and prints the captured text.
 * Neither test asserts anything, so each passes unless the handler throws.
 */
package at.elo.remoting.tests;

import at.elo.remoting.EloJSONRequest;
import at.elo.remoting.EloServiceFakeImpl;
import at.elo.remoting.EloServiceObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.mockito.Mockito;

public class TestHttpBindings
{
	/**
	 * Builds a service object and gives it a fake service base that holds a reference back to that
	 * same object.
	 */
	private EloServiceObject getServiceObject()
	{
		EloServiceObject servObject = new EloServiceObject();
		servObject.setServiceBase(new EloServiceFakeImpl(servObject));
		return servObject;
	}
	
	@Test
	public void testJSONGET() throws ServletException, IOException
	{
		EloServiceObject servObject = getServiceObject();
		HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
		HttpServletResponse resp = Mockito.mock(HttpServletResponse.class);

		StringBuffer sb = new StringBuffer();
		sb.append("/json/queryDetails");
		
		HashMap<String, String[]> hm = new HashMap<>();
		hm.put("username", new String[] { "elotestuser" });
		hm.put("eloobject_id", new String[] { "12345" });
		
		
		Mockito.when(req.getMethod()).thenReturn("GET");
		Mockito.when(req.getParameter("username")).thenReturn("elotestuser");
		Mockito.when(req.getParameter("eloobject_id")).thenReturn("12345");
		// The URL path /json/queryDetails and the stubbed parameters form the GET call; arguments
		// are offered through both getParameter and getParameterMap.
		Mockito.when(req.getRequestURL()).thenReturn(sb);
		Mockito.when(req.getParameterMap()).thenReturn(hm);
		req.getParameterMap();
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Mockito.when(resp.getWriter()).thenReturn(pw);
		
		EloJSONRequest.handleFromRequest((HttpServletRequest)req, (HttpServletResponse)resp, servObject);
		pw.flush();
		System.out.println(sw.getBuffer());
	}
	
	@Test
	public void testJSONPOST() throws ServletException, IOException
	{
		EloServiceObject servObject = getServiceObject();
		Method mtd = null;
		for(Method m : servObject.getClass().getMethods())
		{
			if(m.getName().equalsIgnoreCase("queryDetails"))
			{
				mtd = m;
				break;
			}
		}
		
		// For POST the arguments travel as a JSON body, which the handler can only read through
		// the stubbed getReader; the URL here names searchObject.
		String str = "{\"userName\":\"SID00000000000000000000000000000000\",\"searchResultQuery\":{\"searchDepth\":4,\"parentId\":\"340\"}}";
		InputStream is = new ByteArrayInputStream(str.getBytes());
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
		HttpServletResponse resp = Mockito.mock(HttpServletResponse.class);
		
		StringBuffer sb = new StringBuffer();
		sb.append("/json/searchObject");
		
		Mockito.when(req.getMethod()).thenReturn("POST");
		Mockito.when(req.getParameter("username")).thenReturn("elotestuser");
		Mockito.when(req.getRequestURL()).thenReturn(sb);
		Mockito.when(req.getReader()).thenReturn(br);
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Mockito.when(resp.getWriter()).thenReturn(pw);
		
		EloJSONRequest.handleFromRequest((HttpServletRequest)req, (HttpServletResponse)resp, servObject);
		// Reader and stream are closed only after the handler returns, because it reads the body
		// through them.
		br.close();
		is.close();
		pw.flush();
		System.out.println(sw.getBuffer());
	}
}
