/*
 * Holds the mutable state of one print job, shared between the client connection thread that reads
 * it and the job handler that stores it. The reader sets the remote address, input stream,
 * PostScript flag and delete flag; the handler fills in the output stream and file entries.
 */
package eu.fenvatia.ftp4elo.lpr;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;

public class LPRPrintJob {
	private String hostName = null;
	private InetAddress remoteAddress = null;
	private String userName = null;
	private DataInputStream inputStream = null;
	/**
	 * Set by the handler's handleStart to the temporary file's stream and closed in handleFinish.
	 */
	private OutputStream outputStream = null;
	/**
	 * Set when the data starts with '%' or a PJL ENTER LANGUAGE ends in POSTSCRIPT; the file
	 * handler then uses ".ps" instead of ".bin".
	 */
	private boolean postScript = false;
	/**
	 * The file handler puts the temporary file under "TmpFile" and the final name under
	 * "OutputFile" for handleFinish.
	 */
	private HashMap<String,Object> extraData = new HashMap<String,Object>();
	/**
	 * Set when an LPRException reaches the reader, so handleFinish deletes the temporary file
	 * instead of renaming it.
	 */
	private boolean deleteFiles = false;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public DataInputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(DataInputStream inputStream) {
		this.inputStream = inputStream;
	}

	public boolean isPostScript() {
		return postScript;
	}

	public void setPostScript(boolean postScript) {
		this.postScript = postScript;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public HashMap<String,Object> getExtraData() {
		return extraData;
	}

	public void setExtraData(HashMap<String,Object> extraData) {
		this.extraData = extraData;
	}

	public boolean isDeleteFiles() {
		return deleteFiles;
	}

	public void setDeleteFiles(boolean deleteFiles) {
		this.deleteFiles = deleteFiles;
	}
}
