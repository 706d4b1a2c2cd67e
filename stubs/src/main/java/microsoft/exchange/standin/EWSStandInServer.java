/* Stand-in for a Microsoft Exchange Web Services (EWS) endpoint, which no package provides: it answers the SOAP operations ews-java-api 2.0 sends for the EWS mail downloader, from a folder of .eml files. */
package microsoft.exchange.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small Exchange mailbox on 127.0.0.1, served at {@code http://127.0.0.1:<port>/EWS/Exchange.asmx} (any path is
 * taken). The mailbox is a folder: each sub-directory is a mail folder (display name = directory name, the
 * mailbox folder itself is the root "Top of Information Store"), each {@code *.eml} file a message. Well-known
 * folders (DistinguishedFolderId, e.g. inbox, deleteditems) are the sub-directories of the mailbox folder whose
 * name without blanks equals the id, created when missing. Folder and item ids are the Base64 of the path below
 * the mailbox folder, so a moved item gets a new id as in Exchange.
 * <p>
 * Operations: GetFolder, FindFolder (Shallow/Deep), CreateFolder, FindItem (paged, with restrictions
 * And/Or/Not/Exists/Is*To/Contains), GetItem (MIME content, headers, recipients, attachments, extended
 * properties), GetAttachment, UpdateItem (extended properties, IsRead, Categories), MoveItem and
 * DeleteItem (HardDelete removes the file, SoftDelete moves it to the folder RecoverableItemsDeletions,
 * MoveToDeletedItems to "Deleted Items"). Extended properties set by UpdateItem live in {@code <mail>.eml.props}
 * beside the message and travel with it (a properties file; keys {@code ext:<property set id>:name:<name>},
 * {@code ext:<property set id>:id:<id>} or {@code ext:tag:<decimal tag>}, so a person can tag a mail by hand). MAPI times: PR_CREATION_TIME and PR_MESSAGE_DELIVERY_TIME are the
 * modification time of the .eml file, PR_LAST_MODIFICATION_TIME the later one of the .eml and .props files.
 * Other operations answer a SOAP fault. One mailbox per server: impersonation and mailbox elements are accepted
 * and ignored. With a user name the server asks for HTTP Basic authentication (a "DOMAIN\" prefix is ignored).
 * <p>
 * Run alone: {@code java -cp "target/lib/*" microsoft.exchange.standin.EWSStandInServer <mailbox folder> [port]
 * [user password]}; it prints the EWS URL.
 */
public class EWSStandInServer {

	private static final Logger logger = LoggerFactory.getLogger(EWSStandInServer.class);

	static final String NS_S = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS_M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	static final String NS_T = "http://schemas.microsoft.com/exchange/services/2006/types";

	private static final String DELETIONS = "RecoverableItemsDeletions";
	private static final String[][] WELL_KNOWN = { { "deleteditems", "Deleted Items" }, { "sentitems", "Sent Items" },
			{ "junkemail", "Junk Email" }, { "recoverableitemsdeletions", DELETIONS } };

	private final File root;
	private final String user;
	private final String password;
	private HttpServer server;
	private ExecutorService executor;

	public EWSStandInServer(File mailboxDir, String user, String password) {
		this.root = mailboxDir.getAbsoluteFile();
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: EWSStandInServer <mailbox folder> [port] [user password]");
			System.exit(2);
		}
		EWSStandInServer s = new EWSStandInServer(new File(args[0]), args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(s.getUrl());
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public int start(int port) throws IOException {
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor = Executors.newCachedThreadPool());
		server.start();
		if (logger.isInfoEnabled())
			logger.info("EWS stand-in listening on " + getUrl() + " with the mailbox " + root);
		return server.getAddress().getPort();
	}

	/** The URL to give the callers, e.g. http://127.0.0.1:9443/EWS/Exchange.asmx. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			executor.shutdown();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try (InputStream in = ex.getRequestBody()) {
			byte[] req = in.readAllBytes();
			if (user != null && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS stand-in\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			if (!"POST".equals(ex.getRequestMethod()))
				throw new IllegalArgumentException("Only SOAP POST requests are served");
			if (logger.isDebugEnabled())
				logger.debug("EWS request: " + new String(req, StandardCharsets.UTF_8));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element env = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(req)).getDocumentElement();
			Element op = first(child(env, "Body"));
			synchronized (this) {
				body = dispatch(op);
			}
		} catch (Exception e) {
			logger.error("EWS request failed: " + e, e);
			status = 500;
			body = "<s:Fault><faultcode>s:Client</faultcode><faultstring xml:lang=\"en-US\">" + escapeXml(String.valueOf(e.getMessage()))
					+ "</faultstring></s:Fault>";
		}
		// The header always names Exchange2010_SP2 (version 14.3), whatever RequestServerVersion
		// the client sent. A real Exchange server answers with its own version.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + NS_S + "\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"4\" Version=\"Exchange2010_SP2\""
				+ " xmlns:h=\"" + NS_T + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
		if (logger.isDebugEnabled())
			logger.debug("EWS response: " + xml);
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = cred.indexOf(':');
		String name = cred.substring(0, Math.max(colon, 0));
		name = name.substring(name.lastIndexOf('\\') + 1);
		return colon > 0 && name.equalsIgnoreCase(user) && cred.substring(colon + 1).equals(password);
	}

	private String dispatch(Element op) throws Exception {
		String name = op.getLocalName();
		StringBuilder sb = new StringBuilder();
		switch (name) {
		case "GetFolder":
			for (Element id : children(child(op, "FolderIds"), null)) {
				File dir = folder(id);
				sb.append(dir == null ? error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store.")
						: ok(name, "<m:Folders>" + renderFolder(dir, child(op, "FolderShape")) + "</m:Folders>"));
			}
			break;
		case "FindFolder":
			for (Element id : children(child(op, "ParentFolderIds"), null)) {
				File dir = folder(id);
				if (dir == null) {
					sb.append(error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store."));
					continue;
				}
				List<File> found = new ArrayList<File>();
				subFolders(dir, "Deep".equals(op.getAttribute("Traversal")), found);
				StringBuilder items = new StringBuilder();
				for (File f : page(found, child(op, "IndexedPageFolderView"), items, "t:Folders"))
					items.append(renderFolder(f, child(op, "FolderShape")));
				sb.append(ok(name, items + "</t:Folders></m:RootFolder>"));
			}
			break;
		case "CreateFolder": {
			File parent = folder(first(child(op, "ParentFolderId")));
			for (Element f : children(child(op, "Folders"), null)) {
				File dir = parent == null ? null : new File(parent, text(child(f, "DisplayName")).replaceAll("[\\\\/:*?\"<>|]", "_"));
				if (dir == null)
					sb.append(error(name, "ErrorParentFolderNotFound", "The parent folder could not be found."));
				else if (dir.exists() || !dir.mkdir())
					sb.append(error(name, "ErrorFolderExists", "A folder with the specified name already exists."));
				else
					sb.append(ok(name, "<m:Folders><t:Folder>" + folderId(dir) + "</t:Folder></m:Folders>"));
			}
			break;
		}
		case "FindItem":
			for (Element id : children(child(op, "ParentFolderIds"), null)) {
				File dir = folder(id);
				if (dir == null) {
					sb.append(error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store."));
					continue;
				}
				List<Mail> found = new ArrayList<Mail>();
				Element restriction = child(op, "Restriction");
				for (File f : mailFiles(dir)) {
					Mail m = new Mail(f);
					if (restriction == null || matches(first(restriction), m))
						found.add(m);
				}
				StringBuilder items = new StringBuilder();
				for (Mail m : page(found, child(op, "IndexedPageItemView"), items, "t:Items"))
					items.append(renderItem(m, child(op, "ItemShape"), false));
				sb.append(ok(name, items + "</t:Items></m:RootFolder>"));
			}
			break;
		case "GetItem":
			for (Element id : children(child(op, "ItemIds"), null)) {
				Mail m = mail(id.getAttribute("Id"));
				sb.append(m == null ? notFound(name) : ok(name, "<m:Items>" + renderItem(m, child(op, "ItemShape"), true) + "</m:Items>"));
			}
			break;
		case "GetAttachment":
			for (Element id : children(child(op, "AttachmentIds"), null)) {
				String aid = id.getAttribute("Id");
				int dot = aid.lastIndexOf('.');
				Mail m = dot < 0 ? null : mail(aid.substring(0, dot));
				List<Part> atts = m == null ? null : m.attachments();
				int n = dot < 0 ? -1 : Integer.parseInt(aid.substring(dot + 1));
				if (atts == null || n < 0 || n >= atts.size()) {
					sb.append(error(name, "ErrorInvalidAttachmentId", "The attachment could not be found."));
					continue;
				}
				Part p = atts.get(n);
				sb.append(ok(name, "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + escapeXml(aid) + "\"/><t:Name>" + escapeXml(fileName(p))
						+ "</t:Name><t:ContentType>" + escapeXml(baseType(p)) + "</t:ContentType><t:Content>"
						+ Base64.getEncoder().encodeToString(p.getInputStream().readAllBytes()) + "</t:Content></t:FileAttachment></m:Attachments>"));
			}
			break;
		case "UpdateItem":
			for (Element change : children(child(op, "ItemChanges"), "ItemChange")) {
				Mail m = mail(child(change, "ItemId").getAttribute("Id"));
				if (m == null) {
					sb.append(notFound(name));
					continue;
				}
				String err = update(m, child(change, "Updates"));
				sb.append(err != null ? error(name, "ErrorInvalidPropertySet", err)
						: ok(name, "<m:Items><t:Message>" + itemId(m) + "</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
			}
			break;
		case "MoveItem": {
			File target = folder(first(child(op, "ToFolderId")));
			for (Element id : children(child(op, "ItemIds"), null)) {
				Mail m = mail(id.getAttribute("Id"));
				if (m == null || target == null) {
					sb.append(m == null ? notFound(name) : error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store."));
					continue;
				}
				Mail moved = m.moveTo(target, null);
				sb.append(ok(name, "<m:Items><t:Message>" + itemId(moved) + "</t:Message></m:Items>"));
			}
			break;
		}
		case "DeleteItem": {
			String type = op.getAttribute("DeleteType");
			for (Element id : children(child(op, "ItemIds"), null)) {
				Mail m = mail(id.getAttribute("Id"));
				if (m == null) {
					sb.append(notFound(name));
					continue;
				}
				File bin = "MoveToDeletedItems".equals(type) ? wellKnown("deleteditems") : "SoftDelete".equals(type) ? wellKnown("recoverableitemsdeletions") : null;
				if (bin == null || bin.equals(m.file.getParentFile())) {
					Files.delete(m.file.toPath());
					Files.deleteIfExists(m.propsFile().toPath());
				} else {
					m.moveTo(bin, rel(m.file.getParentFile()));
				}
				if (logger.isInfoEnabled())
					logger.info("EWS stand-in: " + type + " of " + rel(m.file));
				sb.append(ok(name, ""));
			}
			break;
		}
		default:
			throw new UnsupportedOperationException("The EWS stand-in does not serve the operation " + name);
		}
		return "<m:" + name + "Response xmlns:m=\"" + NS_M + "\" xmlns:t=\"" + NS_T + "\"><m:ResponseMessages>" + sb
				+ "</m:ResponseMessages></m:" + name + "Response>";
	}

	// --------------------------------------------------------------------------------------------
	// responses

	private static String ok(String op, String inner) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + inner + "</m:" + op
				+ "ResponseMessage>";
	}

	private static String error(String op, String code, String text) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + escapeXml(text) + "</m:MessageText><m:ResponseCode>" + code
				+ "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
	}

	private static String notFound(String op) {
		return error(op, "ErrorItemNotFound", "The specified object was not found in the store.");
	}

	/** Cuts one page out of the list and starts the RootFolder element (paging attributes) and its list element in sb. */
	private static <T> List<T> page(List<T> all, Element view, StringBuilder sb, String list) {
		int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
		int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
		if (view != null && "End".equals(view.getAttribute("BasePoint")))
			offset = Math.max(0, all.size() - offset - Math.min(max, all.size()));
		int from = Math.min(offset, all.size());
		int to = (int) Math.min((long) from + max, all.size());
		sb.append("<m:RootFolder IndexedPagingOffset=\"" + to + "\" TotalItemsInView=\"" + all.size() + "\" IncludesLastItemInRange=\""
				+ (to >= all.size()) + "\"><" + list + ">");
		return all.subList(from, to);
	}

	// --------------------------------------------------------------------------------------------
	// folders

	private File folder(Element id) throws IOException {
		if (id == null)
			return null;
		if ("DistinguishedFolderId".equals(id.getLocalName()))
			return wellKnown(id.getAttribute("Id"));
		File f = decode(id.getAttribute("Id"), 'F');
		return f != null && f.isDirectory() ? f : null;
	}

	/** The directory of a well-known folder (made when missing); root and msgfolderroot are the mailbox folder. */
	private File wellKnown(String id) {
		if (id.equalsIgnoreCase("root") || id.equalsIgnoreCase("msgfolderroot"))
			return root;
		File[] dirs = root.listFiles(File::isDirectory);
		for (File d : dirs == null ? new File[0] : dirs)
			if (d.getName().replace(" ", "").equalsIgnoreCase(id))
				return d;
		String name = Character.toUpperCase(id.charAt(0)) + id.substring(1);
		for (String[] wk : WELL_KNOWN)
			if (wk[0].equalsIgnoreCase(id))
				name = wk[1];
		File d = new File(root, name);
		d.mkdirs();
		return d;
	}

	/** Mail folders below dir; the recoverable-items folders stay out of the folder tree as in Exchange. */
	private void subFolders(File dir, boolean deep, List<File> out) {
		File[] dirs = dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith(".") && !f.getName().startsWith("RecoverableItems"));
		if (dirs == null)
			return;
		Arrays.sort(dirs);
		for (File d : dirs) {
			out.add(d);
			if (deep)
				subFolders(d, true, out);
		}
	}

	private String renderFolder(File dir, Element shape) throws IOException {
		List<File> subs = new ArrayList<File>();
		subFolders(dir, false, subs);
		StringBuilder sb = new StringBuilder("<t:Folder>" + folderId(dir));
		if (!dir.equals(root))
			sb.append("<t:ParentFolderId Id=\"" + encode(dir.getParentFile(), 'F') + "\"/>");
		// Every directory reports the folder class IPF.Note. Exchange reports each folder's own
		// class.
		sb.append("<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + escapeXml(dir.equals(root) ? "Top of Information Store" : dir.getName())
				+ "</t:DisplayName><t:TotalCount>" + mailFiles(dir).size() + "</t:TotalCount><t:ChildFolderCount>" + subs.size()
				+ "</t:ChildFolderCount>");
		for (Element ext : children(child(shape, "AdditionalProperties"), "ExtendedFieldURI")) {
			if (tag(ext) == 0x66B5) // PR_FOLDER_PATHNAME
				sb.append(extended(ext, rel(dir).isEmpty() ? "" : "\\" + rel(dir).replace('/', '\\')));
			else if (tag(ext) == 0x10F4) // PR_ATTR_HIDDEN
				sb.append(extended(ext, "false"));
		}
		// UnreadCount is always 0 here, even when messages in the folder have IsRead false.
		// Exchange reports the folder's number of unread items.
		return sb.append("<t:UnreadCount>0</t:UnreadCount></t:Folder>").toString();
	}

	private String folderId(File dir) throws IOException {
		return "<t:FolderId Id=\"" + encode(dir, 'F') + "\" ChangeKey=\"" + changeKey(dir.lastModified()) + "\"/>";
	}

	// --------------------------------------------------------------------------------------------
	// items

	private List<File> mailFiles(File dir) {
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".eml"));
		if (files == null)
			return new ArrayList<File>();
		Arrays.sort(files);
		return new ArrayList<File>(Arrays.asList(files));
	}

	private Mail mail(String id) throws IOException {
		File f = decode(id, 'I');
		return f != null && f.isFile() ? new Mail(f) : null;
	}

	private String itemId(Mail m) throws IOException {
		return "<t:ItemId Id=\"" + encode(m.file, 'I') + "\" ChangeKey=\"" + changeKey(m.lastModified().getTime()) + "\"/>";
	}

	/** The fields of the shape's base set plus its additional properties, in schema order. */
	private String renderItem(Mail m, Element shape, boolean full) throws Exception {
		String base = text(child(shape, "BaseShape"));
		Set<String> want = new LinkedHashSet<String>();
		if (!base.equals("IdOnly"))
			want.addAll(Arrays.asList("item:ParentFolderId", "item:ItemClass", "item:Subject", "item:Sensitivity", "item:DateTimeReceived",
					"item:Size", "item:Importance", "item:DateTimeSent", "item:DateTimeCreated", "item:DisplayCc", "item:DisplayTo",
					"item:HasAttachments", "item:LastModifiedTime", "message:From", "message:IsRead", "message:InternetMessageId"));
		if (base.equals("AllProperties") && full)
			want.addAll(Arrays.asList("item:Body", "item:Attachments", "item:Categories", "message:Sender", "message:ToRecipients",
					"message:CcRecipients", "message:IsReadReceiptRequested", "item:ConversationId"));
		List<Element> ext = new ArrayList<Element>();
		for (Element p : children(child(shape, "AdditionalProperties"), null)) {
			if (p.getLocalName().equals("ExtendedFieldURI"))
				ext.add(p);
			else
				want.add(p.getAttribute("FieldURI"));
		}
		MimeMessage mm = m.mime();
		SimpleDateFormat iso = isoFormat();
		StringBuilder sb = new StringBuilder("<t:Message>");
		if (want.contains("item:MimeContent"))
			sb.append("<t:MimeContent CharacterSet=\"UTF-8\">" + Base64.getEncoder().encodeToString(Files.readAllBytes(m.file.toPath())) + "</t:MimeContent>");
		sb.append(itemId(m));
		if (want.contains("item:ParentFolderId"))
			sb.append("<t:ParentFolderId Id=\"" + encode(m.file.getParentFile(), 'F') + "\" ChangeKey=\"" + changeKey(m.file.getParentFile().lastModified()) + "\"/>");
		if (want.contains("item:ItemClass"))
			sb.append("<t:ItemClass>IPM.Note</t:ItemClass>");
		if (want.contains("item:Subject") && mm.getSubject() != null)
			sb.append("<t:Subject>" + escapeXml(mm.getSubject()) + "</t:Subject>");
		if (want.contains("item:Sensitivity"))
			sb.append("<t:Sensitivity>Normal</t:Sensitivity>");
		if (want.contains("item:Body")) {
			String[] body = m.body();
			sb.append("<t:Body BodyType=\"" + body[0] + "\">" + escapeXml(body[1]) + "</t:Body>");
		}
		List<Part> atts = m.attachments();
		if (want.contains("item:Attachments") && !atts.isEmpty()) {
			sb.append("<t:Attachments>");
			// Each collected part is returned as a FileAttachment, including an attached
			// message/rfc822 part that has a file name. Exchange returns such attached messages as
			// ItemAttachment. The Size is clamped to 0 because Part.getSize gives -1 when the size
			// is unknown.
			for (int i = 0; i < atts.size(); i++) {
				Part p = atts.get(i);
				String cid = p instanceof MimeBodyPart ? ((MimeBodyPart) p).getContentID() : null;
				sb.append("<t:FileAttachment><t:AttachmentId Id=\"" + encode(m.file, 'I') + "." + i + "\"/><t:Name>" + escapeXml(fileName(p)) + "</t:Name><t:ContentType>"
						+ escapeXml(baseType(p)) + "</t:ContentType>" + (cid != null ? "<t:ContentId>" + escapeXml(cid.replaceAll("^<|>$", "")) + "</t:ContentId>" : "")
						+ "<t:Size>" + Math.max(p.getSize(), 0) + "</t:Size><t:IsInline>" + Part.INLINE.equalsIgnoreCase(p.getDisposition())
						+ "</t:IsInline></t:FileAttachment>");
			}
			sb.append("</t:Attachments>");
		}
		if (want.contains("item:DateTimeReceived"))
			sb.append("<t:DateTimeReceived>" + iso.format(m.received()) + "</t:DateTimeReceived>");
		if (want.contains("item:Size"))
			sb.append("<t:Size>" + m.file.length() + "</t:Size>");
		String categories = m.props().getProperty("field:item:Categories");
		if (want.contains("item:Categories") && categories != null && !categories.isEmpty())
			sb.append("<t:Categories><t:String>" + escapeXml(categories).replace("\n", "</t:String><t:String>") + "</t:String></t:Categories>");
		if (want.contains("item:Importance"))
			sb.append("<t:Importance>" + importance(mm) + "</t:Importance>");
		if (want.contains("item:InternetMessageHeaders")) {
			sb.append("<t:InternetMessageHeaders>");
			for (Enumeration<Header> e = mm.getAllHeaders(); e.hasMoreElements();) {
				Header h = e.nextElement();
				sb.append("<t:InternetMessageHeader HeaderName=\"" + escapeXml(h.getName()) + "\">" + escapeXml(h.getValue().replaceAll("\\r?\\n\\s*", " "))
						+ "</t:InternetMessageHeader>");
			}
			sb.append("</t:InternetMessageHeaders>");
		}
		if (want.contains("item:DateTimeSent"))
			sb.append("<t:DateTimeSent>" + iso.format(mm.getSentDate() != null ? mm.getSentDate() : m.received()) + "</t:DateTimeSent>");
		if (want.contains("item:DateTimeCreated"))
			sb.append("<t:DateTimeCreated>" + iso.format(m.received()) + "</t:DateTimeCreated>");
		if (want.contains("item:DisplayCc"))
			sb.append("<t:DisplayCc>" + escapeXml(display(mm.getRecipients(Message.RecipientType.CC))) + "</t:DisplayCc>");
		if (want.contains("item:DisplayTo"))
			sb.append("<t:DisplayTo>" + escapeXml(display(mm.getRecipients(Message.RecipientType.TO))) + "</t:DisplayTo>");
		if (want.contains("item:HasAttachments"))
			sb.append("<t:HasAttachments>" + !atts.isEmpty() + "</t:HasAttachments>");
		for (Element e : ext) {
			String v = m.extended(e);
			if (v != null)
				sb.append(extended(e, v));
		}
		if (want.contains("item:LastModifiedTime"))
			sb.append("<t:LastModifiedTime>" + iso.format(m.lastModified()) + "</t:LastModifiedTime>");
		if (want.contains("item:ConversationId"))
			sb.append("<t:ConversationId Id=\"" + Base64.getEncoder().encodeToString(String.valueOf(mm.getSubject()).getBytes(StandardCharsets.UTF_8))
					+ "\"/>");
		if (want.contains("item:StoreEntryId"))
			sb.append("<t:StoreEntryId>" + Base64.getEncoder().encodeToString(root.getPath().getBytes(StandardCharsets.UTF_8)) + "</t:StoreEntryId>");
		if (want.contains("message:Sender") && mm.getSender() != null)
			sb.append("<t:Sender>" + mailbox(mm.getSender()) + "</t:Sender>");
		if (want.contains("message:ToRecipients"))
			sb.append(recipients("ToRecipients", mm.getRecipients(Message.RecipientType.TO)));
		if (want.contains("message:CcRecipients"))
			sb.append(recipients("CcRecipients", mm.getRecipients(Message.RecipientType.CC)));
		if (want.contains("message:IsReadReceiptRequested"))
			sb.append("<t:IsReadReceiptRequested>" + (mm.getHeader("Disposition-Notification-To") != null) + "</t:IsReadReceiptRequested>");
		if (want.contains("message:From") && mm.getFrom() != null && mm.getFrom().length > 0)
			sb.append("<t:From>" + mailbox(mm.getFrom()[0]) + "</t:From>");
		if (want.contains("message:InternetMessageId") && mm.getMessageID() != null)
			sb.append("<t:InternetMessageId>" + escapeXml(mm.getMessageID()) + "</t:InternetMessageId>");
		if (want.contains("message:IsRead"))
			sb.append("<t:IsRead>" + Boolean.parseBoolean(m.props().getProperty("field:message:IsRead", "false")) + "</t:IsRead>");
		return sb.append("</t:Message>").toString();
	}

	/** Applies the SetItemField/DeleteItemField updates; returns an error text for fields the stand-in cannot change. */
	private String update(Mail m, Element updates) throws IOException {
		Properties props = m.props();
		for (Element u : children(updates, null)) {
			Element path = first(u);
			String key = path.getLocalName().equals("ExtendedFieldURI") ? key(path) : "field:" + path.getAttribute("FieldURI");
			if (!key.startsWith("ext:") && !key.equals("field:message:IsRead") && !key.equals("field:item:Categories"))
				return "The EWS stand-in cannot update " + path.getAttribute("FieldURI");
			if (u.getLocalName().equals("DeleteItemField")) {
				props.remove(key);
				continue;
			}
			Element item = children(u, null).get(1);
			String value;
			if (key.startsWith("ext:")) {
				Element ep = child(item, "ExtendedProperty");
				Element values = child(ep, "Values");
				value = values != null ? String.join("\n", texts(values)) : text(child(ep, "Value"));
			} else if (key.equals("field:item:Categories")) {
				value = String.join("\n", texts(child(item, "Categories")));
			} else {
				value = text(child(item, "IsRead"));
			}
			props.setProperty(key, value);
		}
		m.saveProps();
		return null;
	}

	// --------------------------------------------------------------------------------------------
	// restrictions

	private boolean matches(Element r, Mail m) throws Exception {
		String op = r.getLocalName();
		switch (op) {
		case "And":
		case "Or":
			for (Element c : children(r, null))
				if (matches(c, m) != op.equals("And"))
					return !op.equals("And");
			return op.equals("And");
		case "Not":
			return !matches(first(r), m);
		case "Exists":
			return value(first(r), m) != null;
		case "Contains": {
			Object v = value(first(r), m);
			String c = child(r, "Constant").getAttribute("Value");
			return v != null && v.toString().toLowerCase(Locale.ROOT).contains(c.toLowerCase(Locale.ROOT));
		}
		default:
			if (!op.startsWith("Is"))
				throw new UnsupportedOperationException("The EWS stand-in cannot evaluate the restriction " + op);
			Object v = value(first(r), m);
			if (v == null)
				return false;
			String c = child(child(r, "FieldURIOrConstant"), "Constant").getAttribute("Value");
			int cmp;
			if (v instanceof Date)
				cmp = ((Date) v).compareTo(Date.from(OffsetDateTime.parse(c.endsWith("Z") || c.matches(".*[+-]\\d\\d:\\d\\d$") ? c : c + "Z").toInstant()));
			else if (v instanceof Boolean)
				cmp = Boolean.compare((Boolean) v, Boolean.parseBoolean(c));
			else if (v instanceof Long)
				cmp = Long.compare((Long) v, Long.parseLong(c));
			else
				cmp = v.toString().compareToIgnoreCase(c);
			switch (op) {
			case "IsEqualTo": return cmp == 0;
			case "IsNotEqualTo": return cmp != 0;
			case "IsGreaterThan": return cmp > 0;
			case "IsGreaterThanOrEqualTo": return cmp >= 0;
			case "IsLessThan": return cmp < 0;
			case "IsLessThanOrEqualTo": return cmp <= 0;
			default: throw new UnsupportedOperationException("The EWS stand-in cannot evaluate the restriction " + op);
			}
		}
	}

	/** The typed value of a property path for restrictions (Date, Long, Boolean or String), null when absent. */
	private Object value(Element path, Mail m) throws Exception {
		if (path.getLocalName().equals("ExtendedFieldURI")) {
			String v = m.extended(path);
			if (v == null)
				return null;
			switch (path.getAttribute("PropertyType")) {
			case "SystemTime": return Date.from(OffsetDateTime.parse(v).toInstant());
			case "Integer": case "Long": case "Short": return Long.parseLong(v);
			case "Boolean": return Boolean.parseBoolean(v);
			default: return v;
			}
		}
		MimeMessage mm = m.mime();
		switch (path.getAttribute("FieldURI")) {
		case "item:Subject": return mm.getSubject();
		case "item:DateTimeReceived": case "item:DateTimeCreated": return m.received();
		case "item:DateTimeSent": return mm.getSentDate() != null ? mm.getSentDate() : m.received();
		case "item:LastModifiedTime": return m.lastModified();
		case "item:Size": return m.file.length();
		case "item:HasAttachments": return !m.attachments().isEmpty();
		case "item:ItemClass": return "IPM.Note";
		case "message:IsRead": return Boolean.parseBoolean(m.props().getProperty("field:message:IsRead", "false"));
		case "message:InternetMessageId": return mm.getMessageID();
		case "message:From": return mm.getFrom() == null ? null : display(mm.getFrom());
		// Only the fields listed in this switch can be used in a restriction. Any other FieldURI
		// makes the request fail with a SOAP fault instead of being evaluated as in Exchange.
		default: throw new UnsupportedOperationException("The EWS stand-in cannot restrict on " + path.getAttribute("FieldURI"));
		}
	}

	// --------------------------------------------------------------------------------------------
	// a message file

	private class Mail {
		final File file;
		private MimeMessage mime;
		private Properties props;

		Mail(File file) {
			this.file = file;
		}

		File propsFile() {
			return new File(file.getPath() + ".props");
		}

		MimeMessage mime() throws Exception {
			if (mime == null)
				try (InputStream in = new FileInputStream(file)) {
					mime = new MimeMessage(Session.getInstance(new Properties()), in);
				}
			return mime;
		}

		Properties props() throws IOException {
			if (props == null) {
				props = new Properties();
				if (propsFile().isFile())
					try (InputStream in = new FileInputStream(propsFile())) {
						props.load(in);
					}
			}
			return props;
		}

		/** Writes props() to the .props file. */
		void saveProps() throws IOException {
			try (OutputStream out = new FileOutputStream(propsFile())) {
				props().store(out, "extended properties of " + file.getName() + " (EWS stand-in)");
			}
		}

		Date received() {
			return new Date(file.lastModified());
		}

		Date lastModified() {
			return new Date(Math.max(file.lastModified(), propsFile().lastModified()));
		}

		/** Extended property as text: the MAPI times are computed, the rest is what UpdateItem stored. */
		String extended(Element uri) throws IOException {
			SimpleDateFormat iso = isoFormat();
			switch (tag(uri)) {
			case 0x3007: // PR_CREATION_TIME
			case 0x0E06: // PR_MESSAGE_DELIVERY_TIME
				return iso.format(received());
			case 0x3008: // PR_LAST_MODIFICATION_TIME
				return iso.format(lastModified());
			default:
				return props().getProperty(key(uri));
			}
		}

		/** The attachments (parts with a file name or an attachment disposition), depth first. */
		List<Part> attachments() throws Exception {
			List<Part> ret = new ArrayList<Part>();
			collect(mime(), ret);
			return ret;
		}

		private void collect(Part p, List<Part> out) throws Exception {
			if (p.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) p.getContent();
				for (int i = 0; i < mp.getCount(); i++)
					collect(mp.getBodyPart(i), out);
			} else if (p != mime && (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null)) {
				out.add(p);
			}
		}

		/** { BodyType, text } of the first text/plain part, else the first text/html part. */
		String[] body() throws Exception {
			Part p = find(mime(), "text/plain");
			if (p == null)
				p = find(mime(), "text/html");
			return p == null ? new String[] { "Text", "" } : new String[] { p.isMimeType("text/html") ? "HTML" : "Text", String.valueOf(p.getContent()) };
		}

		private Part find(Part p, String type) throws Exception {
			if (p.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) p.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					Part f = find(mp.getBodyPart(i), type);
					if (f != null)
						return f;
				}
				return null;
			}
			return p.isMimeType(type) && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) ? p : null;
		}

		/** Moves the message and its properties into dir under a free name; fromFolder is kept as LastActiveParentEntryId. */
		Mail moveTo(File dir, String fromFolder) throws IOException {
			String name = file.getName();
			File target = new File(dir, name);
			for (int i = 1; target.exists(); i++)
				target = new File(dir, name.substring(0, name.length() - 4) + "-" + i + ".eml");
			Mail ret = new Mail(target);
			Files.move(file.toPath(), target.toPath());
			if (propsFile().isFile())
				Files.move(propsFile().toPath(), ret.propsFile().toPath());
			if (fromFolder != null) {
				ret.props().setProperty("ext:tag:" + 0x348A, Base64.getEncoder().encodeToString(fromFolder.getBytes(StandardCharsets.UTF_8)));
				ret.saveProps();
			}
			return ret;
		}
	}

	// --------------------------------------------------------------------------------------------
	// helpers

	/** The key under which an extended property is kept: property set (or distinguished set) plus tag, id or name. */
	private static String key(Element uri) {
		if (tag(uri) >= 0)
			return "ext:tag:" + tag(uri);
		String set = uri.getAttribute("PropertySetId").isEmpty() ? uri.getAttribute("DistinguishedPropertySetId") : uri.getAttribute("PropertySetId");
		String id = uri.getAttribute("PropertyName").isEmpty() ? "id:" + uri.getAttribute("PropertyId") : "name:" + uri.getAttribute("PropertyName");
		return "ext:" + set.toLowerCase(Locale.ROOT) + ":" + id;
	}

	/** The PropertyTag of an ExtendedFieldURI (hex "0x3008" or decimal), -1 when it has none. */
	private static int tag(Element uri) {
		String t = uri.getAttribute("PropertyTag");
		if (t.isEmpty())
			return -1;
		return t.toLowerCase(Locale.ROOT).startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
	}

	/** An ExtendedProperty element that repeats the requested ExtendedFieldURI. */
	private static String extended(Element uri, String value) {
		StringBuilder sb = new StringBuilder("<t:ExtendedProperty><t:ExtendedFieldURI");
		for (String a : new String[] { "DistinguishedPropertySetId", "PropertySetId", "PropertyTag", "PropertyName", "PropertyId", "PropertyType" })
			if (uri.hasAttribute(a))
				sb.append(" " + a + "=\"" + escapeXml(a.equals("PropertyTag") ? String.format("0x%x", tag(uri)) : uri.getAttribute(a)) + "\"");
		sb.append("/>");
		if (uri.getAttribute("PropertyType").endsWith("Array"))
			sb.append("<t:Values><t:Value>" + escapeXml(value).replace("\n", "</t:Value><t:Value>") + "</t:Value></t:Values>");
		else
			sb.append("<t:Value>" + escapeXml(value) + "</t:Value>");
		return sb.append("</t:ExtendedProperty>").toString();
	}

	private String rel(File f) {
		return root.toPath().relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
	}

	private String encode(File f, char kind) {
		return kind + Base64.getUrlEncoder().withoutPadding().encodeToString(rel(f).getBytes(StandardCharsets.UTF_8));
	}

	/** The file of an id, or null when the id is not one of this kind or leaves the mailbox folder. */
	private File decode(String id, char kind) {
		if (id == null || id.isEmpty() || id.charAt(0) != kind)
			return null;
		String r;
		try {
			r = new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		File f = r.isEmpty() ? root : new File(root, r);
		return f.toPath().normalize().startsWith(root.toPath()) ? f : null;
	}

	/** ChangeKey of a folder or item from its modification time (items: the later one of .eml and .props). */
	private static String changeKey(long lastModified) {
		return "CK" + Long.toHexString(lastModified);
	}

	private static SimpleDateFormat isoFormat() {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso;
	}

	private static String importance(MimeMessage mm) throws Exception {
		String imp = mm.getHeader("Importance", null);
		String prio = mm.getHeader("X-Priority", null);
		if ("high".equalsIgnoreCase(imp) || (prio != null && prio.trim().matches("[12].*")))
			return "High";
		if ("low".equalsIgnoreCase(imp) || (prio != null && prio.trim().matches("[45].*")))
			return "Low";
		return "Normal";
	}

	private static String display(Address[] list) {
		List<String> names = new ArrayList<String>();
		for (Address a : list == null ? new Address[0] : list)
			names.add(a instanceof InternetAddress && ((InternetAddress) a).getPersonal() != null ? ((InternetAddress) a).getPersonal()
					: a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString());
		return String.join("; ", names);
	}

	private static String mailbox(Address a) {
		InternetAddress ia = a instanceof InternetAddress ? (InternetAddress) a : null;
		String addr = ia != null ? ia.getAddress() : a.toString();
		String name = ia != null && ia.getPersonal() != null ? ia.getPersonal() : addr;
		return "<t:Mailbox><t:Name>" + escapeXml(name) + "</t:Name><t:EmailAddress>" + escapeXml(addr) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
	}

	private static String recipients(String element, Address[] list) {
		if (list == null || list.length == 0)
			return "";
		StringBuilder sb = new StringBuilder("<t:" + element + ">");
		for (Address a : list)
			sb.append(mailbox(a));
		return sb.append("</t:" + element + ">").toString();
	}

	private static String fileName(Part p) throws Exception {
		return p.getFileName() != null ? p.getFileName() : "attachment";
	}

	private static String baseType(Part p) throws Exception {
		String ct = p.getContentType();
		return ct == null ? "application/octet-stream" : ct.split(";")[0].trim();
	}

	private static Element child(Element e, String localName) {
		if (e == null)
			return null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getLocalName().equals(localName))
				return (Element) n;
		return null;
	}

	private static Element first(Element e) {
		List<Element> l = children(e, null);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Child elements of e, all of them or those with the local name. */
	private static List<Element> children(Element e, String localName) {
		List<Element> ret = new ArrayList<Element>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && (localName == null || n.getLocalName().equals(localName)))
					ret.add((Element) n);
		return ret;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static List<String> texts(Element e) {
		List<String> ret = new ArrayList<String>();
		for (Element c : children(e, null))
			ret.add(c.getTextContent());
		return ret;
	}

	/** XML text escape; characters XML 1.0 cannot carry are dropped. */
	static String escapeXml(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
		}
		return sb.toString();
	}
}
