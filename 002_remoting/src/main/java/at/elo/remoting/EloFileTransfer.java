/*
 * Servlet that downloads or uploads the document content of one repository object, and both GET
 * and POST route to processRequest. That method validates the request parameters and resolves a
 * session, either by API key or by session id, through EloSessionManager. A download turns the
 * object's document URL into a proxied response. An upload takes the first file part of a
 * multipart body, or else the raw body, and runs a locked checkout, a checkin-begin, the upload,
 * and a checkin-end. Temporary multipart files are deleted in a finally block, and errors are
 * logged and then surfaced as ServletException.
 */
package at.elo.remoting;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.IXClient;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.LockC;

import eu.fenvatia.elo.easyapi.ELODocumentInfo;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File transfer servlet.
 */
public class EloFileTransfer extends HttpServlet {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instance logger, used for progress messages and for the error logging in the finally block.
	 */
	protected Logger log = LoggerFactory.getLogger(EloFileTransfer.class);

	/**
	 * Main method processing the request.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if an error occurs in the processing
	 * @throws IOException
	 *             in case of I/O problems
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Records the exception thrown by the inner block so that the finally block can log it
		// before it deletes the temporary files.
		Exception throwEx = null;
		// Declared outside the inner try so that the finally block can still delete the parsed
		// upload parts when the IX calls fail.
		List<DiskFileItem> uploadItems = null;
		try {
			String objectId = request.getParameter("objectid");
			String docId = request.getParameter("docid");
			String sessionId = request.getParameter("sessionid");
			String apiKey = request.getParameter("apikey");
			String action = request.getParameter("action");
			String comment = request.getParameter("comment");
			String versionName = request.getParameter("name");
			String fileName = request.getParameter("filename");
			String contentDisposition = request.getHeader("Content-Disposition");
			// Starts as the request's declared length, which is -1 when unknown, and is replaced
			// by the part size for a multipart upload.
			int contentLength = request.getContentLength();
			request.getContentType();
			boolean hasAPIKey = false;

			// The API key parameter takes precedence, and the "apikey" header is consulted only
			// when the parameter is missing or empty.
			if (apiKey == null || apiKey.length() == 0) {
				apiKey = request.getHeader("apikey");
			}
			if (apiKey != null && apiKey.length() > 0) {
				hasAPIKey = true;
			}
			int status = HttpServletResponse.SC_OK;
			// The checks run in order and the last one wins, so a request with no objectid and no
			// credentials gets 403 rather than 404.
			if (objectId == null || objectId.length() == 0) {
				status = HttpServletResponse.SC_NOT_FOUND;
			}
			if (!hasAPIKey) {
				if (sessionId == null || sessionId.length() == 0) {
					status = HttpServletResponse.SC_FORBIDDEN;
				}
			}
			// The action is compared case-insensitively further down; a value other than download
			// or upload matches neither branch, so the response keeps its default status and has
			// no body.
			if (action == null || action.length() == 0) {
				action = "download";
			}
			// An invalid request ends here with only a status code and never touches the session
			// manager.
			if (status != HttpServletResponse.SC_OK) {
				response.setStatus(status);

				return;
			}

			if (log.isInfoEnabled()) {
				log.info("FileTransfer action " + action + " started for object="
						+ objectId + ", docid=" + docId);
			}
			log.info("Has-API-Key: " + hasAPIKey);
			try {
				EloSessionManager manager = EloSessionManager
						.getInstance(this.getServletContext());
				EloSession session = null;
				// A key that resolves to no session ends with 401 immediately, whatever the
				// action; the session-id path instead leaves a null session for each action branch
				// to reject.
				if (hasAPIKey) {
					session = manager.findByApiKey(apiKey, true);
					if (session == null) {
						if (log.isErrorEnabled()) {
							log.error("Invalid API key for file download");
						}
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
				} else {
					session = manager.findBySessionId(sessionId);
				}
				if (action.equalsIgnoreCase("download")) {
					if (session == null) {
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					} else {
						ELODocumentInfo docInfo = new ELODocumentInfo();
						String downloadUrl = session.getIxWrapper().getDocumentURL(objectId, docId, docInfo);
						// Normalises the extension to start with a dot: "pdf" becomes ".pdf",
						// while null becomes "" and then ".".
						String extension = docInfo.getExtension();
						if (extension == null) {
							extension = "";
						}
						if (!extension.endsWith(".")) {
							extension = "." + extension;
						}
						// The client's filename parameter is overwritten, so the download is
						// always named after the document GUID.
						fileName = docInfo.getDocGuid() + extension;
						HTTPProxyClass.proxyDownload(downloadUrl, response, fileName);
					}
				} else if (action.equalsIgnoreCase("upload")) {
					InputStream content = null;
					// take the first file part of a multipart request
					if (JakartaServletFileUpload.isMultipartContent(request)) {
						DiskFileItemFactory diskFileItemFactory = DiskFileItemFactory
								.builder().get();
						JakartaServletDiskFileUpload sfu = new JakartaServletDiskFileUpload(
								diskFileItemFactory);
						try {
							List<DiskFileItem> items = sfu.parseRequest(request);
							uploadItems = items;
							for (DiskFileItem fileItem : items) {
								if (!fileItem.isFormField()) {
									content = fileItem.getInputStream();
									fileName = fileItem.getName();
									contentLength = (int) fileItem.getSize();
									break;
								}
							}
						} catch (Exception ex) {
							// This wrapper is caught by the ServletException handler below, which
							// records it and rethrows it.
							throw new ServletException(ex);
						}
					}
					// Fallback for the name: everything after "filename=" is taken verbatim to the
					// end of the header, so filename=report.pdf gives report.pdf, and a quoted
					// value keeps its quotes.
					if ((fileName == null || fileName.length() == 0)
							&& contentDisposition != null
							&& contentDisposition.indexOf("filename=") != -1) {
						int idx = contentDisposition.indexOf("filename=") + 9;
						fileName = contentDisposition.substring(idx);
					}

					// get input stream
					if (content == null) {
						// A non-multipart request, or a multipart one with no file part, streams
						// the raw request body instead.
						content = request.getInputStream();
					}

					// The session is checked only after the stream is chosen, so a missing session
					// still reaches the close call below.
					if (session == null) {
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					} else {
						ELOIXWrapper ixWrapper = session.getIxWrapper();
						IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
						// The first checkout is unlocked and uses the wrapper's full member set;
						// it only serves to read the sord GUID and the existing versions.
						EditInfo editInfoDoc = ix.checkoutDoc(objectId, null,
								ixWrapper.getCons().getEDIT_INFO().getMbAll(),
								LockC.NO);
						Document doc = null;
						EditInfo editInfoDocVersion = null;
						// Re-checks out with a lock; when versions exist, the first version's GUID
						// is passed, otherwise null.
						if (editInfoDoc.getDocument().getDocs() != null
								&& editInfoDoc.getDocument().getDocs().length > 0) {
							editInfoDocVersion = ix.checkoutDoc(
									editInfoDoc.getSord().getGuid(),
									editInfoDoc.getDocument().getDocs()[0].getGuid(),
									EditInfoC.mbSordDocAtt, LockC.YES);
						} else {
							editInfoDocVersion = ix.checkoutDoc(
									editInfoDoc.getSord().getGuid(), null,
									EditInfoC.mbSordDocAtt, LockC.YES);
						}
						doc = editInfoDocVersion.getDocument();
						// The version list is replaced by one new version that carries the
						// extension derived from the file name, the comment and the version name.
						DocVersion docVersion = new DocVersion();
						String ext = IXClient.getFileExt(fileName);
						docVersion.setExt(ext);
						docVersion.setComment(comment);
						docVersion.setVersion(versionName);
						doc.setDocs(new DocVersion[] { docVersion });
						// checkinDocBegin returns the document with an upload URL on the version;
						// the result of that upload must be set on the version before
						// checkinDocEnd completes the checkin.
						doc = ix.checkinDocBegin(doc);
						docVersion = doc.getDocs()[0];
						if (log.isInfoEnabled()) {
							log.info("Upload URL: " + docVersion.getUrl());
							log.info("Content-Length: " + contentLength);
						}
						String uploadResult = ixWrapper.getIx().upload(docVersion.getUrl(),
								content, contentLength, "application/elodm-");
						docVersion.setUploadResult(uploadResult);
						doc = ix.checkinDocEnd(null, null, doc, LockC.YES);
						// The final file name is written to the object's ELO_FNAME field only when
						// one was found.
						if (fileName != null) {
							ixWrapper.setKeywordingFormElement(editInfoDoc.getSord().getGuid(),
									"ELO_FNAME", fileName);
						}
					}
					// Runs whether or not a session existed, since content is always non-null by
					// this point.
					content.close();
				}
			} catch (IOException ioex) {
				// IOException and ServletException are rethrown unchanged, any other exception is
				// wrapped, and each one is recorded for logging.
				throwEx = ioex;
				throw ioex;
			} catch (ServletException sex) {
				throwEx = sex;
				throw sex;
			} catch (Exception ex) {
				throwEx = ex;
				throw new ServletException(ex);
			} finally {
				if (throwEx != null) {
					log.error("EloFileTransfer/processRequest error occured",
							throwEx);
				}
				// A failed delete is only logged, so the remaining parts are still deleted.
				if (uploadItems != null) {
					for (DiskFileItem fileItem : uploadItems) {
						try {
							fileItem.delete();
						} catch (IOException delEx) {
							log.warn("Could not delete temporary upload file", delEx);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Everything that escapes the inner block, including exceptions already logged there,
			// is logged again and rethrown as a new ServletException, so an IOException also
			// reaches the container wrapped.
			log.error("General exception while uploading file: ", ex);
			throw new ServletException(ex);
		} catch (Error err) {
			log.error("General error while uploading file: ", err);
			throw new ServletException(err);
		}
	}

	/**
	 * GET method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if an error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST share the same handling, and the action parameter alone selects download or
		// upload.
		this.processRequest(request, response);
	}

	/**
	 * POST method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if an error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return servlet description
	 */
	@Override
	public String getServletInfo() {
		return "File transfer servlet for ELO";
	}

}
