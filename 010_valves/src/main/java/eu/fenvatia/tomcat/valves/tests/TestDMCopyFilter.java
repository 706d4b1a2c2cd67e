/*
 * A manual driver run from main: it starts a valve with a local config file and sends one mocked
 * readdoc1 request for document 16544, so the run copies whatever that config's trees hold.
 */
package eu.fenvatia.tomcat.valves.tests;

import eu.fenvatia.tomcat.valves.DMCopyFilterValve;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.valves.ValveBase;
import org.easymock.EasyMock;

public class TestDMCopyFilter {

	public static void main(String[] args) throws IOException, ServletException, LifecycleException {
		
		Request req = EasyMock.createMock(Request.class);
		Response resp = EasyMock.createMock(Response.class);
		
		DMCopyFilterValve valve = new DMCopyFilterValve();
		valve.setConfigFile("D:\\TestDaten\\DMcopyfilter\\config.xml");
		// A valve works started (it opens its log file) and with a next valve in its pipeline.
		valve.setContainer(new StandardEngine());
		valve.setNext(new ValveBase() { @Override public void invoke(Request q, Response r) { } });
		valve.start();
		
		int docId = 16544;
		
		// Only these three getters are stubbed; any other call on the default mock throws
		// AssertionError, which the valve's catch of Exception does not swallow. A null mode means
		// no ft prefix.
		EasyMock.expect(req.getParameter("cmd")).andReturn("readdoc1").times(1,2);
		EasyMock.expect(req.getParameter("id")).andReturn(Integer.toString(docId)).times(1,2);
		EasyMock.expect(req.getParameter("mode")).andReturn(null).times(1,2);

		EasyMock.replay(req);
		
		valve.invoke(req, resp);
	}

}
