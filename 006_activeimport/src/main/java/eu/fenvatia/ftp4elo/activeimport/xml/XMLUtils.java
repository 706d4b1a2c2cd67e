package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for meta document formats.
 */
public class XMLUtils {

	/** A parser that refuses DTDs (so no external or declared entities) and expands no entity references. */
	static DocumentBuilder newSafeBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE makes parse() throw, so no external or internally declared entity is ever
		// resolved.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Entity reference nodes are kept as nodes rather than replaced by their text.
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder();
	}

	/**
	 * Splits a document at the given nodes: one handle per node, holding the whole document without
	 * the other nodes, so every piece keeps the surrounding data. With withoutNode, one more handle
	 * holds the document without any of the nodes.
	 */
	public static XMLReaderHandle[] breakOnElements(XMLReaderHandle handle, NodeList nodes, boolean withoutNode) throws Exception {
		List<XMLReaderHandle> ret = new ArrayList<XMLReaderHandle>();
		int count = nodes == null ? 0 : nodes.getLength();
		// When nodes is null or empty, the input handle itself comes back as the only element, not
		// a copy.
		if (count == 0)
			return new XMLReaderHandle[] { handle };
		// keep -1 matches no index, so that first pass removes every node. Example: 3 nodes with
		// withoutNode give 4 handles, the one without any node first.
		for (int keep = withoutNode ? -1 : 0; keep < count; keep++) {
			// Each piece gets a deep clone, so removing nodes never touches the input document.
			Document copy = (Document) handle.getDocument().cloneNode(true);
			// The nodes are found again in the clone by the path of the first node, and every
			// element on that path counts. The pieces line up with the list only when it holds
			// exactly those elements, in document order.
			NodeList copyNodes = new XMLReaderHandle(handle.getFile(), copy).selectNodes(pathOf(nodes.item(0)));
			// Nodes are removed after the loop, so the indexes stay those of the lookup.
			List<Node> remove = new ArrayList<Node>();
			for (int i = 0; i < copyNodes.getLength(); i++)
				if (i != keep)
					remove.add(copyNodes.item(i));
			for (Node n : remove)
				n.getParentNode().removeChild(n);
			ret.add(new XMLReaderHandle(handle.getFile(), copy));
		}
		return ret.toArray(new XMLReaderHandle[0]);
	}

	/** The element path of a node from the root, e.g. /a/b/c. */
	private static String pathOf(Node node) {
		StringBuilder sb = new StringBuilder();
		// The loop stops at the Document node, which is no element. Positions are left out, so
		// /a/b matches every b below every a.
		for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
			sb.insert(0, "/" + n.getNodeName());
		return sb.toString();
	}
}
