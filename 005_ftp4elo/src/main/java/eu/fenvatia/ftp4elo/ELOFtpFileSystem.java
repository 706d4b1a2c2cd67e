package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.utils.SordUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.usermanager.impl.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

/**
 * File system of the FTP server: a user sees the folder tree of his ELO repository below the
 * repository's root folder (rootfolderid, default the repository root). Folders are folders,
 * documents are files named after the short name plus the extension of the current version. An
 * upload stores a new document, or a new version when the name exists; a download delivers the
 * current version. Paths are resolved by names from the root, and ".." never leaves it.
 */
public class ELOFtpFileSystem implements FileSystemFactory {
	protected static Logger logger = LoggerFactory.getLogger(ELOFtpFileSystem.class);

	/**
	 * All Sord members, so that listings carry the current document version.
	 */
	private static final SordZ SORD_MEMBERS = EditInfoC.mbSord.getSordZ();
	/**
	 * Page size of the IX searches in children(). A larger folder is read in several pages.
	 */
	private static final int FIND_PAGE = 500;
	/**
	 * Mask id for new folders when the repository config names no folder mask.
	 */
	private static final String FREE_MASK_ID = "0";

	/**
	 * A logged-in FTP user (see {@link ELOFtpUserManager}) with his IX session, the repository he
	 * works in and the folder for running uploads.
	 */
	public static class ELOFtpUser extends BaseUser {
		private final ELOIXWrapper ixWrapper;
		private final ELOFtpIXConfig repositoryConfig;
		private final File tempDir;

		public ELOFtpUser(String name, String homeDir, ELOIXWrapper ixWrapper, ELOFtpIXConfig repositoryConfig, File tempDir) {
			this.ixWrapper = ixWrapper;
			this.repositoryConfig = repositoryConfig;
			this.tempDir = tempDir;
			setName(name);
			setHomeDirectory(homeDir);
			setEnabled(true);
			setMaxIdleTime(ELOFtpGlobals.MAX_IDLE_TIME);
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			authorities.add(new ConcurrentLoginPermission(ELOFtpGlobals.MAX_CONN_USER, ELOFtpGlobals.MAX_CONN_IP));
			setAuthorities(authorities);
		}

		public ELOIXWrapper getIxWrapper() {
			return ixWrapper;
		}

		public ELOFtpIXConfig getRepositoryConfig() {
			return repositoryConfig;
		}

		public File getTempDir() {
			return tempDir;
		}

		/**
		 * Ends the IX session; called when the FTP session ends.
		 */
		public void logout() {
			ixWrapper.logout();
		}
	}

	@Override
	public FileSystemView createFileSystemView(User user) throws FtpException {
		// Only users made by ELOFtpUserManager carry an IX session, so any other User is refused.
		if (!(user instanceof ELOFtpUser)) {
			throw new FtpException("User " + user.getName() + " has no ELO session");
		}
		return new ELOFtpFileSystemView((ELOFtpUser) user);
	}

	/**
	 * Absolute form ("/a/b", "/" for the root) of a path given absolute or relative to the current
	 * directory; "." and empty names are dropped, ".." above the root stays at the root.
	 */
	static String normalize(String currentDir, String path) {
		List<String> names = new ArrayList<String>();
		// Backslashes count as separators, so "a\b" and "a/b" resolve alike. A null path means the
		// current directory.
		String p = (path == null) ? "" : path.replace('\\', '/');
		if (!p.startsWith("/")) {
			// A relative path is joined to the current directory. The "//" this can produce is
			// dropped below as an empty name.
			p = currentDir + "/" + p;
		}
		for (String name : p.split("/")) {
			if (name.isEmpty() || name.equals(".")) {
				continue;
			}
			if (name.equals("..")) {
				// ".." at the root is ignored, so "/../x" gives "/x" and no path leaves the root.
				if (!names.isEmpty()) {
					names.remove(names.size() - 1);
				}
			} else {
				names.add(name);
			}
		}
		// Example: currentDir "/a/b" with path "../c/./d" gives "/a/c/d". No names left gives "/".
		return "/" + String.join("/", names);
	}

