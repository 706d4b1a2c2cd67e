package at.elo.remoting.tools;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the remoting web app (002_remoting/src/main/webapp, classes from the class path) in embedded Tomcat 10:
 * {@code java -cp "target/lib/*" at.elo.remoting.tools.EloRemotingServer <port> [configdir] [webappdir]}.
 * The context path is /elosoap; configdir (default WEB-INF/conf of the web app) becomes elosoap.configdir, the
 * webappconfigdir of web.xml.
 */
public class EloRemotingServer {

	public static void main(String[] args) throws Exception {
		// args[0] is required and must be an int. await() blocks until the server shuts down.
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null).getServer().await();
	}

	/** Starts Tomcat on port (0 = a free one, see getConnector().getLocalPort()). */
	public static Tomcat start(int port, String configDir, String webappDir) throws Exception {
		// The default path is relative to the working directory, so it only resolves from the
		// project root.
		File webapp = new File(webappDir != null ? webappDir : "002_remoting/src/main/webapp").getAbsoluteFile();
		// This must be set before tomcat.start(), when the web app reads its config dir.
		System.setProperty("elosoap.configdir", configDir != null ? new File(configDir).getAbsolutePath()
				: new File(webapp, "WEB-INF/conf").getPath());
		Tomcat tomcat = new Tomcat();
		// A fresh temp base dir per start keeps runs from sharing work files.
		tomcat.setBaseDir(Files.createTempDirectory("elosoap-tomcat").toString());
		tomcat.setPort(port);
		// This creates the default connector on port; without this call Tomcat starts with none.
		tomcat.getConnector();
		tomcat.enableNaming();
		// Only the app's own web.xml applies, so there is no default or JSP servlet.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// Jars on the class path are not scanned for annotations or TLDs; only the web app is.
		Context ctx = tomcat.addWebapp("/elosoap", webapp.getPath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		return tomcat;
	}
}
