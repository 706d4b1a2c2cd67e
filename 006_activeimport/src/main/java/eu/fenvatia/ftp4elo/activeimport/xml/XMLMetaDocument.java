/*
 * Holds one entry of a meta file and converts between the XML layout and Java fields in both
 * directions. fromXmlFile parses the XML and picks the metadocument elements, or the root itself.
 * For each one, parse fills the scalar fields, resolves file elements against the meta file's
 * folder and builds the case-insensitive metadata, low-priority, CSV and table collections. write
 * turns entries back into a metadocuments root. Most collection accessors return the live objects,
 * so callers change the entry in place. getKeyObjectAsString flattens multi-value keys, and
 * calcMD5 hashes only metadata and tables.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry of a meta file: the metadata of a document to import and the files that belong to it.
 * A meta file holds one or more entries; {@link #saveTo} writes what {@link #fromXmlFile} reads:
 * <pre>
 * &lt;metadocuments&gt;                          (a single &lt;metadocument&gt; may also be the root)
 *   &lt;metadocument direct="false"&gt;           direct="true": stored as it is, without import rules
 *     &lt;maskid&gt;Invoice&lt;/maskid&gt;              mask name or id
 *     &lt;shortname&gt;..&lt;/shortname&gt; &lt;memotext&gt;..&lt;/memotext&gt; &lt;guid&gt;..&lt;/guid&gt;
 *     &lt;externaldate&gt;20240105&lt;/externaldate&gt; &lt;insertdate&gt;..&lt;/insertdate&gt;   ELO ISO dates
 *     &lt;altfilename&gt;..&lt;/altfilename&gt; &lt;exportpath&gt;..&lt;/exportpath&gt; &lt;fulltext&gt;..&lt;/fulltext&gt;
 *     &lt;docfile&gt;scan.pdf&lt;/docfile&gt;            repeatable, like sigfile, previewfile, attfile,
 *                                            linkedfile; relative paths are below the meta file's folder
 *     &lt;arcpath&gt;¶Import¶Inbox&lt;/arcpath&gt;        repeatable; the first is the parent, the others references
 *     &lt;metadata&gt;
 *       &lt;key name="customer"&gt;ACME&lt;/key&gt;     lowpriority="true": not reported when the mask lacks it
 *       &lt;key name="tags"&gt;&lt;value&gt;a&lt;/value&gt;&lt;value&gt;b&lt;/value&gt;&lt;/key&gt;   several values
 *     &lt;/metadata&gt;
 *     &lt;csvdata&gt;&lt;field name="x"&gt;..&lt;/field&gt;&lt;/csvdata&gt;
 *     &lt;tables&gt;&lt;table name="pos"&gt;&lt;row&gt;&lt;col name="art"&gt;A1&lt;/col&gt;&lt;/row&gt;&lt;/table&gt;&lt;/tables&gt;
 *   &lt;/metadocument&gt;
 * &lt;/metadocuments&gt;
 * </pre>
 * Element and attribute names are read ignoring case; unknown elements are skipped. Metadata keys
 * are found without regard to case.
 */
public class XMLMetaDocument {

	/**
	 * Values from parse are a String, or a String[] when a key has two or more value elements.
	 * CASE_INSENSITIVE_ORDER makes "Customer" and "customer" one key, with the later put winning,
	 * and it rejects null keys.
	 */
	private final Map<String, Object> metadata = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Matched ignoring case, like the metadata keys. setMetadata does not touch it.
	 */
	private final TreeSet<String> lowPriorityKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * A field element without a name attribute is stored under "" because getAttribute returns ""
	 * for absent attributes. A later field with the same name, ignoring case, replaces the earlier
	 * one.
	 */
	private final Map<String, String> csvdata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final XMLMetaTableCollection tables = new XMLMetaTableCollection();
	private final List<String> arcPaths = new ArrayList<String>();
	/**
	 * Empty arrays by default so the getters return non-null until a setter stores something else.
	 */
	private File[] docFile = new File[0];
	private File[] sigFile = new File[0];
	private File[] previewFile = new File[0];
	private File[] attFile = new File[0];
	private ArrayList<File> linkedFiles = new ArrayList<File>();
	/**
	 * The meta file this entry was read from; null when read from a stream with no file.
	 */
	private File file;
	private boolean direct = false;
	/**
	 * Each stays null when its element is absent, and write then omits it.
	 */
	private String shortName, memoText, altFileName, maskId, externalDate, insertDate, guid, fullText, exportPath;

