package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ssl.AnyTrustManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper Class to facilitate file downloads via FTP/FTPS
 */
public class FTPClientHelper implements AutoCloseable {

	protected Logger log = LoggerFactory.getLogger(FTPClientHelper.class);

	private org.apache.commons.net.ftp.FTPClient ftpClient;
	private FTPDownloadConfig config;

	/**
	 * Constructor
	 *
	 * @param config
	 * @throws IOException
	 */
	public FTPClientHelper(FTPDownloadConfig config) throws IOException {
		this(config, null);
	}

	/**
	 * Constructor
	 *
	 * @param config
	 * @param loggerPrefix
	 * @throws IOException
	 */
	public FTPClientHelper(FTPDownloadConfig config, String loggerPrefix) throws IOException {
		if (!TextUtils.isBlank(loggerPrefix)) {
			// The logger name becomes prefix + "." + class name, so output lands under the import
			// directory's logger.
			log = LoggerFactory.getLogger(loggerPrefix + "." + getClass().getCanonicalName());
		}

		this.config = config;
		if (config.isSecure()) {
			ftpClient = new FTPSClient();
			if (config.isDisableCertCheck()) {
				((FTPSClient) ftpClient).setTrustManager(new AnyTrustManager());
			}
		}
		else {
			ftpClient = new FTPClient();
		}

		ftpClient.setAutodetectUTF8(true);
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(config.getServerName(), config.getPort());
		if (!ftpClient.isConnected()) throw new IOException("Cannot connect to FTP server " + config.getServerName() + ".");
		String userName = config.getUserName();
		String password = config.getPassword();
		// A missing or empty user name falls back to anonymous login with an empty password.
		if (userName == null || userName.length() == 0) {
			userName = "anonymous";
			password = "";
		}
		if (!ftpClient.login(userName, password))
			throw new IOException("Error while logging in with user " + userName);
		if (config.isSecure()) {
			((FTPSClient) ftpClient).execPBSZ(0); // Set protection buffer size
			((FTPSClient) ftpClient).execPROT("P"); // Set data channel protection to private
		}
		// Commons-net resets the data connection mode on each connect, so passive mode is set
		// after connecting.
		if (config.isPassiveMode()) ftpClient.enterLocalPassiveMode();
	}

	/**
	 * download the files from the specified remote directory (specified in config.remoteDirectory)
	 * into the local directory (specified by localPath)
	 *
	 * @param localPath
	 * @throws IOException
	 */
	public void downloadFolder(String localPath) throws IOException {
		downloadFolder(localPath, config.getRemoteDirectory());
	}

	/**
	 * download the files from the specified remote directory (specified by remotePath)
	 * into the local directory (specified by localPath)
	 *
	 * @param localPath
	 * @param remotePath
	 * @throws IOException
	 */
	public void downloadFolder(String localPath, String remotePath) throws IOException {
		downloadFolder(localPath, remotePath, config.isRecursive());
	}

	/**
	 * download the files from the specified remote directory (specified by remotePath)
	 * into the local directory (specified by localPath); downloaded remote files are deleted
	 *
	 * @param localPath
	 * @param remotePath
	 * @param recursive
	 * @throws IOException
	 */
	public void downloadFolder(String localPath, String remotePath, boolean recursive) throws IOException {
		// Each downloaded remote file is deleted from the server. A file is moved into localPath
		// only if both its download and its remote delete succeed.
		if (log.isInfoEnabled()) log.info("Downloading folder " + remotePath + " to " + localPath);
		FTPFile[] remoteFiles = null;
		int rc = 0;

		if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw new IOException("Cannot set file type to BINARY_FILE_TYPE.");
		}

		ftpClient.cwd(remotePath);
		rc = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(rc)) {
			throw new IOException("FTP reply negative while changing dir (directory ok?): " + rc);
		}
		// Later cwd calls in recursive subfolders change the working directory. An absolute path
		// keeps this listing and the child paths independent of that.
		remotePath = ftpClient.printWorkingDirectory(); // absolute, so that listing and sub folders do not resolve twice

		if (ftpClient instanceof FTPSClient) {
			remoteFiles = ((FTPSClient) ftpClient).listFiles(remotePath);
		}
		else {
			remoteFiles = ftpClient.listFiles(remotePath);
		}
		rc = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(rc)) {
			throw new IOException("FTP reply negative while listing directory content: " + rc);
		}

		Path localBase = new File(localPath + "/").toPath().toAbsolutePath().normalize();

		for (FTPFile remoteFile : remoteFiles) {
			// Some servers list the current and parent entries; following them would recurse
			// forever or leave the folder.
			if (remoteFile.getName().equals(".") || remoteFile.getName().equals("..")) continue;

			String remoteFilePath = (remotePath.endsWith("/") ? remotePath : remotePath + "/") + remoteFile.getName();
			Path localFilePath = new File(localPath + "/" + remoteFile.getName()).toPath();
			Path localFileTemp = new File(localPath + "/" + remoteFile.getName() + ".tmp").toPath();

			// Rejects names that resolve outside localPath or to localPath itself. For example,
			// with localPath "in", the name "../x" normalizes to a sibling of "in" and is skipped.
			if (!isInsideDirectory(localBase, localFilePath) || !isInsideDirectory(localBase, localFileTemp)) {
				if (log.isWarnEnabled()) log.warn("Skipping remote file " + remoteFilePath + ": local path is outside of " + localPath);
				continue;
			}

			if (remoteFile.isDirectory()) {
				// Without recursion, subdirectories are skipped without a log entry.
				if (recursive) {
					//noinspection ResultOfMethodCallIgnored
					localFilePath.toFile().mkdirs();
					downloadFolder(localFilePath.toString(), remoteFilePath, recursive);
				}
			}
			else {
				if (log.isInfoEnabled()) log.info("Downloading file " + remoteFilePath + " to " + localFilePath);

				// Does temp file exist? Delete
				boolean deleteLocalFile = false;
				// Downloads go to "<name>.tmp" so a partial transfer never appears under the final
				// name.
				if (Files.exists(localFileTemp)) Files.delete(localFileTemp);

				try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFileTemp.toFile()))) {
					if (!ftpClient.retrieveFile(remoteFilePath, outputStream)) {
						throw new IOException("Failed to download file " + remoteFilePath);
					}

					// If the remote delete fails, the local copy is dropped below, so the file
					// stays on the server and is downloaded again next run.
					if (!ftpClient.deleteFile(remoteFilePath)) {
						throw new IOException("Cannot delete remote file " + remoteFilePath);
					}
				}
				catch (Exception e) {
					// Per-file errors are logged, and the loop continues with the next file.
					if (log.isErrorEnabled()) log.error("Error processing remote file " + remoteFilePath + " for download: ", e);

					// Something is wrong . delete temp file
					deleteLocalFile = true;
				}
				finally {
					// An exception from delete or move here is not caught and ends the whole
					// folder download.
					if (deleteLocalFile) {
						if (Files.exists(localFileTemp)) Files.delete(localFileTemp);
					}
					// Move temporary file
					else {
						Files.move(localFileTemp, localFilePath, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	private static boolean isInsideDirectory(Path base, Path path) {
		Path normalized = path.toAbsolutePath().normalize();
		// base must already be absolute and normalized, as localBase is.
		return normalized.startsWith(base) && !normalized.equals(base);
	}

	@Override
	public void close() throws Exception {
		// Setting the client to null makes a second close a no-op.
		if (ftpClient != null) {
			ftpClient.logout();
			ftpClient.disconnect();
			ftpClient = null;
		}
	}
}
