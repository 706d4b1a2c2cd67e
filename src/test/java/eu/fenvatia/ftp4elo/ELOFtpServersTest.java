/*
 * Starts the whole daemon once from a temp home that holds a generated server.xml, credentials, a
 * log config and repository data. Ports are picked as free beforehand, and an in-process SMTP
 * server catches the alert mail. Each test reaches one server over its own protocol. Test names
 * are sorted, so the one starting with z, which stops the daemon through its control socket, runs
 * last; stopDaemon stops the daemon only while its control port file still exists. waitFor polls,
 * because the servers write files and mail on their own threads.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.fenvatia.elo.easyapi.ELOGlobal;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The servers of the daemon (FTP, SFTP, LPR raw and RFC 1179, HTTP servlets, monitoring mail,
 * control socket), started once from server.xml on free ports; the stop through the control
 * socket runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ELOFtpServersTest {

	/**
	 * A minimal PostScript job. The LPR tests compare every written file with these exact bytes.
	 */
	private static final String PS = "%!PS-Adobe-3.0\n72 720 moveto (job) show showpage\n%%EOF\n";

	private static File home;
	private static GreenMail smtp;
	private static ELOFtpDaemonImpl daemon;
	/**
	 * Filled by freePort before server.xml is written, because the daemon takes its ports from
	 * that file.
	 */
	private static int ftpPort, sftpPort, rawPort, lpdPort, httpPort, sslPort, proxyPort;
	/**
	 * An SSL context whose trust material is the generated key store, so HTTPS requests to the SSL
	 * connector pass certificate checks.
	 */
	private static SSLContext trustKeyStore;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// Port 0 with dynamicPort gives the SMTP server a free port, which is then written into
		// the MailAlert config.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		ftpPort = freePort();
		sftpPort = freePort();
		rawPort = freePort();
		lpdPort = freePort();
		httpPort = freePort();
		sslPort = freePort();
		proxyPort = freePort();

		home = Files.createTempDirectory("ftp4elo-servers").toFile();
		File conf = new File(home, "res/conf");
		// the SSL connector's key store, trusted by the client
		File keyStore = new File(home, "keystore.p12");
		// keytool from the running JDK creates an RSA key pair for localhost. The SAN entry lets
		// the hostname check pass when the tests connect to localhost over HTTPS. waitFor() blocks
		// until the store file exists.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-keystore", keyStore.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// getInstance(File, char[]) works out the store type from the file itself.
		tmf.init(KeyStore.getInstance(keyStore, "secret".toCharArray()));
		trustKeyStore = SSLContext.getInstance("TLS");
		trustKeyStore.init(null, tmf.getTrustManagers(), null);
		new File(home, "in/inbox").mkdirs();
		// Sends the daemon's log to a file under the temp home, so test runs write nothing outside
		// it.
		write(new File(conf, "logback.xml"), "<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + home + "/logs/ftp4elo.log</file><encoder><pattern>%level %logger - %msg%n</pattern></encoder></appender>"
				+ "<logger name=\"eu.fenvatia\" level=\"INFO\"/><root level=\"WARN\"><appender-ref ref=\"F\"/></root></configuration>");
		// One repository under the alias main, SFTP with a master password, and two LPR listeners
		// (raw and RFC 1179), each with its own output dir. HTTP gets plain, SSL and proxy
		// connectors. Mail alerts go to the local SMTP server, and the import dir inbox is
		// monitored every interval with *.err as its error pattern.
		write(new File(conf, "server.xml"), "<ftp4elo><ftpenabled>true</ftpenabled><port>" + ftpPort + "</port>"
				+ "<repositories><elo><aliasname>main</aliasname><url>http://localhost:9090/ix-Servers/ix</url>"
				+ "<username>Administrator</username><password>secret</password><rootfolderid>1</rootfolderid></elo></repositories>"
				+ "<sftpserver><enabled>true</enabled><port>" + sftpPort + "</port><masterpassword>master</masterpassword></sftpserver>"
				+ "<lpr><enabled>true</enabled><mode>raw</mode><port>" + rawPort + "</port><outputdir>" + home + "/lpr/raw</outputdir></lpr>"
				+ "<lpr><enabled>true</enabled><mode>lpr</mode><port>" + lpdPort + "</port><outputdir>" + home + "/lpr/lpd</outputdir></lpr>"
				+ "<httpserver><enabled>true</enabled><httpconnectorenabled>true</httpconnectorenabled><port>" + httpPort + "</port>"
				+ "<sslconnectorenabled>true</sslconnectorenabled><sslport>" + sslPort + "</sslport><keystorefile>" + keyStore + "</keystorefile>"
				+ "<keystorepassword>secret</keystorepassword><proxyconnectorenabled>true</proxyconnectorenabled><proxyport>" + proxyPort + "</proxyport>"
				+ "<serverroot>" + home + "/tomcat</serverroot></httpserver>"
				+ "<monitoringconfig><alerts><MailAlert><host>127.0.0.1</host><port>" + smtp.getSmtp().getPort() + "</port>"
				+ "<from>ftp4elo@localhost</from><to>admin@localhost</to></MailAlert></alerts></monitoringconfig>"
				// a relative path with "." (as catalina.home=. of the sample installation gives)
				+ "<import><importdir><alias>inbox</alias><path>./in/inbox</path><sftppassword>inboxpw</sftppassword>"
				+ "<monitoringsettings><enabled>true</enabled><interval>1</interval><errorextensions>*.err</errorextensions></monitoringsettings>"
				+ "<actions/></importdir></import></ftp4elo>");
		// user "web" (password "webpw", digestSHA256 = sha256 hex of it) is admin; the token may control jobs and write data
		write(new File(conf, "credentials.json"), "{\"securityRoles\":[{\"id\":\"r1\",\"name\":\"admin\"},{\"id\":\"r2\",\"name\":\"remoteControl\"},"
				+ "{\"id\":\"r3\",\"name\":\"dataWriter\"}],\"userCredentials\":[{\"userName\":\"web\","
				+ "\"digestSHA256\":\"9eb3d94971933be016eb97c6b1e8dbe2da82ca0787be83922aa5ce71813f2733\",\"roles\":[{\"roleId\":\"r1\"}]}],"
				+ "\"apiKeys\":[{\"token\":\"tok\",\"userName\":\"robot\",\"roles\":[{\"roleId\":\"r2\"},{\"roleId\":\"r3\"}]}]}");
		// The repository data: one mask, and the admin user whose password the FTP login below
		// must match.
		write(new File(home, "eloix/ix-Servers/config.json"), "{\"licenseeName\":\"Test Ltd\",\"nbOfServerLicenses\":10,"
				+ "\"masks\":[{\"id\":0,\"name\":\"Freie Eingabe\",\"details\":{\"documentMask\":true,\"folderMask\":true}}],"
				+ "\"users\":[{\"id\":0,\"name\":\"Administrator\",\"password\":\"secret\"}]}");

		// These properties must be set before the daemon starts. Control port 0 lets the daemon
		// choose a port, which the z test reads from the port file.
		System.setProperty("eloix.stub.root", new File(home, "eloix").getPath());
		System.setProperty("catalina.home", home.getPath());
		System.setProperty("ftp4elo.controlPort", "0");
		daemon = new ELOFtpDaemonImpl();
		daemon.start();
		// Polls for up to about 30 seconds until both the FTP and the SFTP server objects exist.
		waitFor("FTP and SFTP started", () -> daemon.getFtpServer() != null && daemon.getSftpServer() != null);
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		// The z test checks that this file is gone after a stop, so its presence means the daemon
		// is still running.
		if (daemon != null && new File(home, "res/conf/ftp4elo.controlport").exists())
			daemon.stop();
		// ShutdownAllConnections is a static flag. It is reset afterwards so that later code in
		// the same JVM starts with it false.
		waitFor("connections shut down", () -> ELOGlobal.ShutdownAllConnections);
		ELOGlobal.ShutdownAllConnections = false;
		smtp.stop();
	}

	@Test
	public void ftpRoundTripStoresDocumentsInTheRepository() throws Exception {
		// A wrong password must fail. The user@alias form picks the repository main.
		FTPClient refused = new FTPClient();
		refused.connect("127.0.0.1", ftpPort);
		assertFalse(refused.login("Administrator@main", "wrong"));
		refused.disconnect();

		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", ftpPort);
		assertTrue(ftp.login("Administrator@main", "secret"));
		// Passive mode makes the client open the data connections to the server.
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		assertTrue(ftp.makeDirectory("Inbound"));
		assertTrue(ftp.changeWorkingDirectory("/Inbound"));
		assertTrue(ftp.storeFile("a.txt", new ByteArrayInputStream("alpha".getBytes(StandardCharsets.UTF_8))));
		assertTrue(ftp.storeFile("b.txt", new ByteArrayInputStream("beta".getBytes(StandardCharsets.UTF_8))));
		String[] names = ftp.listNames();
		Arrays.sort(names);
		assertEquals(List.of("a.txt", "b.txt"), Arrays.asList(names));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("b.txt", back));
		assertEquals("beta", back.toString(StandardCharsets.UTF_8));
		ftp.logout();
		ftp.disconnect();

		// Stored objects are files under the repository root's objects dir. Together, their
		// contents must name the folder and both files.
		String objects = "";
		for (File f : new File(home, "eloix/ix-Servers/objects").listFiles())
			objects += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(objects.contains("\"Inbound\"") && objects.contains("\"a.txt\"") && objects.contains("\"b.txt\""));
	}

	@Test
	public void sftpUploadLandsInImportDir() throws Exception {
		SshClient client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
		try {
			// The SFTP user name is the import dir's alias and the password is that dir's
			// sftppassword. A written file lands in the dir's path.
			try (ClientSession session = client.connect("inbox", "127.0.0.1", sftpPort).verify(10000).getSession()) {
				session.addPasswordIdentity("inboxpw");
				session.auth().verify(10000);
				try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
						OutputStream out = sftp.write("/up.dat")) {
					out.write("by sftp".getBytes(StandardCharsets.UTF_8));
				}
			}
			assertEquals("by sftp", read(new File(home, "in/inbox/up.dat")));
			// Authentication with a wrong password must throw IOException. If the login succeeds
			// instead, fail() throws an AssertionError, which this catch does not swallow.
			try (ClientSession session = client.connect("inbox", "127.0.0.1", sftpPort).verify(10000).getSession()) {
				session.addPasswordIdentity("wrong");
				session.auth().verify(10000);
				fail("wrong password accepted");
			} catch (IOException expected) {
			}
		} finally {
			client.stop();
		}
	}

	@Test
	public void lprJobsLandInOutputDir() throws Exception {
		byte[] ps = PS.getBytes(StandardCharsets.US_ASCII);
		// On the raw port the whole connection is the job, and closing the socket ends it.
		try (Socket s = new Socket("127.0.0.1", rawPort)) {
			s.getOutputStream().write(ps);
		}
		waitFor("raw job written", () -> outputFile("raw") != null);
		assertArrayEquals(ps, Files.readAllBytes(outputFile("raw").toPath()));

		// RFC 1179: receive job, control file, data file; the client waits for each 0 byte
		try (Socket s = new Socket("127.0.0.1", lpdPort)) {
			s.setSoTimeout(5000);
			// The control file has an H line (host), a P line (user) and an l line that prints the
			// data file. Its length, 11 + 6 + 17 = 34, goes into the header of the next step.
			String ctl = "Hlocalhost\nPuser\nldfA001localhost\n";
			// \002 opens "receive job" for the queue lp. Inside it, \002 and \003 announce the
			// control file and the data file with their byte counts.
			lpd(s, "\002lp\n");
			lpd(s, "\002" + ctl.length() + " cfA001localhost\n");
			lpd(s, ctl + "\0");
			lpd(s, "\003" + ps.length + " dfA001localhost\n");
			// Each file is followed by a 0 byte, which the server acknowledges with its own 0.
			lpd(s, PS + "\0");
		}
		waitFor("lpr job written", () -> outputFile("lpd") != null);
		assertArrayEquals(ps, Files.readAllBytes(outputFile("lpd").toPath()));

		// a PostScript stream sent straight to the LPR port is taken as on the raw port
		Files.delete(outputFile("lpd").toPath());
		// No RFC 1179 command byte comes first here, only the raw PostScript.
		try (Socket s = new Socket("127.0.0.1", lpdPort)) {
			s.getOutputStream().write(ps);
		}
		waitFor("plain job on the lpr port written", () -> outputFile("lpd") != null);
		assertArrayEquals(ps, Files.readAllBytes(outputFile("lpd").toPath()));

		// two jobs in the same second keep a file each
		Files.delete(outputFile("raw").toPath());
		// Two connections at once must give two files, not one file overwriting the other.
		try (Socket a = new Socket("127.0.0.1", rawPort); Socket b = new Socket("127.0.0.1", rawPort)) {
			a.getOutputStream().write(ps);
			b.getOutputStream().write(ps);
		}
		waitFor("two raw jobs written", () -> outputFiles("raw").length == 2);
	}

	@Test
	public void servletsAnswerWithCredentialsAndRefuseWithout() throws Exception {
		String basic = "web:webpw";
		// Each servlet path must refuse a request without credentials with 401.
		for (String path : new String[] { "/start", "/config.zip", "/status", "/status/json", "/remotecontrol/runjob?jobname=inbox", "/transfer/inbox/", "/sdg/sdg?ping" })
			assertTrue(path, http("GET", path, null, null).startsWith("401 "));
		assertTrue(http("GET", "/start", "web:wrong", null).startsWith("401 "));

		assertTrue(http("GET", "/start", basic, null).matches("(?s)200 .*/status/json.*"));
		// The body must start with the ZIP signature PK and contain server.xml as an entry name.
		assertTrue(http("GET", "/config.zip", basic, null).matches("(?s)200 PK.*server\\.xml.*"));
		assertTrue(http("GET", "/status", basic, null).matches("(?s)200 .*Status page.*"));
		// The API token is accepted too, and the status JSON lists the import job inbox.
		assertTrue(http("GET", "/status/json", "tok", null).matches("(?s)200 \\{.*\"importjobs\":\\[\\{\"alias\":\"inbox\".*"));
		assertEquals("200 OK", http("GET", "/status/reset", basic, null));
		assertTrue(http("GET", "/remotecontrol/runjob?jobname=inbox", "tok", null).matches("200 .*started: inbox.*"));
		assertTrue(http("GET", "/remotecontrol/resetjob?jobname=inbox", basic, null).matches("200 .*reset: inbox.*"));
		// An unknown job name gets 404.
		assertTrue(http("GET", "/remotecontrol/runjob?jobname=nosuch", basic, null).matches("404 .*Unknown import job.*"));
		// A PUT below /transfer/<alias>/ writes the file into that import dir and answers 201.
		assertTrue(http("PUT", "/transfer/inbox/web.txt", basic, "over http").startsWith("201 "));
		assertEquals("over http", read(new File(home, "in/inbox/web.txt")));
		assertEquals("200 over http", http("GET", "/transfer/inbox/web.txt", "tok", null));
		assertEquals("200 PING", http("GET", "/sdg/sdg?ping", basic, null).trim());
		// the SSL connector, and the connector behind an SSL proxy
		assertTrue(http("GET", "https://localhost:" + sslPort + "/start", basic, null).matches("(?s)200 .*/status/json.*"));
		assertTrue(http("GET", "http://127.0.0.1:" + proxyPort + "/start", basic, null).matches("(?s)200 .*/status/json.*"));
	}

	@Test
	public void errorFileInImportDirSendsMail() throws Exception {
		// A file matching the error pattern raises the monitor's sensor, and the sensor mails one
		// alert.
		write(new File(home, "in/inbox/scan.err"), "failed");
		assertTrue("no alert mail", smtp.waitForIncomingEmail(15000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertTrue(msg.getSubject(), msg.getSubject().contains("Error"));
		assertTrue(GreenMailUtil.getBody(msg).contains("scan.err"));
		// further checks of the still raised sensor send nothing before the reminder interval
		Thread.sleep(2500);
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	public void zControlSocketStopsDaemon() throws Exception {
		File portFile = new File(home, "res/conf/ftp4elo.controlport");
		// The daemon writes its chosen control port to this file.
		int port = Integer.parseInt(read(portFile).trim());
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("stop\n".getBytes(StandardCharsets.US_ASCII));
			// The daemon answers ok and then closes the socket, which lets readAllBytes return.
			assertEquals("ok", new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim());
		}
		// After the stop, the port file is gone and the FTP, SFTP and control ports all refuse
		// connections.
		waitFor("servers stopped", () -> !portFile.exists() && !listening(ftpPort) && !listening(sftpPort) && !listening(port));
	}

	/** Sends one RFC 1179 step and expects the 0 byte acknowledgement */
	private static void lpd(Socket s, String data) throws IOException {
		s.getOutputStream().write(data.getBytes(StandardCharsets.US_ASCII));
		// read() returns the acknowledgement byte: 0 means accepted, and -1 means the server
		// closed the stream.
		assertEquals(0, s.getInputStream().read());
	}

	private static File outputFile(String dir) {
		File[] files = outputFiles(dir);
		// Null while the dir is missing or holds no .ps file. listFiles returns null for a missing
		// dir.
		return files == null || files.length == 0 ? null : files[0];
	}

	private static File[] outputFiles(String dir) {
		return new File(home, "lpr/" + dir).listFiles((d, name) -> name.endsWith(".ps"));
	}

	/** path: on the HTTP port, or a whole URL; credentials: "user:password" for Basic, else an API token (header X-API-Token); answers "code body" */
	private static String http(String method, String path, String credentials, String body) throws IOException {
		// A path that does not start with http goes to the plain HTTP port.
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://127.0.0.1:" + httpPort + path).openConnection();
		if (c instanceof HttpsURLConnection)
			((HttpsURLConnection) c).setSSLSocketFactory(trustKeyStore.getSocketFactory());
		c.setRequestMethod(method);
		// A colon marks user:password for Basic auth. Any other string is sent as an API token.
		if (credentials != null && credentials.contains(":"))
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		else if (credentials != null)
			c.setRequestProperty("X-API-Token", credentials);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		// ISO-8859-1 maps each byte to one char, so binary bodies such as the ZIP survive intact
		// for the regex checks.
		return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
	}

	/**
	 * A successful connect means something is still listening on the port.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Binds port 0 and releases it again, so that the daemon can bind that port later.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String text) throws IOException {
		// Creates the missing parent dirs, since the files are written under a fresh temp home.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 polls 100 ms apart give about 30 seconds before the test fails with the name of the
		// condition.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for: " + what);
	}
}