	/**
	 * Opens the file, delegates, and closes the stream even when parsing fails.
	 */
	public static XMLMetaDocument[] fromXmlFile(File file) throws Exception {
		try (InputStream is = new java.io.FileInputStream(file)) {
			return fromXmlFile(file, is);
		}
	}

	/**
	 * Reads the entries of a meta file from the stream; file (may be null) is the meta file, the
	 * base of relative file names.
	 */
	public static XMLMetaDocument[] fromXmlFile(File file, InputStream stream) throws Exception {
		// The whole stream is parsed into a DOM before any entry is built; parse errors propagate
		// to the caller.
		Element root = XMLUtils.newSafeBuilder().parse(stream).getDocumentElement();
		// getAbsoluteFile comes first so a bare name like "meta.xml" still yields the working
		// directory instead of a null parent.
		File baseDir = file == null ? null : file.getAbsoluteFile().getParentFile();
		List<XMLMetaDocument> ret = new ArrayList<XMLMetaDocument>();
		// Only direct children of another root are examined, so nested entries are ignored and a
		// root without metadocument children gives an empty array.
		if (root.getNodeName().equalsIgnoreCase("metadocument")) {
			ret.add(parse(root, file, baseDir));
		} else {
			for (Element e : children(root))
				if (e.getNodeName().equalsIgnoreCase("metadocument"))
					ret.add(parse(e, file, baseDir));
		}
		return ret.toArray(new XMLMetaDocument[0]);
	}

