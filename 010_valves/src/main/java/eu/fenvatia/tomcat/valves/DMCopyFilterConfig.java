/*
 * Loads copy settings from an XML file into a DMCopyFilterConfig, which holds a list of path rules
 * and three boolean switches that are all off by default. fromFile reads the root element's direct
 * child elements, turning each path element into a DMCopyFilterPath and each switch element's text
 * into a flag. The valve then walks getPaths in that same order.
 */
package eu.fenvatia.tomcat.valves;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DMCopyFilterConfig {
	
	/**
	 * Holds the path elements in document order, which is the order the valve tries them in.
	 */
	private ArrayList<DMCopyFilterPath> paths;
	private boolean refreshFiles;
	private boolean copyFTFiles;
	private boolean dummyMode;
	
	public DMCopyFilterConfig() {
		super();
		this.paths = new ArrayList<DMCopyFilterPath>();
		this.dummyMode = false;
		this.copyFTFiles = false;
		this.refreshFiles = false;
	}
	
	public ArrayList<DMCopyFilterPath> getPaths() {
		return paths;
	}

	public void setPaths(ArrayList<DMCopyFilterPath> paths) {
		this.paths = paths;
	}

	public boolean isDummyMode() {
		return dummyMode;
	}

	public void setDummyMode(boolean dummyMode) {
		this.dummyMode = dummyMode;
	}

	public boolean isRefreshFiles() {
		return refreshFiles;
	}

	public void setRefreshFiles(boolean refreshFiles) {
		this.refreshFiles = refreshFiles;
	}

	public boolean isCopyFTFiles() {
		return copyFTFiles;
	}

	public void setCopyFTFiles(boolean copyFTFiles) {
		this.copyFTFiles = copyFTFiles;
	}

	/**
	 * A missing file, or a path that is a directory, yields the default config with no paths
	 * rather than an error.
	 */
	public static DMCopyFilterConfig fromFile(File file) throws ParserConfigurationException, SAXException, IOException {
		DMCopyFilterConfig config = new DMCopyFilterConfig();
		if (!file.isFile())
			return config;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(file);
        Element ele = doc.getDocumentElement();
        
        // Only direct children of the root are read: text and comment nodes are skipped, element
        // names match case-insensitively and unknown elements are ignored.
        for (int i=0; i < ele.getChildNodes().getLength(); i++) {
        	if (! (ele.getChildNodes().item(i) instanceof Element) )
        		continue;
        	Element n = (Element)ele.getChildNodes().item(i);
        	String ln = n.getNodeName();
        	if (ln.equalsIgnoreCase("path")) {
        		DMCopyFilterPath p = new DMCopyFilterPath();
        		p.setDirPrefix(n.getAttribute("prefix"));
        		// An absent size attribute comes back as an empty string, so parseInt throws
        		// NumberFormatException out of fromFile.
        		p.setDirSize(Integer.parseInt(n.getAttribute("size")));
        		p.setDstDocPath(n.getAttribute("dst"));
        		p.setSrcDocPath(n.getAttribute("src"));
        		config.paths.add(p);
        	} else {
        		// Boolean.parseBoolean gives true only for the text "true" in any case, so
        		// surrounding whitespace reads as false, and a repeated switch element overwrites
        		// the earlier one.
        		if (ln.equalsIgnoreCase("copyftfiles"))
        			config.setCopyFTFiles(Boolean.parseBoolean(n.getTextContent()));
        		else
        			if (ln.equalsIgnoreCase("dummymode"))
        				config.setDummyMode(Boolean.parseBoolean(n.getTextContent()));
        			else
        				if (ln.equalsIgnoreCase("refreshfiles"))
        					config.setRefreshFiles(Boolean.parseBoolean(n.getTextContent()));
        	}
  		
        }
        
		return config;
	}
}
