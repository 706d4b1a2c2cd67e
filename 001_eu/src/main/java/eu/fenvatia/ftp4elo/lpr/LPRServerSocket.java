package eu.fenvatia.ftp4elo.lpr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on one port and starts a client thread per connection. The raw flag decides how clients
 * parse their stream.
 */
public class LPRServerSocket {
	public static final int DEFAULT_LPR_PORT = 515;
	public static final int DEFAULT_RAW_PORT = 9100;

	private class LPRPortListener extends Thread {
		private LPRServerSocket serverSocket = null;
		
		public LPRPortListener(LPRServerSocket servSocket) {
			serverSocket = servSocket;
		}
		
		public void run() {
			// stop only sets this flag. The loop sees it after the next accept timeout, and the
			// socket then closes.
			while (!shutdownFlag) {
				try {
					// Wait for a connection
					Socket clientSocket = serverSocket.serverSocket.accept();
					
					if (clientSocket != null) {
						LPRClientSocket sock = new LPRClientSocket(clientSocket, serverSocket);
						sock.start();
					}
				} catch(Exception ex) {}
			}
			
			try {
				serverSocket.serverSocket.close();
			} catch (Exception ex) {
				// Ignore errors on close
			}
		}
	}

	private LPRPrintJobHandler jobHandler = null;
	private LPRPortListener listener = null;
	private boolean shutdownFlag = false;
	private ServerSocket serverSocket = null;
	private Integer port = null;
	private boolean rawPort = false;
	
	public boolean isRawPort() {
		return rawPort;
	}

	public void setRawPort(boolean rawPort) {
		this.rawPort = rawPort;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * The raw flag is set before start because start picks the default port from it.
	 */
	public static LPRServerSocket create(LPRPortSettings settings) throws IOException {
		LPRServerSocket ret = new LPRServerSocket();
		LPRFilePrintJobHandler handler = new LPRFilePrintJobHandler(settings.getOutputDir());
		
		// Set the job handler
		ret.setJobHandler(handler);
		// Save the port
		ret.setPort(settings.getPort());
		
		// Check if uses the Raw port or the LPR port.
		if (settings.getPortMode() == LPRPortMode.Raw) {
			ret.setRawPort(true);
		} else {
			ret.setRawPort(false);
		}
		
		// Start the listener
		ret.start();
		
		// Return the LPRServerSocket
		return ret;
	}
	
	public LPRPrintJobHandler getJobHandler() {
		return jobHandler;
	}

	public void setJobHandler(LPRPrintJobHandler jobHandler) {
		this.jobHandler = jobHandler;
	}
	
	public void start() throws IOException {
		// A null port means the mode's default: 9100 for raw, 515 for LPR.
		Integer p = port;
		if (p == null) {
			if (isRawPort()) {
				p = DEFAULT_RAW_PORT;
			} else {
				p = DEFAULT_LPR_PORT;
			}
		}
		
		// Open the server socket
		serverSocket = new ServerSocket(p);
		// The 200 ms timeout lets accept return so that the listener can check shutdownFlag. The
		// timeout exception is swallowed in run.
		serverSocket.setSoTimeout(200);
		
		// Instantiate a new listener
		listener = new LPRPortListener(this);
		
		// Start the listener
		listener.start();
	}
	
	public void stop() {
		// Stop the listener by using the shutdown flag
		try {
			shutdownFlag = true;
		} catch (Exception ex) {
			// Ignore
		}
	}
}