	private static XMLMetaDocument parse(Element ele, File file, File baseDir) {
		XMLMetaDocument doc = new XMLMetaDocument();
		doc.file = file;
		// Accepts "true" in any case or "1"; an absent attribute reads as "" and gives false.
		doc.direct = "true".equalsIgnoreCase(ele.getAttribute("direct")) || "1".equals(ele.getAttribute("direct"));
		// File elements are gathered in lists and turned into the array fields once all children
		// are read.
		List<File> docs = new ArrayList<File>(), sigs = new ArrayList<File>(), previews = new ArrayList<File>(), atts = new ArrayList<File>();
		for (Element e : children(ele)) {
			// Lower-casing the name lets the string switch match element names whatever their
			// case.
			String name = e.getNodeName().toLowerCase();
			// getTextContent concatenates all descendant text. Scalars keep surrounding
			// whitespace, while file paths are trimmed in resolve.
			String text = e.getTextContent();
			switch (name) {
			// A repeated scalar element overwrites the earlier one, so the last occurrence wins.
			case "maskid": doc.maskId = text; break;
			case "shortname": doc.shortName = text; break;
			case "memotext": doc.memoText = text; break;
			case "guid": doc.guid = text; break;
			case "externaldate": doc.externalDate = text; break;
			case "insertdate": doc.insertDate = text; break;
			case "altfilename": doc.altFileName = text; break;
			case "exportpath": doc.exportPath = text; break;
			case "fulltext": doc.fullText = text; break;
			case "docfile": docs.add(resolve(baseDir, text)); break;
			case "sigfile": sigs.add(resolve(baseDir, text)); break;
			case "previewfile": previews.add(resolve(baseDir, text)); break;
			case "attfile": atts.add(resolve(baseDir, text)); break;
			case "linkedfile": doc.linkedFiles.add(resolve(baseDir, text)); break;
			// Order is kept; the first arcpath is the parent.
			case "arcpath": doc.arcPaths.add(text); break;
			case "metadata":
				for (Element k : children(e)) {
					String keyName = k.getAttribute("name");
					// Keys without a name attribute are dropped.
					if (keyName.isEmpty())
						continue;
					List<String> values = new ArrayList<String>();
					for (Element v : children(k))
						if (v.getNodeName().equalsIgnoreCase("value"))
							values.add(v.getTextContent());
					// Example: two value elements a and b store String[]{"a","b"}, one value
					// element stores "a", and no value elements store the key's own text content.
					doc.metadata.put(keyName, values.isEmpty() ? k.getTextContent() : values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
					// The flag is only added, so a repeated key without the flag keeps it from an
					// earlier occurrence.
					if ("true".equalsIgnoreCase(k.getAttribute("lowpriority")))
						doc.lowPriorityKeys.add(keyName);
				}
				break;
			case "csvdata":
				for (Element f : children(e))
					doc.csvdata.put(f.getAttribute("name"), f.getTextContent());
				break;
			case "tables":
				for (Element t : children(e)) {
					// Rows are appended to the table newOrExisting returns for the name attribute.
					XMLMetaTable table = doc.tables.newOrExisting(t.getAttribute("name"));
					for (Element r : children(t)) {
						XMLMetaTableRow row = table.rows().newRow();
						for (Element c : children(r))
							row.setValue(c.getAttribute("name"), c.getTextContent());
					}
					// Runs once per table element, after all of its rows are filled.
					table.collectFields();
				}
				break;
			default:
				break;
			}
		}
		doc.docFile = docs.toArray(new File[0]);
		doc.sigFile = sigs.toArray(new File[0]);
		doc.previewFile = previews.toArray(new File[0]);
		doc.attFile = atts.toArray(new File[0]);
		return doc;
	}

	/**
	 * Example: base /in and " scan.pdf " give /in/scan.pdf. An absolute path, or a null base, is
	 * returned trimmed but otherwise unchanged.
	 */
	private static File resolve(File baseDir, String path) {
		File f = new File(path.trim());
		return (f.isAbsolute() || baseDir == null) ? f : new File(baseDir, path.trim());
	}

	/**
	 * Keeps only direct element children, skipping text, whitespace and comment nodes.
	 */
	private static List<Element> children(Element ele) {
		List<Element> ret = new ArrayList<Element>();
		NodeList nl = ele.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element)
				ret.add((Element) nl.item(i));
		return ret;
	}

	/** Writes the entries as one meta file (UTF-8); file names are written as they are. */
	public static void saveTo(XMLMetaDocument[] docs, OutputStream out) throws Exception {
		// A null base folder makes write emit every path with getPath.
		write(docs, out, null);
	}

	/**
	 * Writes this entry as a meta file; files in the meta file's folder are written by name only.
	 */
	public void saveTo(File outFile) throws Exception {
		try (OutputStream out = new FileOutputStream(outFile)) {
			// Passing the target's folder lets write emit files next to the meta file by name
			// only, so the resulting file stays readable relative to its own location.
			write(new XMLMetaDocument[] { this }, out, outFile.getAbsoluteFile().getParentFile());
		}
	}