	/**
	 * Name of a repository object in the FTP view: its short name ("/" replaced), documents with the
	 * extension of the current version unless the name ends with it already.
	 */
	static String displayName(Sord sord) {
		// A slash in a short name would split the path, so it becomes "_": "A/B" shows as "A_B".
		// findChild matches on this same name.
		String name = (sord.getName() == null) ? "" : sord.getName().replace('/', '_').replace('\\', '_');
		DocVersion dv = sord.getDocVersion();
		// Example: short name "Invoice" with extension "pdf" gives "Invoice.pdf". "Invoice.PDF"
		// stays as it is, because the check ignores case.
		if (SordUtils.isDocument(sord) && dv != null && dv.getExt() != null && !dv.getExt().isEmpty()
				&& !name.toLowerCase().endsWith("." + dv.getExt().toLowerCase())) {
			name += "." + dv.getExt();
		}
		return name;
	}

	/**
	 * Names in the global ignore list are compared without case. Such names are never listed,
	 * created, moved to or stored.
	 */
	static boolean isIgnored(String name) {
		for (String ignored : ELOFtpGlobals.GLOBAL_IGNORE_FILE_LIST) {
			if (ignored.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The view of one FTP session.
	 */
	static class ELOFtpFileSystemView implements FileSystemView {
		private final ELOFtpUser user;
		private final ELOIXWrapper ix;
		private final String rootId;
		private final String homeDir;
		private String currentDir;

		ELOFtpFileSystemView(ELOFtpUser user) throws FtpException {
			this.user = user;
			this.ix = user.getIxWrapper();
			String root = user.getRepositoryConfig().getRootFolderID();
			// A blank rootfolderid falls back to the repository root folder.
			this.rootId = (root == null || root.trim().isEmpty()) ? ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT : root.trim();
			String home = normalize("/", user.getHomeDirectory());
			// A home folder that does not resolve falls back to the root, so the login does not
			// fail.
			if (!resolve(home).isDirectory()) {
				if (logger.isWarnEnabled()) {
					logger.warn("Home folder " + home + " not found below folder " + rootId + ", using the root");
				}
				home = "/";
			}
			this.homeDir = home;
			this.currentDir = home;
		}

		private IXConnIXServicePortIF_2 ixService() {
			return ix.getIx().ix();
		}

		@Override
		public FtpFile getHomeDirectory() throws FtpException {
			return resolve(homeDir);
		}

		@Override
		public FtpFile getWorkingDirectory() throws FtpException {
			return resolve(currentDir);
		}

		@Override
		public boolean changeWorkingDirectory(String dir) throws FtpException {
			String path = normalize(currentDir, dir);
			// currentDir changes only to an existing folder. On false it keeps its value.
			if (!resolve(path).isDirectory()) {
				return false;
			}
			currentDir = path;
			return true;
		}

		@Override
		public FtpFile getFile(String file) throws FtpException {
			return resolve(normalize(currentDir, file));
		}

		@Override
		public boolean isRandomAccessible() throws FtpException {
			return false;
		}

		@Override
		public void dispose() {
			// The view ends the user's IX session when the FTP server disposes it.
			user.logout();
		}

		/**
		 * The file of an absolute, normalized path, found name by name from the root folder.
		 */
		ELOFtpFile resolve(String path) throws FtpException {
			try {
				// Every call starts again at the root with fresh reads and caches nothing. A
				// lookup costs one search per path level.
				Sord folder = ixService().checkoutSord(rootId, SORD_MEMBERS, LockC.NO);
				if (path.equals("/")) {
					return new ELOFtpFile(this, path, folder, null);
				}
				String[] names = path.substring(1).split("/");
				// Every name but the last must be a folder. A missing step or a document gives a
				// file with no object and no parent, so it can be neither created nor stored.
				for (int i = 0; i < names.length - 1; i++) {
					folder = findChild(folder, names[i]);
					if (folder == null || !SordUtils.isFolder(folder)) {
						return new ELOFtpFile(this, path, null, null);
					}
				}
				// The last name may be missing. The file then keeps only its parent folder, which
				// mkdir, move and uploads need.
				return new ELOFtpFile(this, path, findChild(folder, names[names.length - 1]), folder);
			} catch (Exception ex) {
				// IX errors become FtpException. A missing name is not an error; it gives a file
				// that does not exist.
				throw new FtpException("Cannot resolve " + path + ": " + ex.getMessage(), ex);
			}
		}

		/**
		 * The child of the name (an exact match before one that differs in case), or null.
		 */
		private Sord findChild(Sord folder, String name) throws Exception {
			Sord ret = null;
			// An exact name returns at once. Otherwise the first match that ignores case is kept,
			// so "a.pdf" finds "A.PDF".
			for (Sord child : children(folder)) {
				String childName = displayName(child);
				if (childName.equals(name)) {
					return child;
				}
				if (ret == null && childName.equalsIgnoreCase(name)) {
					ret = child;
				}
			}
			return ret;
		}

		/**
		 * Folders and documents whose main parent is the folder, without ignored names.
		 */
		List<Sord> children(Sord folder) throws Exception {
			List<Sord> ret = new ArrayList<Sord>();
			FindChildren fc = new FindChildren();
			fc.setParentId(Integer.toString(folder.getId()));
			// Main parent only: references in other folders are not listed, so each object appears
			// under one folder.
			fc.setMainParent(true);
			// Direct children only.
			fc.setEndLevel(1);
			FindInfo fi = new FindInfo();
			fi.setFindChildren(fc);
			FindResult fr = null;
			try {
				fr = ixService().findFirstSords(fi, FIND_PAGE, SORD_MEMBERS);
				// Counts all hits, ignored ones too, because it is the start index of the next
				// page.
				int count = 0;
				while (true) {
					// A page without a Sords array counts as empty.
					for (Sord sord : (fr.getSords() == null) ? new Sord[0] : fr.getSords()) {
						count++;
						if (!isIgnored(displayName(sord))) {
							ret.add(sord);
						}
					}
					if (!fr.isMoreResults()) {
						break;
					}
					fr = ixService().findNextSords(fr.getSearchId(), count, FIND_PAGE, SORD_MEMBERS);
				}
			} finally {
				// The search is closed even when a later page fails. fr is null only if the first
				// find failed.
				if (fr != null) {
					ixService().findClose(fr.getSearchId());
				}
			}
			return ret;
		}
	}

	/**
	 * A path of the view with the repository object it names (null if none) and, for paths below
	 * an existing folder, that folder.
	 */
	static class ELOFtpFile implements FtpFile {
		private final ELOFtpFileSystemView view;
		private final String path;
		private final Sord sord;
		private final Sord parent;

		ELOFtpFile(ELOFtpFileSystemView view, String path, Sord sord, Sord parent) {
			this.view = view;
			this.path = path;
			this.sord = sord;
			this.parent = parent;
		}

		private boolean isRoot() {
			return path.equals("/");
		}

		@Override
		public String getAbsolutePath() {
			return path;
		}

		@Override
		public String getName() {
			return isRoot() ? "/" : path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public boolean isDirectory() {
			return sord != null && SordUtils.isFolder(sord);
		}

		@Override
		public boolean isFile() {
			return sord != null && SordUtils.isDocument(sord);
		}

		@Override
		public boolean doesExist() {
			return sord != null;
		}

		@Override
		public boolean isReadable() {
			return sord != null;
		}

		@Override
		public boolean isWritable() {
			// Writable needs an existing object, or an existing parent folder for a new name, plus
			// the user's WritePermission.
			return (sord != null || parent != null) && view.user.authorize(new WriteRequest(path)) != null;
		}

		@Override
		public boolean isRemovable() {
			// The root is never removable.
			return !isRoot() && sord != null && isWritable();
		}

		@Override
		public String getOwnerName() {
			return (sord == null || sord.getOwnerName() == null) ? "elo" : sord.getOwnerName();
		}

		@Override
		public String getGroupName() {
			return "elo";
		}

		@Override
		public int getLinkCount() {
			// Link counts as in Unix listings: 3 for folders, 1 for files.
			return isDirectory() ? 3 : 1;
		}

		/**
		 * Change time of the current version for documents, else of the object.
		 */
		@Override
		public long getLastModified() {
			if (sord == null) {
				return 0;
			}
			DocVersion dv = sord.getDocVersion();
			// The first readable date wins, in the order version update, version create, object
			// time stamp, filing date.
			String[] dates = { dv == null ? null : dv.getUpdateDateIso(), dv == null ? null : dv.getCreateDateIso(), sord.getTStamp(), sord.getIDateIso() };
			for (String date : dates) {
				long time = toTime(date);
				if (time > 0) {
					return time;
				}
			}
			return 0;
		}

		/**
		 * Repository date text (yyyyMMddHHmmss, separators ignored) in ms, 0 if unreadable.
		 */
		private static long toTime(String date) {
			// Fewer than 8 digits give 0. A date with only 8 digits is padded with six zeros to
			// midnight, and digits beyond 14 are cut.
			String digits = (date == null) ? "" : date.replaceAll("[^0-9]", "");
			if (digits.length() < 8) {
				return 0;
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// Non-lenient, so out-of-range fields such as month 13 fail and give 0 instead of
				// rolling over.
				sdf.setLenient(false);
				return sdf.parse((digits + "000000").substring(0, 14)).getTime();
			} catch (ParseException ex) {
				return 0;
			}
		}

		@Override
		public boolean setLastModified(long time) {
			return false;
		}

		@Override
		public long getSize() {
			// Size of the current version. Folders and missing objects report 0.
			return (isFile() && sord.getDocVersion() != null) ? sord.getDocVersion().getSize() : 0;
		}

		@Override
		public Object getPhysicalFile() {
			return sord;
		}

		/**
		 * Creates a folder with the repository's folder mask (foldermaskid, else mask 0).
		 */
		@Override
		public boolean mkdir() {
			// Only a missing name below an existing folder can be created.
			if (sord != null || parent == null || isIgnored(getName())) {
				return false;
			}
			try {
				String maskId = view.user.getRepositoryConfig().getStructureMaskID();
				ELOSord folder = view.ix.newFolder((maskId == null || maskId.isEmpty()) ? FREE_MASK_ID : maskId, Integer.toString(parent.getId()));
				folder.setShortName(getName());
				folder.save();
				if (logger.isDebugEnabled()) {
					logger.debug("Folder " + path + " created: " + folder.getId());
				}
				return true;
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot create folder " + path + ": " + ex.getMessage());
				}
				return false;
			}
		}

		/**
		 * Deletes a document or an empty folder (ELO's logical delete).
		 */
		@Override
		public boolean delete() {
			if (sord == null || isRoot()) {
				return false;
			}
			try {
				// children() leaves out ignored names, so a folder holding only ignored names
				// counts as empty.
				if (isDirectory() && !view.children(sord).isEmpty()) {
					return false;
				}
				view.ix.deleteObject(sord.getGuid());
				if (logger.isDebugEnabled()) {
					logger.debug("Deleted " + path + " (" + sord.getId() + ")");
				}
				return true;
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot delete " + path + ": " + ex.getMessage());
				}
				return false;
			}
		}

		/**
		 * Moves into another folder and/or renames; a document keeps its extension, which is not
		 * part of the short name.
		 */
		@Override
		public boolean move(FtpFile destination) {
			if (!(destination instanceof ELOFtpFile) || sord == null || isRoot()) {
				return false;
			}
			ELOFtpFile dest = (ELOFtpFile) destination;
			// The move is refused for an existing target (no overwrite) or a target without an
			// existing folder. It is also refused for a target name on the ignore list, or for
			// moving a folder into its own subtree ("/a" to "/a/b/a").
			if (dest.sord != null || dest.parent == null || dest.path.startsWith(path + "/") || isIgnored(dest.getName())) {
				return false;
			}
			try {
				// Only a change of folder needs moveObject. A plain rename is just the name
				// checkin below.
				if (dest.parent.getId() != sord.getParentId()) {
					view.ix.moveObject(sord.getGuid(), dest.parent.getGuid());
				}
				String newName = dest.getName();
				DocVersion dv = sord.getDocVersion();
				// The extension is stripped only when displayName added it and the new name ends
				// with it. Example: "Invoice" shown as "Invoice.pdf" and renamed "Bill.pdf" gets
				// short name "Bill". Any other extension stays in the short name.
				if (isFile() && dv != null && dv.getExt() != null && !dv.getExt().isEmpty() && !sord.getName().toLowerCase().endsWith("." + dv.getExt().toLowerCase())
						&& newName.toLowerCase().endsWith("." + dv.getExt().toLowerCase())) {
					newName = newName.substring(0, newName.length() - dv.getExt().length() - 1);
				}
				if (!newName.equals(sord.getName())) {
					// A locked checkout and checkin of the lean members change the name only.
					Sord s = view.ixService().checkoutSord(sord.getGuid(), SordC.mbLean, LockC.YES);
					s.setName(newName);
					view.ixService().checkinSord(s, SordC.mbLean, LockC.YES);
				}
				return true;
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot move " + path + " to " + dest.path + ": " + ex.getMessage());
				}
				return false;
			}
		}

		@Override
		public List<? extends FtpFile> listFiles() {
			if (!isDirectory()) {
				return null;
			}
			try {
				List<ELOFtpFile> ret = new ArrayList<ELOFtpFile>();
				// Prevents "//" in the paths of the root's children.
				String prefix = isRoot() ? "/" : path + "/";
				for (Sord child : view.children(sord)) {
					// Each child keeps this folder as parent, so it can be moved or overwritten
					// without another lookup.
					ret.add(new ELOFtpFile(view, prefix + displayName(child), child, sord));
				}
				return ret;
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot list " + path + ": " + ex.getMessage());
				}
				return null;
			}
		}

		/**
		 * The upload goes into a temporary file of the upload's name; closing the stream stores it
		 * as new document, or as new version of the existing one. Ignored names are discarded.
		 */
		@Override
		public OutputStream createOutputStream(long offset) throws IOException {
			// Only whole uploads are accepted. A non-zero offset (resume or append) is refused.
			if (offset != 0) {
				throw new IOException("Resuming or appending an upload is not supported");
			}
			// An upload goes to an existing document or to a missing name in an existing folder.
			if (isDirectory() || (sord == null && parent == null)) {
				throw new IOException("Cannot store " + path);
			}
			if (isIgnored(getName())) {
				// An upload with an ignored name is accepted and dropped, and the client sees
				// success.
				return OutputStream.nullOutputStream();
			}
			File tempRoot = (view.user.getTempDir() != null) ? view.user.getTempDir() : new File(System.getProperty("java.io.tmpdir"));
			Files.createDirectories(tempRoot.toPath());
			// Each upload gets its own directory, so the temp file carries the upload's exact
			// name. Parallel uploads of one name do not collide.
			final File tempDir = Files.createTempDirectory(tempRoot.toPath(), "ftpupload").toFile();
			final File file = new File(tempDir, getName());
			return new FilterOutputStream(new FileOutputStream(file)) {
				private boolean closed = false;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Writes the whole block at once. FilterOutputStream would otherwise write it
					// byte by byte.
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					// Only the first close stores; any later close does nothing.
					if (closed) {
						return;
					}
					closed = true;
					try {
						super.close();
						// After a complete transfer the FTP server closes the stream itself; a first
						// close through its IoUtils comes from the clean-up of a failed transfer, whose
						// partial file must not become a document version.
						if (calledFromIoUtils()) {
							if (logger.isWarnEnabled()) {
								logger.warn("Upload " + path + " failed, nothing stored");
							}
							return;
						}
						store(file);
					} finally {
						// The temp file and directory are removed after storing or failing. A
						// store error still propagates.
						file.delete();
						tempDir.delete();
					}
				}
			};
		}

