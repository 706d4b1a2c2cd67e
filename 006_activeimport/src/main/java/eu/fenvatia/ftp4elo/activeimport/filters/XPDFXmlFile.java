package eu.fenvatia.ftp4elo.activeimport.filters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XML representation of an XPDF xml-convert
 */
public class XPDFXmlFile {
	
	protected XPDFPageCollection pages = new XPDFPageCollection();
	protected XPDFTokenFilter tokenFilter;
	protected long parseTime;
	
	public XPDFPageCollection getPages() {
		return pages;
	}

	public void setPages(XPDFPageCollection pages) {
		this.pages = pages;
	}

	/**
	 * create a representation of an XPDF xml-convert
	 * 
	 * @param inputFile
	 * @param tokenFilter
	 * @return parsed XPDFXmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static XPDFXmlFile fromFile(File inputFile, XPDFTokenFilter tokenFilter) throws ParserConfigurationException, SAXException, IOException {
		// This is the start timestamp; fromDocument turns it into the elapsed milliseconds for
		// parsing plus conversion.
		long parseTime = System.currentTimeMillis();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both features stop the parser from loading entity content from files or URLs named in
		// the document.
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return fromDocument(db.parse(inputFile), parseTime, tokenFilter);
	}
	
	/**
	 * create a representation of an XPDF xml-convert
	 * 
	 * @param inputFile
	 * @return parsed XPDFXmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static XPDFXmlFile fromFile(File inputFile) throws ParserConfigurationException, SAXException, IOException {
		return fromFile(inputFile, null);
	}
	
	/**
	 * create a representation of an XPDF xml-convert as InputStream
	 * 
	 * @param is
	 * @return parsed XPDFXmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static XPDFXmlFile fromStream(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		return fromStream(is, null);
	}

	/**
	 * create a representation of an XPDF xml-convert as InputStream
	 * 
	 * @param is
	 * @param tokenFilter
	 * @return parsed XPDFXmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static XPDFXmlFile fromStream(InputStream is, XPDFTokenFilter tokenFilter) throws ParserConfigurationException, SAXException, IOException {
		long parseTime = System.currentTimeMillis();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return fromDocument(db.parse(is), parseTime, tokenFilter);
	}
	
	/**
	 * create a representation of an XPDF xml-convert as DOM-Document
	 * 
	 * @param xml
	 * @param parseTime
	 * @param tokenFilter
	 * @return parsed XPDFXmlFile
	 */
	public static XPDFXmlFile fromDocument(Document xml, long parseTime, XPDFTokenFilter tokenFilter) {
		XPDFXmlFile ret = new XPDFXmlFile();
		// Only direct children of the root element are scanned. Non-element nodes such as
		// whitespace text are skipped, and element names match case-insensitively.
		Element rootElement = xml.getDocumentElement();
		
		ret.parseTime = parseTime;
		for( int i = 0; i < rootElement.getChildNodes().getLength(); i++ ) {
			if( rootElement.getChildNodes().item(i) instanceof Element ) {
				Element ele = (Element)rootElement.getChildNodes().item(i);
				if( ele.getNodeName().compareToIgnoreCase("PAGE") == 0 ) {
					XPDFPage page = new XPDFPage();
					// A missing or non-numeric width or height makes parseDouble throw
					// NumberFormatException, which aborts the whole conversion.
					page.setWidth(Double.parseDouble(ele.getAttribute("width")));
					page.setHeight(Double.parseDouble(ele.getAttribute("height")));
					parsePage(ele, page, tokenFilter);
					ret.pages.add(page);
				}
			}
		}
		
		// Overwrites the start timestamp with the duration.
		ret.parseTime = System.currentTimeMillis() - ret.parseTime;
		return ret;
	}
	
	private static void parsePage(Element pageElement, XPDFPage page, XPDFTokenFilter tokenFilter) {
		for( int i = 0; i < pageElement.getChildNodes().getLength(); i++ ) {
			if( pageElement.getChildNodes().item(i) instanceof Element ) {
				Element ele = (Element)pageElement.getChildNodes().item(i);
				if( ele.getNodeName().compareToIgnoreCase("TEXT") == 0 ) {
					XPDFText txt = new XPDFText();
					// The TEXT element's own position and size are taken before its TOKEN children
					// are read.
					parseFragment(ele, txt);
					
					for( int j = 0; j < ele.getChildNodes().getLength(); j++ ) {
						if( ele.getChildNodes().item(j) instanceof Element ) {
							Element subEle = (Element)ele.getChildNodes().item(j);
							if( subEle.getNodeName().compareToIgnoreCase("TOKEN") == 0) {
								XPDFToken token = new XPDFToken();
								parseFragment(subEle, token);
								token.setFontColor(subEle.getAttribute("font-color"));
								token.setFontName(subEle.getAttribute("font-name"));
								token.setText(subEle.getTextContent());
								// Only the value "yes", in any case, sets the flag. Any other
								// value leaves the token's default.
								if( subEle.getAttribute("bold").compareToIgnoreCase("yes") == 0 ) {
									token.setBold(true);
								}
								if( subEle.getAttribute("italic").compareToIgnoreCase("yes") == 0 ) {
									token.setItalic(true);
								}
								
								// The filter runs before the ignore check, so it can drop a token
								// by marking it ignored.
								if(tokenFilter != null) {
									tokenFilter.handle(token);
								}
								
								if( ! token.isIgnore() ) {
									txt.getTokens().add(token);
								}
							}
						}
					}
					
					// The fragment is added even when it has no tokens left after filtering.
					page.getFragments().add(txt);
				}
			}
		}
	}
	
	private static void parseFragment(Element fragElement, XPDFFragment fragment) {
		fragment.setId(fragElement.getAttribute("id"));
		fragment.setX(Double.parseDouble(fragElement.getAttribute("x")));
		fragment.setY(Double.parseDouble(fragElement.getAttribute("y")));
		fragment.setWidth(Double.parseDouble(fragElement.getAttribute("width")));
		fragment.setHeight(Double.parseDouble(fragElement.getAttribute("height")));
	}
}