	private static void write(XMLMetaDocument[] docs, OutputStream out, File baseDir) throws Exception {
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) xml.appendChild(xml.createElement("metadocuments"));
		for (XMLMetaDocument doc : docs) {
			Element ele = (Element) root.appendChild(xml.createElement("metadocument"));
			// Written only when true; an absent attribute reads back as false.
			if (doc.direct)
				ele.setAttribute("direct", "true");
			// Element name and value pairs in a fixed order; null values are skipped, so unset
			// fields produce no element.
			String[][] scalars = { { "maskid", doc.maskId }, { "shortname", doc.shortName }, { "memotext", doc.memoText }, { "guid", doc.guid },
					{ "externaldate", doc.externalDate }, { "insertdate", doc.insertDate }, { "altfilename", doc.altFileName },
					{ "exportpath", doc.exportPath }, { "fulltext", doc.fullText } };
			for (String[] s : scalars)
				if (s[1] != null)
					add(ele, s[0], s[1]);
			// Null arrays and null entries are skipped. Example: with base /out, /out/scan.pdf is
			// written as "scan.pdf", while /data/x.pdf keeps its full path.
			Object[][] fileGroups = { { "docfile", doc.docFile }, { "sigfile", doc.sigFile }, { "previewfile", doc.previewFile }, { "attfile", doc.attFile },
					{ "linkedfile", doc.linkedFiles.toArray(new File[0]) } };
			for (Object[] g : fileGroups)
				if (g[1] != null)
					for (File f : (File[]) g[1])
						if (f != null)
							add(ele, (String) g[0], baseDir != null && baseDir.equals(f.getAbsoluteFile().getParentFile()) ? f.getName() : f.getPath());
			for (String arcPath : doc.arcPaths)
				add(ele, "arcpath", arcPath);
			// The metadata element is written even when no keys exist.
			Element md = add(ele, "metadata", null);
			for (Map.Entry<String, Object> entry : doc.metadata.entrySet()) {
				Element key = add(md, "key", null);
				key.setAttribute("name", entry.getKey());
				if (doc.lowPriorityKeys.contains(entry.getKey()))
					key.setAttribute("lowpriority", "true");
				// Each array element becomes a value element, with null written as "". A
				// one-element array therefore reads back as a plain String.
				if (entry.getValue() instanceof Object[]) {
					for (Object v : (Object[]) entry.getValue())
						add(key, "value", v == null ? "" : v.toString());
				} else if (entry.getValue() != null) {
					key.setTextContent(entry.getValue().toString());
				}
			}
			// csvdata and tables are written only when they contain something.
			if (!doc.csvdata.isEmpty()) {
				Element csv = add(ele, "csvdata", null);
				for (Map.Entry<String, String> entry : doc.csvdata.entrySet())
					add(csv, "field", entry.getValue()).setAttribute("name", entry.getKey());
			}
			if (!doc.tables.isEmpty()) {
				Element tbls = add(ele, "tables", null);
				for (XMLMetaTable table : doc.tables.values()) {
					Element t = add(tbls, "table", null);
					t.setAttribute("name", table.getName());
					for (XMLMetaTableRow row : table.rows()) {
						Element r = add(t, "row", null);
						for (Map.Entry<String, String> col : row.keys().entrySet())
							add(r, "col", col.getValue() == null ? "" : col.getValue()).setAttribute("name", col.getKey());
					}
				}
			}
		}
		// An identity transformer serialises the DOM as indented UTF-8. Indentation whitespace
		// between elements is skipped on reading by children.
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.transform(new DOMSource(xml), new StreamResult(out));
	}

	/**
	 * The element is created in the parent's own document; a null text leaves it empty.
	 */
	private static Element add(Element parent, String name, String text) {
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
		if (text != null)
			e.setTextContent(text);
		return e;
	}

	/**
	 * The value as text: several values as an ELO multi-value text ("¶¶a¶b"), null as "".
	 */
	public String getKeyObjectAsString(Object value) {
		// Example: {"a","b"} gives "¶¶a¶b", {"a"} gives "a", and an empty array gives "¶".
		// Non-array values use toString.
		if (value == null)
			return "";
		if (value instanceof Object[]) {
			Object[] arr = (Object[]) value;
			if (arr.length == 1)
				return arr[0] == null ? "" : arr[0].toString();
			StringBuilder sb = new StringBuilder("¶");
			for (Object v : arr)
				sb.append("¶").append(v == null ? "" : v);
			return sb.toString();
		}
		return value.toString();
	}

	/** The value of a metadata key as text, or null when the key is missing. */
	public String getMetaKey(String name) {
		// containsKey first, so a missing key yields null while a key stored with a null value
		// yields "".
		return metadata.containsKey(name) ? getKeyObjectAsString(metadata.get(name)) : null;
	}

	public void setMetaKey(String name, String value) {
		// The null check is needed because the case-insensitive TreeMap throws on null keys.
		if (name != null)
			metadata.put(name, value);
	}

	public boolean hasMetaKey(String name) {
		// Guarded for the same reason as setMetaKey; a null name is reported as absent.
		return name != null && metadata.containsKey(name);
	}

	/** The metadata as meta keys (a new map; changing it does not change this document). */
	public XMLMetaKeyMap getMetaKeys() {
		XMLMetaKeyMap ret = new XMLMetaKeyMap();
		for (Map.Entry<String, Object> entry : metadata.entrySet())
			ret.put(entry.getKey(), new XMLMetaKey(entry.getKey(), getKeyObjectAsString(entry.getValue()), lowPriorityKeys.contains(entry.getKey())));
		return ret;
	}

	/**
	 * MD5 (hex) of the metadata and tables, so the same data gives the same sum whatever the file
	 * names are.
	 */
	public String calcMD5() {
		// File names, scalar fields and archive paths are left out. Keys are lower-cased and
		// iterated in case-insensitive order, so case variants of the same data give the same
		// line, e.g. "customer=ACME\n".
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : metadata.entrySet())
			sb.append(entry.getKey().toLowerCase()).append('=').append(getKeyObjectAsString(entry.getValue())).append('\n');
		for (XMLMetaTable table : tables.values())
			for (XMLMetaTableRow row : table.rows())
				sb.append(table.getName().toLowerCase()).append("::").append(row.keys()).append('\n');
		try {
			// HexFormat.of produces lower-case hex; any exception yields "" instead of
			// propagating.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			return "";
		}
	}

	public Map<String, Object> metadata() {
		// Returns the live map; changes go straight into this entry.
		return metadata;
	}

	public void setMetadata(Map<String, ? extends Object> values) {
		// Replaces every key, but low-priority flags of earlier keys stay in lowPriorityKeys.
		metadata.clear();
		metadata.putAll(values);
	}

	public Map<String, String> getCsvdata() {
		return csvdata;
	}

	public XMLMetaTableCollection tables() {
		return tables;
	}

	public List<String> arcPaths() {
		return arcPaths;
	}

	public File[] getDocFile() {
		return docFile;
	}

	public void setDocFile(File[] docFile) {
		this.docFile = docFile;
	}

	public File[] getSigFile() {
		return sigFile;
	}

	public void setSigFile(File[] sigFile) {
		this.sigFile = sigFile;
	}

	public File[] getPreviewFile() {
		return previewFile;
	}

	public void setPreviewFile(File[] previewFile) {
		this.previewFile = previewFile;
	}

	public File[] getAttFile() {
		return attFile;
	}

	public void setAttFile(File[] attFile) {
		this.attFile = attFile;
	}

	public ArrayList<File> getLinkedFiles() {
		// Live list; the setter replaces it, and write copies it into an array.
		return linkedFiles;
	}

	public void setLinkedFiles(ArrayList<File> linkedFiles) {
		this.linkedFiles = linkedFiles;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getMemoText() {
		return memoText;
	}

	public void setMemoText(String memoText) {
		this.memoText = memoText;
	}

	public String getAltFileName() {
		return altFileName;
	}

	public void setAltFileName(String altFileName) {
		this.altFileName = altFileName;
	}

	public String getMaskId() {
		return maskId;
	}

	public void setMaskId(String maskId) {
		this.maskId = maskId;
	}

	public String getExternalDate() {
		return externalDate;
	}

	public void setExternalDate(String externalDate) {
		this.externalDate = externalDate;
	}

	public String getGuid() {
		return guid;
	}

	public String getInsertDate() {
		return insertDate;
	}

	public String getFullText() {
		return fullText;
	}

	public String getExportPath() {
		return exportPath;
	}
}