		private static boolean calledFromIoUtils() {
			// Only the six innermost frames are checked.
			return StackWalker.getInstance().walk(frames -> frames.limit(6)
					.anyMatch(f -> f.getClassName().equals("org.apache.ftpserver.util.IoUtils")));
		}

		private void store(File file) throws IOException {
			try {
				String guid;
				// An existing document gets a new version. Otherwise a new document is stored in
				// the parent folder.
				if (sord != null) {
					guid = view.ix.storeDocumentVersion(sord.getGuid(), file, null, null, null);
				} else {
					guid = view.ix.storeDocument(file, null, null, null, null, null, null, null, null, Integer.toString(parent.getId()), null);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Upload " + path + " stored in " + guid + " (" + file.length() + " bytes)");
				}
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot store upload " + path + ": " + ex.getMessage());
				}
				// Rethrown so the FTP server reports the transfer as failed.
				throw new IOException("Cannot store " + path + ": " + ex.getMessage(), ex);
			}
		}

		@Override
		public InputStream createInputStream(long offset) throws IOException {
			if (!isFile()) {
				throw new IOException("Not a document: " + path);
			}
			InputStream in;
			try {
				in = view.ix.downloadDocumentAsStream(sord.getGuid());
			} catch (Exception ex) {
				throw new IOException("Cannot read " + path + ": " + ex.getMessage(), ex);
			}
			// For a download with an offset, the leading bytes are skipped. skipNBytes throws
			// EOFException when the offset is past the end.
			if (offset > 0) {
				in.skipNBytes(offset);
			}
			return in;
		}
	}
}
