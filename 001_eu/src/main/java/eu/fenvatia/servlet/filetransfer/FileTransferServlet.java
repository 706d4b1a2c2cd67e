package eu.fenvatia.servlet.filetransfer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.jakarta.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfers files into and out of one directory over HTTP. The servlet is mapped at
 * <code>&lt;urlPrefix&gt;/*</code>:
 * <ul>
 *  <li><code>GET &lt;urlPrefix&gt;/</code> lists the names of the files of the dir, one per line
 *      (text/plain)</li>
 *  <li><code>GET &lt;urlPrefix&gt;/&lt;name&gt;</code> downloads a file</li>
 *  <li><code>PUT &lt;urlPrefix&gt;/&lt;name&gt;</code> (or a POST with a plain body) stores the
 *      request body as file &lt;name&gt;</li>
 *  <li><code>POST &lt;urlPrefix&gt;/</code> multipart/form-data stores every file part under its
 *      own file name</li>
 * </ul>
 * Only plain file names directly in the dir are accepted (no sub dirs, no ".."). An upload is
 * written to a hidden temporary file first and then renamed, so readers of the dir never see a
 * half written file.
 */
public class FileTransferServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(FileTransferServlet.class);

	private static final String TEMP_SUFFIX = ".upload";

	private final File m_dir;
	private final String m_urlPrefix;

	/**
	 * @param dirPath directory whose files are transferred (null: every request gives 404)
	 * @param urlPrefix path the servlet is mapped under (without the trailing "/*")
	 */
	public FileTransferServlet(String dirPath, String urlPrefix) {
		// A null dir stays null, and checkDir then answers every request with 404.
		m_dir = dirPath == null ? null : new File(dirPath).getAbsoluteFile();
		// A null prefix strips nothing in getFileName, so the whole path after its leading "/" is
		// the name.
		m_urlPrefix = urlPrefix == null ? "" : urlPrefix;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!checkDir(response)) {
			return;
		}
		String name = getFileName(request);
		// A request for the dir itself, e.g. "<urlPrefix>/", lists the dir instead of downloading.
		if (name.isEmpty()) {
			sendList(response);
			return;
		}
		File file = resolve(name);
		// Invalid names and names that are not regular files both give 404, so a GET does not tell
		// them apart.
		if (file == null || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Download of " + file);
		}
		// The container's MIME mapping is tried first, then the JDK guess by extension, then
		// application/octet-stream.
		String mimeType = getServletContext().getMimeType(name);
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(name);
		}
		response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
		// Double quotes are removed so the name cannot close the quoted filename parameter early.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		response.setContentLengthLong(file.length());
		response.setDateHeader("Last-Modified", file.lastModified());
		Files.copy(file.toPath(), response.getOutputStream());
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!checkDir(response)) {
			return;
		}
		File file = resolve(getFileName(request));
		if (file == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name");
			return;
		}
		// This is checked before store() replaces the file: overwriting answers 204, a new file
		// answers 201.
		boolean existed = file.exists();
		store(request.getInputStream(), file);
		response.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A non-multipart POST takes the file name from the path exactly as PUT does.
		if (!JakartaServletFileUpload.isMultipartContent(request)) {
			doPut(request, response);
			return;
		}
		if (!checkDir(response)) {
			return;
		}

		List<String> stored = new ArrayList<>();
		try {
			FileItemInputIterator it = new JakartaServletDiskFileUpload().getItemIterator(request);
			while (it.hasNext()) {
				FileItemInput item = it.next();
				// Form fields and file parts sent without a file name are skipped, not rejected.
				if (item.isFormField() || item.getName() == null || item.getName().isEmpty()) {
					continue;
				}
				// Browsers may send the client's full path: only the last part counts
				String name = item.getName();
				// For example "C:\Users\x\a.txt" gives "a.txt". With no separator both indexes are
				// -1, so the substring starts at 0 and keeps the whole name.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				File file = resolve(name);
				if (file == null) {
					// Parts stored before the invalid one stay on disk, and their names are not
					// sent back.
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name " + name);
					return;
				}
				try (InputStream is = item.getInputStream()) {
					store(is, file);
				}
				stored.add(name);
			}
		} catch (IOException ex) {
			// I/O errors pass through unchanged. Any other failure of the upload parser becomes a
			// ServletException.
			throw ex;
		} catch (Exception ex) {
			throw new ServletException(ex);
		}

		// The reply lists the stored names one per line, in the order of the parts. It is empty
		// when no file part came.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		for (String name : stored) {
			writer.print(name + "\n");
		}
		writer.flush();
	}

	/**
	 * Sends 404 if the servlet has no (existing) dir
	 */
	private boolean checkDir(HttpServletResponse response) throws IOException {
		if (m_dir == null || !m_dir.isDirectory()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}
		return true;
	}

	/**
	 * The part of the request path behind the URL prefix, without leading "/"
	 */
	private String getFileName(HttpServletRequest request) {
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		if (path.startsWith(m_urlPrefix)) {
			path = path.substring(m_urlPrefix.length());
		}
		// Every leading slash is dropped, so "//a.txt" also gives "a.txt".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * Maps a file name to a file directly in the dir; null if the name is not a plain file name
	 */
	private File resolve(String name) {
		// This rejects separators of both platforms, NUL and ':', which on Windows starts a drive
		// or stream name.
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0 || name.indexOf(':') >= 0) {
			return null;
		}
		File file = new File(m_dir, name);
		// second guard: the file must lie directly in the dir
		if (!m_dir.toPath().normalize().equals(file.toPath().normalize().getParent())) {
			return null;
		}
		return file;
	}

	/**
	 * Writes the stream to a hidden temporary file and renames it to the target
	 */
	private void store(InputStream is, File file) throws IOException {
		// The "." prefix and TEMP_SUFFIX match the pattern sendList hides. The random part keeps
		// parallel uploads of the same name on separate temp files.
		Path tmp = new File(m_dir, "." + UUID.randomUUID() + TEMP_SUFFIX).toPath();
		try {
			// The temp file lies in the same dir, so the move is a rename. ATOMIC_MOVE makes it
			// fail rather than fall back to a copy.
			Files.copy(is, tmp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move this does nothing. After a failed copy or move it removes
			// the partial file, and the exception still propagates.
			Files.deleteIfExists(tmp);
		}
		if (logger.isInfoEnabled()) {
			logger.info("Upload stored as " + file);
		}
	}

	/**
	 * Lists the file names of the dir, one per line
	 */
	private void sendList(HttpServletResponse response) throws IOException {
		List<String> names = new ArrayList<>();
		// listFiles gives null when the dir is gone or unreadable, which lists nothing.
		File[] files = m_dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				// Sub dirs and the temp files of running uploads are left out.
				if (file.isFile() && !(name.startsWith(".") && name.endsWith(TEMP_SUFFIX))) {
					names.add(name);
				}
			}
		}
		// listFiles has no defined order, so names are sorted to keep the listing stable.
		Collections.sort(names);
		response.setContentType("text/plain");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		PrintWriter writer = response.getWriter();
		for (String name : names) {
			writer.print(name + "\n");
		}
		writer.flush();
	}
}
