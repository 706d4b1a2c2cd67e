/*
 * Saves a parsed mail's attachments into a temporary directory of their own. If no attachment was
 * saved and link extraction is on, it also downloads the files linked from the mail body into the
 * same directory. All of this work runs in the constructor: it creates the directory, extracts the
 * attachments, then follows the links. Saved files collect in one list, and close() deletes the
 * directory together with every file in it.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMLReaderSession implements AutoCloseable {

	protected Logger log = LoggerFactory.getLogger(EMLReaderSession.class);

	/**
	 * Names the temporary directory and stands in for the name of any attachment that has none.
	 */
	private UUID sessionId = UUID.randomUUID();	
	private File tempDir = null;
	private EMLReader emlReader = null;
	/**
	 * Attachments come first in this list, then downloaded link targets, each in the order saved;
	 * the getter returns this same list.
	 */
	private ArrayList<File> attachmentFiles = new ArrayList<>();
	private int pdfCount = 0;
	private int xmlCount = 0;

	public EMLReaderSession(File file) throws IOException, MessagingException {
		this(new EMLReader(file), true);
	}
	
	public EMLReaderSession(File file, boolean extractLinks) throws IOException, MessagingException {
		this(new EMLReader(file), extractLinks);
	}
	
	/**
	 * @param extractLinks if true the reader processes remote links stored in the body. This takes some time.
	 */
	public EMLReaderSession(EMLReader reader, boolean extractLinks) throws IOException {
		
		// Gives the path tmpdir/SWXEMLReader/<uuid>, so each session gets a separate directory.
		File tmpDir = new File(
			System.getProperty("java.io.tmpdir"), 
			"SWXEMLReader/" + sessionId.toString());
	
		// mkdirs also returns false when the directory already exists, so a clash fails
		// construction instead of two sessions sharing a directory.
		if (!tmpDir.mkdirs()) {
			throw new IOException("Cannot create temp dir " + tmpDir.getPath());
		}
		
		this.tempDir = tmpDir;
		this.emlReader = reader;
		
		// This order matters: extractLinks only downloads when no attachment was saved here.
		extractAttachments();
		if (extractLinks) {
			extractLinks();
		}
	}
	
	public File getTempDir() {
		return this.tempDir;
	}
	
	public EMLReader getEMLReader() {
		return this.emlReader;
	}
	
	public ArrayList<File> getAttachmentFiles() {
		return attachmentFiles;
	}
	
	/**
	 * Saves each attachment as name_index.ext. attCount only advances on success, so a failed
	 * attachment's index goes to the next one. For example, a first attachment "report" with
	 * extension "pdf" becomes report_0.pdf.
	 */
	private void extractAttachments() {
		
		int attCount = 0;
		
		if (log.isInfoEnabled()) {
			log.info("Extracting attachments: " + emlReader.attachments().size());
		}
		
		for (EMLAttachment att : emlReader.attachments()) {
			
			String attName = att.getFileName();
			String ext = att.getExtension();
			// An empty extension becomes .bin, and an extension without a dot gets one, so the
			// name always ends in ".something".
			if (TextUtils.isEmpty(ext)) {
				ext = ".bin";
			}
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}
			
			if (attName == null || attName.length() == 0) {
				attName = sessionId.toString();
			}

			String fileName = attName + "_" + attCount + ext;		
			// Path separators and other reserved characters become underscores, so the file lands
			// directly inside tempDir.
			fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
			
			File localFile = new File(tempDir, fileName);
			
			try {
				att.saveTo(localFile);
				
				attachmentFiles.add(localFile);
				
				if (ext.equalsIgnoreCase(".pdf")) {
					pdfCount++;
				}
				else if (ext.equalsIgnoreCase(".xml")) {
					xmlCount++;
				}
				
				attCount++;
			}
			catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("Error extracting attachment " + attName + " --> ", ex);
				}
			}
		}
		
	}
	
	private void extractLinks() {
		
		// Matches http or https URLs with at least one dot in the host; group 0 is the whole URL.
		Pattern patternHttp = Pattern.compile("(http|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
		int linkIndex = 0;
		
		// An empty attachmentFiles already implies both counters are zero, so in effect this tests
		// "nothing was saved".
		if (attachmentFiles.size() == 0 && pdfCount == 0 && xmlCount == 0) {
			
			String mailBody = emlReader.getBody();
			if (mailBody == null) {
				mailBody = "";
			}
			
			Matcher matcher = patternHttp.matcher(mailBody);
			while (matcher.find()) {
				
				String downloadUrl = matcher.group(0);				
				// These are the DTD and namespace URLs that HTML bodies declare, not downloadable
				// content.
				if (!downloadUrl.equalsIgnoreCase("http://www.w3.org/TR/html4/loose.dtd") 
						&& !downloadUrl.equalsIgnoreCase("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd")
						&& !downloadUrl.equalsIgnoreCase("http://www.w3.org/1999/xhtml")) {
					
					// Allows 60 seconds each for connecting, leasing a connection and waiting on
					// the socket.
					int timeout = 60;
					RequestConfig config = RequestConfig.custom()
							.setConnectTimeout(timeout * 1000)
							.setConnectionRequestTimeout(timeout * 1000)
							.setSocketTimeout(timeout * 1000).build();
					
					// Builds a new client for each link and closes it after that link is done.
					try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config)
							.setDnsResolver(EMLReaderSession::resolveOutside).build()) {
						
						HttpGet get = new HttpGet(downloadUrl);
						try (CloseableHttpResponse response = httpclient.execute(get)){
							HttpEntity entity = response.getEntity();
							
							if (entity != null) {
								
								Header headerDisp = response.getFirstHeader("Content-Disposition");
								Header headerContentType = entity.getContentType();		
								String contentType = (headerContentType != null) ? headerContentType.getValue() : null;
								String contentDisposition = (headerDisp != null) ? headerDisp.getValue() : null;
								String extension = ".bin";
								String dispositionFileName = null;
								String oriFileName = null;
								
								String localFileName = "DownloadFile_" + linkIndex + "_";
												
								// Takes the text after "filename=" up to the next ';' and drops
								// the quotes. For example, attachment; filename="inv.pdf" with
								// linkIndex 0 gives DownloadFile_0_inv.pdf.
								if (!TextUtils.isEmpty(contentDisposition)) {
									String tmp = "filename=";
									if (contentDisposition.toLowerCase().contains(tmp)) {
										String name = contentDisposition.substring(contentDisposition.toLowerCase().indexOf(tmp) + tmp.length());
										if (name.contains(";"))
											name = name.substring(0, name.indexOf(";"));
										name = name.replace("\"", "").trim();
										if (name.contains(".")) {
											extension = name.substring(name.lastIndexOf("."));
											name = name.substring(0, name.lastIndexOf("."));
											dispositionFileName = name + extension;
											oriFileName = dispositionFileName;
										}
										else
											dispositionFileName = name + extension;
										localFileName += dispositionFileName;
									}
								}
								
								// Runs only when the extension is still the initial .bin literal.
								// The parameters after ';' are cut off first, so "text/html;
								// charset=utf-8" maps to .html and gives DownloadFile_0_.html.
								if (!TextUtils.isEmpty(contentType) && extension == ".bin") {
									
									if (contentType.contains(";"))
										contentType = contentType.substring(0, contentType.indexOf(";"));
									
									if (contentType.equalsIgnoreCase("application/vnd.ms-xpsdocument"))
										extension = ".xps";
									else if (contentType.equalsIgnoreCase("application/pdf"))
										extension = ".pdf";
									else if (contentType.equalsIgnoreCase("text/html"))
										extension = ".html";
									else if (contentType.equalsIgnoreCase("image/jpeg"))
										extension = ".jpg";
									else if (contentType.equalsIgnoreCase("image/gif"))
										extension = ".gif";
									else if (contentType.equalsIgnoreCase("image/png"))
										extension = ".png";
									else if (contentType.equalsIgnoreCase("image/tif"))
										extension = ".tif";
									else if (contentType.equalsIgnoreCase("application/vnd.ms-excel"))
										extension = ".xls";
									else if (contentType.equalsIgnoreCase("application/vnd.ms-word"))
										extension = ".doc";
									else if (contentType.equalsIgnoreCase("text/plain"))
										extension = ".txt";								
									
									// Content types not listed above keep .bin.
									localFileName += extension;
									
								}
								
								// the name comes from the remote server, keep it inside the temp dir
								localFileName = localFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
								File myFile = new File(tempDir, localFileName);							
								if (myFile != null) {
									// Streams the response body into the file; the file joins the
									// list only after the write completes without an exception.
									try (FileOutputStream outstream = new FileOutputStream(myFile);) {
										entity.writeTo(outstream);
									}
									attachmentFiles.add(myFile);
								}
							}
							
							// Advances once per response, with or without a body, so names from
							// different links stay distinct.
							linkIndex++;
						}
					} catch (IOException ex) {
						if (log.isWarnEnabled()) {
							log.warn("Error downloading: " + downloadUrl);
						}
					}

				}
				
			}
		}
	}
	
	/**
	 * Resolves a link's host, also of a redirect, to outside addresses only: a link in a mail must not reach this
	 * machine or the local network.
	 */
	private static InetAddress[] resolveOutside(String host) throws UnknownHostException {
		InetAddress[] ret = SystemDefaultDnsResolver.INSTANCE.resolve(host);
		for (InetAddress a : ret) {
			// One local address among those resolved rejects the whole host. The mask test matches
			// fc00::/7, the IPv6 unique-local range.
			if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
					|| (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
				throw new UnknownHostException(host + " is a local address");
			}
		}
		return ret;
	}

	@Override
	public void close() throws Exception {
		// Deletes the directory recursively, so every file from getAttachmentFiles is gone after
		// close.
		if (tempDir != null && tempDir.isDirectory()) {
			FileUtils.deleteDirectory(tempDir);
		}
	}
	
}
