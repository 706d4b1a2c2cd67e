/*
 * Checks whether parsed XML is an ebInterface invoice and, if so, builds an InvoiceFormat with the
 * detected version and an EBInterfaceRenderer. Data that is not ebInterface raises an exception
 * rather than returning null. InvoiceFormat.detectFormat relies on this to move on to its next
 * analyzer.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EBInterfaceAnalyzer extends FormatAnalyzerBase {

	@Override
	public InvoiceFormat getInvoiceFormat(byte[] xmlData) throws Exception {
		InvoiceFormat fmt = null;
		String ebInterfaceVersion = "unknown";
		Document doc = DBF.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));

		HashMap<String, String> versionMap = new HashMap<String, String>();

		versionMap.put("4p0", "4.0");
		versionMap.put("4p1", "4.1");
		versionMap.put("4p2", "4.2");
		versionMap.put("4p3", "4.3");
		versionMap.put("5p0", "5.0");

		Element ele = doc.getDocumentElement();
		String rootNodeName = doc.getDocumentElement().getNodeName();
		boolean isEbInterface = false;
		// Only roots whose name contains Invoice are checked: each attribute value is searched for
		// ebinterface.at, then for a version key, e.g. a value containing 5p0 yields 5.0.
		if (rootNodeName.contains("Invoice")) {
			for (int i = 0; i < ele.getAttributes().getLength(); i++) {
				Node node = ele.getAttributes().item(i);
				String ns = node.getTextContent();
				if (ns.contains("ebinterface.at")) {
					isEbInterface = true;
					for (Map.Entry<String, String> entry : versionMap.entrySet()) {
						if (ns.contains(entry.getKey())) {
							ebInterfaceVersion = entry.getValue();
							break;
						}
					}
				}
				// Stops at the first attribute that yields a version; a match on ebinterface.at
				// without a known key still counts as ebInterface, with version unknown.
				if (ebInterfaceVersion != "unknown") {
					break;
				}
			}
		}

		if (isEbInterface) {
			fmt = new InvoiceFormat();
			fmt.setVersion(ebInterfaceVersion);
			fmt.setFormatType(InvoiceFormatType.EBInterface);
			fmt.setRenderer(new EBInterfaceRenderer(fmt));
		} else {
			throw new Exception("XML is not an eb interface");
		}

		return fmt;
	}

}
