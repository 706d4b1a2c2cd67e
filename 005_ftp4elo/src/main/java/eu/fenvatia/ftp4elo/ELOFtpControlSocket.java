package eu.fenvatia.ftp4elo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control socket of the daemon: a TCP listener on 127.0.0.1 through which a local client stops the
 * daemon.
 * <p>
 * Port: {@value #DEFAULT_PORT}, or the value of the system property {@value #PORT_PROPERTY}
 * (0 = any free port, a negative value = no control socket). The port actually used is written
 * into the file <code>&lt;instance name&gt;.controlport</code> (instance name from the system
 * property catalina.instanceName, default <code>ftp4elo.controlport</code>) in the config dir
 * ({@link ELOFtpGlobals#ConfigDir}); the file is removed on {@link #close()}.
 * <p>
 * Protocol: the client sends one line; <code>stop</code> is answered with <code>ok</code> and the
 * daemon is stopped, any other line with <code>error unknown command</code>.
 * <p>
 * The stop goes through the launcher the JVM was started with (eu.fenvatia.jakarta.Bootstrap or
 * eu.fenvatia.ftp4elo.Main), as a service wrapper's "stop" does, so that the launcher's waiting
 * start call returns and the JVM can end; in any other case {@link ELOFtpDaemon#stopAsync()} is
 * called.
 */
public class ELOFtpControlSocket {
	protected Logger m_logger = LoggerFactory.getLogger(ELOFtpControlSocket.class);

	public static final int DEFAULT_PORT = 8049;
	public static final String PORT_PROPERTY = "ftp4elo.controlPort";
	public static final String CMD_STOP = "stop";

	/**
	 * Launchers whose main(String[]) takes "stop"
	 */
	private static final String[] LAUNCHER_CLASSES = { "eu.fenvatia.jakarta.Bootstrap", "eu.fenvatia.ftp4elo.Main" };

	private ELOFtpDaemon m_daemon;
	private ServerSocket m_serverSocket = null;
	private File m_portFile = null;
	private volatile boolean m_closed = false;

	/**
	 * Opens the listener and starts its thread
	 * @param daemon
	 * @throws Exception if the port cannot be bound
	 */
	public ELOFtpControlSocket(ELOFtpDaemon daemon) throws Exception {
		m_daemon = daemon;

		// A missing or non-numeric property gives the default.
		int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
		if (port < 0) {
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Control socket disabled (" + PORT_PROPERTY + "=" + port + ")");
			}
			return;
		}

		// Bound to loopback only, with a backlog of 5. With port 0 the system picks one, which is
		// why the port is read back.
		m_serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		port = m_serverSocket.getLocalPort();
		if (m_logger.isInfoEnabled()) {
			m_logger.info("Control socket listening on 127.0.0.1:" + port);
		}

		// Tell stop clients which port is in use
		if (ELOFtpGlobals.ConfigDir != null) {
			m_portFile = new File(ELOFtpGlobals.ConfigDir, System.getProperty("catalina.instanceName", "ftp4elo") + ".controlport");
			try {
				// A failed write only warns. The listener still runs, but clients then have to
				// learn the port some other way.
				Files.write(m_portFile.toPath(), String.valueOf(port).getBytes(StandardCharsets.US_ASCII));
			} catch (Exception ex) {
				m_logger.warn("Cannot write control port file " + m_portFile, ex);
				m_portFile = null;
			}
		}

		Thread listener = new Thread(this::acceptLoop, "ELOFtpControlSocket");
		// A daemon thread, so the listener never keeps the JVM alive.
		listener.setDaemon(true);
		listener.start();
	}

	private void acceptLoop() {
		while (!m_closed) {
			try (Socket client = m_serverSocket.accept()) {
				// Clients are served one at a time. The 10 s read timeout keeps a silent client
				// from blocking the loop indefinitely.
				client.setSoTimeout(10000);
				handleClient(client);
			} catch (SocketException ex) {
				// thrown by accept() once the socket is closed
				if (!m_closed && m_logger.isWarnEnabled()) {
					m_logger.warn("Control socket error", ex);
				}
			} catch (Exception ex) {
				if (m_logger.isWarnEnabled()) {
					m_logger.warn("Control socket error", ex);
				}
			}
		}
	}

	/**
	 * Reads one command line and answers it
	 */
	private void handleClient(Socket client) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
		Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII);
		String line = reader.readLine();
		// A client that closes without sending a line is answered as an unknown command.
		String cmd = line == null ? "" : line.trim();
		if (m_logger.isInfoEnabled()) {
			m_logger.info("Control socket command: " + cmd);
		}

		if (CMD_STOP.equalsIgnoreCase(cmd)) {
			writer.write("ok\n");
			writer.flush();
			// Created from the daemon listener thread, so it is a daemon thread too. The stop runs
			// apart so the reply is sent and the client socket closed without waiting for it.
			Thread stopper = new Thread(this::stopDaemon, "ELOFtpControlSocket-stop");
			stopper.start();
		} else {
			writer.write("error unknown command\n");
			writer.flush();
		}
	}

	/**
	 * Stops the daemon through the launcher's main method ("stop"), else through stopAsync()
	 */
	private void stopDaemon() {
		String command = System.getProperty("sun.java.command", "").trim();
		// The main class is the first word. With -jar this is the jar path, which matches no
		// launcher; an unset property gives "".
		String mainClass = command.split("\\s+")[0];
		if (Arrays.asList(LAUNCHER_CLASSES).contains(mainClass)) {
			try {
				Class<?> launcher = ClassLoader.getSystemClassLoader().loadClass(mainClass);
				Method main = launcher.getMethod("main", String[].class);
				// Cast to Object so the array is passed as the single argument, not spread as the
				// varargs array.
				main.invoke(null, (Object) new String[] { CMD_STOP });
				// stopAsync is the fallback only when the launcher cannot be called or throws.
				return;
			} catch (Exception ex) {
				m_logger.error("Stop through " + mainClass + " failed", ex);
			}
		}
		m_daemon.stopAsync();
	}

	/**
	 * Closes the listener and removes the port file
	 */
	public void close() {
		// Set first, so the SocketException that closing raises in accept() is not logged and the
		// loop ends.
		m_closed = true;
		if (m_serverSocket != null) {
			try {
				m_serverSocket.close();
			} catch (Exception ex) {
				// ignore errors on close
			}
		}
		if (m_portFile != null) {
			m_portFile.delete();
		}
	}
}
