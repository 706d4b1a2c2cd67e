/*
 * Loads an import format descriptor from XML, decides whether an input matches it, and converts
 * matching input into metadata documents. fromFile maps the root's child elements onto fields and
 * passes a properties element to parseProperties, which builds one property per property child
 * through parseProperty. testFormat and convert both branch on the type: XSL and XML need an
 * XMLReaderHandle, and INI needs a StreamReaderHandle. The xpathCheck expression serves twice: it
 * is the match test in testFormat, and with break-apart set it is the selector that splits the
 * source in convert. The descriptor file set at the end of fromFile is where convert first looks
 * for the XSL file.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.ftp4elo.activeimport.ini.INIConverter;
import eu.fenvatia.ftp4elo.activeimport.xml.convert.StreamReaderHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLMetaDocumentFormat {
	private String caption;
	private String className;
	private String description;
	private String xslFileName;
	private String name;
	private UUID id;
	private boolean readOnly;
	private XMLMetaFileDescriptorType type;
	private String xpathCheck;
	private File file;
	private boolean xpathBreakApart;
	private boolean xpathSeparateVersionWithoutNode;
	private boolean xpathInvertedCheck;
	
	/**
	 * Starts as an empty collection so parseProperty can append without a null check;
	 * setProperties replaces it outright.
	 */
	private XMLMetaDocumentFormatPropertyCollection properties = new XMLMetaDocumentFormatPropertyCollection();

	/**
	 * try-with-resources closes the stream once parsing finishes, also when parsing throws.
	 */
	public static XMLMetaDocumentFormat fromFile(File file) throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {
		try (InputStream xmlStream = new FileInputStream(file)) {
			return fromFile(file, xmlStream);
		}
	}

	/**
	 * Root children are matched by name ignoring case, and unknown names and non-element nodes are
	 * skipped. A repeated element overwrites the earlier value, and absent elements leave defaults
	 * (null or false). The type text must match an enum constant exactly, so "xsl" makes valueOf
	 * throw IllegalArgumentException, as does an id that is not a UUID. Boolean.parseBoolean
	 * yields true only for "true" in any case, so "1" gives false here, unlike the required flag
	 * in parseProperty.
	 */
	public static XMLMetaDocumentFormat fromFile(File file, InputStream xmlStream) throws ParserConfigurationException, SAXException, IOException {
		XMLMetaDocumentFormat ret = new XMLMetaDocumentFormat();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// descriptor files must not pull in external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// parse consumes the stream but does not own it; the one-argument overload is what closes
		// it.
		Document xml = db.parse(xmlStream);
		// The document element is the root, so a leading comment or processing instruction is
		// skipped.
		Element rootElement = xml.getDocumentElement();
		NodeList nlBaseElements = rootElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element ce = (Element)nlBaseElements.item(i);
				String name = ce.getNodeName();
				// getTextContent joins all descendant text and keeps surrounding whitespace, so
				// "<name> A </name>" gives " A ", and " XSL " would fail valueOf.
				String val = ce.getTextContent();
				if (name.equalsIgnoreCase("type")) {
					ret.setType(XMLMetaFileDescriptorType.valueOf(val));
				} else if (name.equalsIgnoreCase("name")) {
					ret.setName(val);
				} else if (name.equalsIgnoreCase("description")) {
					ret.setDescription(val);
				} else if (name.equalsIgnoreCase("xslfilename")) {
					ret.setXslFileName(val);
				} else if (name.equalsIgnoreCase("xpathcheck")) {
					ret.setXpathCheck(val);
				} else if (name.equalsIgnoreCase("xpathbreakapart")) {
					ret.setXpathBreakApart(Boolean.parseBoolean(val));
				} else if (name.equalsIgnoreCase("xpathseparateversionwithoutnodes")) {
					ret.setXpathSeparateVersionWithoutNode(Boolean.parseBoolean(val));
				} else if (name.equalsIgnoreCase("xpathinvertedcheck")) {
					ret.setXpathInvertedCheck(Boolean.parseBoolean(val));
				} else if (name.equalsIgnoreCase("id")) {
					ret.setId(UUID.fromString(val));
				} else if (name.equalsIgnoreCase("properties")) {
					parseProperties(ret, ce);
				}
			}
		}
		// Set after parsing; it can be null when the caller passes null, and convert then resolves
		// the XSL file against the working directory only.
		ret.setFile(file);
		return ret;
	}

	/**
	 * Only direct property children count, and each one adds an entry even if it is empty.
	 */
	private static void parseProperties(XMLMetaDocumentFormat fmt, Element ele) {
        NodeList nlBaseElements = ele.getChildNodes();
        for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element ce = (Element)nlBaseElements.item(i);
				String name = ce.getNodeName();
				if (name.equalsIgnoreCase("property")) {
					parseProperty(fmt, ce);
				}
			}
		}
	}

	/**
	 * The property is appended even when no child matched, and later children with the same name
	 * overwrite earlier ones. Required is true only for "1" or "true" ignoring case.
	 */
	private static void parseProperty(XMLMetaDocumentFormat fmt, Element ele) {
		NodeList nlBaseElements = ele.getChildNodes();
        XMLMetaDocumentFormatProperty prop = new XMLMetaDocumentFormatProperty();
        for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element ce = (Element)nlBaseElements.item(i);
				String name = ce.getNodeName();
				String val = ce.getTextContent();
				if (name.equalsIgnoreCase("attribute")) {
					prop.setAttribute(val);
				} else if (name.equalsIgnoreCase("field")) {
					prop.setField(val);
				} else if (name.equalsIgnoreCase("xpath")) {
					prop.setXpath(val);
				} else if (name.equalsIgnoreCase("section")) {
					prop.setSection(val);
				} else if (name.equalsIgnoreCase("required")) {
					prop.setRequired(val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true"));
				} else if (name.equalsIgnoreCase("name")) {
					prop.setName(val);
				}
			}
		}
        fmt.properties.add(prop);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getXslFileName() {
		return xslFileName;
	}

	public void setXslFileName(String xslFileName) {
		this.xslFileName = xslFileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public XMLMetaFileDescriptorType getType() {
		return type;
	}

	public void setType(XMLMetaFileDescriptorType type) {
		this.type = type;
	}
	
	public String getXpathCheck() {
		return xpathCheck;
	}

	public void setXpathCheck(String xpathCheck) {
		this.xpathCheck = xpathCheck;
	}

	/**
	 * Whitespace-only text counts as present; only null or "" return false.
	 */
	public boolean hasXpathCheck() {
		if (getXpathCheck() != null && getXpathCheck().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false unless the handle is an XMLReaderHandle, the type is XSL or XML, and a check
	 * expression exists. A match means a node was found, and xpathInvertedCheck flips that so a
	 * missing node matches. If evaluation throws, the trace is printed and false is returned
	 * before the inversion is reached.
	 */
	public boolean testFormat(IMetaFileReaderHandle handle) {
		boolean ret = false;
		if (handle instanceof XMLReaderHandle) {
			if ((type == XMLMetaFileDescriptorType.XSL) || (type == XMLMetaFileDescriptorType.XML)) {
				if (hasXpathCheck()) {
					XMLReaderHandle xmlHandle = (XMLReaderHandle)handle;
					try {
						Node node = xmlHandle.selectSingleNode(getXpathCheck());
						ret = (node != null);
						if (xpathInvertedCheck) {
							ret = !ret;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The whole result is serialised into memory first, so the output file is opened only after
	 * conversion and saveTo succeed, and a failure there leaves an existing file untouched. With a
	 * null outputFile the bytes go to System.out, which the finally block does not close.
	 */
	public void convert(IMetaFileReaderHandle handle, File outputFile) throws Exception {
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try {
			XMLMetaDocument[] docArray = convert(handle);
			baos = new ByteArrayOutputStream();
			XMLMetaDocument.saveTo(docArray, baos);
			if (outputFile != null) {
				fos = new FileOutputStream(outputFile);
				baos.writeTo(fos);
			} else {
				baos.writeTo(System.out);
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}

	/**
	 * XML or XSL with a non-XML handle throws, and Plugin or Custom throws. INI with a handle that
	 * is not a StreamReaderHandle returns null.
	 */
	public XMLMetaDocument[] convert(IMetaFileReaderHandle handle) throws Exception {
		XMLMetaDocument[] ret = null;
		boolean isXsl = (type == XMLMetaFileDescriptorType.XSL);
		if (isXsl || (type == XMLMetaFileDescriptorType.XML)) {
			if (handle instanceof XMLReaderHandle) {
				XMLReaderHandle xmlSrcHandle = (XMLReaderHandle)handle;
				ArrayList<XMLMetaDocument> allDocuments = new ArrayList<XMLMetaDocument>();
				ArrayList<XMLReaderHandle> allXmlHandles = new ArrayList<XMLReaderHandle>();				
				// The nodes selected by xpathCheck become separate handles through
				// XMLUtils.breakOnElements, and each is converted on its own; otherwise the whole
				// source is a single handle.
				if (isXpathBreakApart()) {
					allXmlHandles.addAll(Arrays.asList(XMLUtils.breakOnElements(xmlSrcHandle, 
							xmlSrcHandle.selectNodes(this.getXpathCheck()), 
							isXpathSeparateVersionWithoutNode())));
				} else {
					allXmlHandles.add(xmlSrcHandle);
				}
				for (XMLReaderHandle xmlHandle : allXmlHandles) {
					if (isXsl) {
						// The XSL path is resolved against the descriptor file's directory, then against the
						// working directory. With a null descriptor file, the first lookup is
						// relative to the working directory.
						File xslFile = new File(file != null ? file.getParentFile() : null, xslFileName);
						if (!xslFile.isFile()) {
							xslFile = new File(System.getProperty("user.dir"), xslFileName);
							if (!xslFile.isFile()) {
								throw new FileNotFoundException("Cannot find XSL file " + xslFile.getPath());
							}
						}
						// The transform output is parsed back as metadata documents, so one handle
						// can yield several documents.
						ByteArrayOutputStream bos = XMLTransform.transform(xslFile, xmlHandle.getDocument());
						ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
						allDocuments.addAll(Arrays.asList(XMLMetaDocument.fromXmlFile(null, bis)));
					} else {
						// Each property with a non-empty xpath is looked up in this handle. Only
						// an Element result contributes: the named attribute's value, else its
						// text content. DOM getAttribute returns "" for an absent attribute, which
						// the next check treats as missing.
						XMLMetaDocument metaDoc = new XMLMetaDocument();
						ArrayList<String> missingProperties = new ArrayList<String>();
						for (XMLMetaDocumentFormatProperty prop : properties) {
							String xpath = prop.getXpath();
							String val = null;
							String fieldName = prop.getField();
							if (xpath != null && xpath.length() > 0) {
								Node node = xmlHandle.selectSingleNode(xpath);
								String attr = prop.getAttribute();
								if (node instanceof Element) {
									Element ele = (Element)node;
									if (attr != null && attr.length() > 0) {
										val = ele.getAttribute(attr);
									} else {
										val = ele.getTextContent();
									}
								}
							} 
							// Empty values are not stored, and a required property without a value
							// is recorded by its field name.
							if (val != null && val.length() > 0) {
								metaDoc.metadata().put(fieldName, val);
							} else {
								if (prop.isRequired()) {
									missingProperties.add(fieldName);
								}
							}
						}
						if (missingProperties.size() > 0) {
							
						}
						// One document per handle is added, even if no property produced a value.
						allDocuments.add(metaDoc);
					}
				}
				ret = allDocuments.toArray(new XMLMetaDocument[0]);
			} else {
				throw new Exception("Input file must be an XML file for using a XSL transformation");
			}
		} else if (type == XMLMetaFileDescriptorType.INI) {
			if (handle instanceof StreamReaderHandle) {
				StreamReaderHandle srh = (StreamReaderHandle)handle;
				XMLMetaDocument metaDoc = INIConverter.convertToXMLDocument(srh.getInputStream(), this);
				ret = new XMLMetaDocument[] {metaDoc};
			}
		} else {
			throw new Exception("Conversion of " + type + " not implemented yet");
		}
		// Each result document takes the handle's source file when it is known, which also covers
		// XSL output parsed with a null file.
		if (ret != null) {
			if (handle.getFile() != null) {
				for (XMLMetaDocument metaDoc : ret) {
					metaDoc.setFile(handle.getFile());
				}
			}
		}
		return ret;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public XMLMetaDocumentFormatPropertyCollection getProperties() {
		return properties;
	}

	public void setProperties(XMLMetaDocumentFormatPropertyCollection properties) {
		this.properties = properties;
	}

	public boolean isXpathBreakApart() {
		return xpathBreakApart;
	}

	public void setXpathBreakApart(boolean xpathBreakApart) {
		this.xpathBreakApart = xpathBreakApart;
	}

	public boolean isXpathSeparateVersionWithoutNode() {
		return xpathSeparateVersionWithoutNode;
	}

	public void setXpathSeparateVersionWithoutNode(
			boolean xpathSeparateVersionWithoutNode) {
		this.xpathSeparateVersionWithoutNode = xpathSeparateVersionWithoutNode;
	}

	public boolean isXpathInvertedCheck() {
		return xpathInvertedCheck;
	}

	public void setXpathInvertedCheck(boolean xpathInvertedCheck) {
		this.xpathInvertedCheck = xpathInvertedCheck;
	}

}
