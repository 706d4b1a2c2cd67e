/*
 * Starts an embedded Tomcat on a free port, with the valve in the context pipeline in front of a
 * catch-all servlet, and sends real HTTP requests to it. A request with another command must reach
 * the servlet without copying anything. A readdoc request must also reach the servlet and must
 * leave a copy of the document file in the dst tree with the same bytes and modification time.
 */
package eu.fenvatia.tomcat.valves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** The valve in front of a servlet in an embedded Tomcat 9: readdoc copies the document file from src to dst. */
public class DMCopyFilterValveTest {

	@Test
	public void readdocCopiesTheDocumentFile() throws Exception {
		File dir = Files.createTempDirectory("dmcopy").toFile();
		// document 16544 = 0x40a0 of a 1024 path: directory UPR + (16544 / 1024 * 4) in hex
		File src = new File(dir, "src/UPR00040/000040a0.tif");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "document 16544".getBytes(StandardCharsets.UTF_8));
		// A fixed modification time, so the test can check that the copy keeps the timestamp and
		// not only the bytes.
		src.setLastModified(1577934245000L);
		File config = new File(dir, "config.xml");
		// One path entry with size 1024 and absolute src and dst roots inside the temp directory;
		// the expected dst file mirrors the src relative path under the dst root.
		Files.write(config.toPath(), ("<config><path size=\"1024\" src=\"" + new File(dir, "src") + "\" dst=\"" + new File(dir, "dst")
				+ "\"/></config>").getBytes(StandardCharsets.UTF_8));

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		// Port 0 lets the system pick a free port; the real port is read back from the connector
		// once Tomcat has started.
		tomcat.setPort(0);
		// In Tomcat 9 this call creates the default HTTP connector; without it the server would
		// start with no listener.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", dir.getAbsolutePath());
		DMCopyFilterValve valve = new DMCopyFilterValve();
		valve.setConfigFile(config.getAbsolutePath());
		ctx.getPipeline().addValve(valve);
		Tomcat.addServlet(ctx, "doc", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("served");
			}
		});
		// Every path maps to the servlet, so /archive reaches it whenever the valve passes the
		// request on.
		ctx.addServletMappingDecoded("/*", "doc");
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/archive?";
			// Runs before the readdoc request, so the missing dst file proves that only readdoc
			// triggers the copy.
			assertEquals("served", get(base + "cmd=other&id=16544"));
			File dst = new File(dir, "dst/UPR00040/000040a0.tif");
			assertFalse(dst.exists());
			assertEquals("served", get(base + "cmd=readdoc&id=16544"));
			assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
			assertEquals(1577934245000L, dst.lastModified());
		} finally {
			// stop and destroy run in finally so the port and threads are released even when an
			// assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
