package eu.fenvatia.datagateway;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a result set as UTF-8 XML: one record element per row inside the root element, one child
 * element per column named after the column (characters not allowed in XML names become '_').
 * A NULL value leaves its column element out. Dates are written as yyyy-MM-dd, timestamps as
 * yyyy-MM-ddTHH:mm:ss[.fff], binary values in Base64.
 */
public class XMLConverter {

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter TIMESTAMP_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	public static void convertToXML(ResultSet rs, OutputStream os, String rootElement, String recordElement)
			throws SQLException, XMLStreamException {
		ResultSetMetaData rsmd = rs.getMetaData();
		// One extra slot so that index i matches the 1-based JDBC column index. Slot 0 stays
		// unused.
		String[] elementNames = new String[rsmd.getColumnCount() + 1];
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Names are computed once per result set, not per row.
			elementNames[i] = toElementName(rsmd.getColumnLabel(i));
		}

		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
		xml.writeStartDocument("UTF-8", "1.0");
		xml.writeStartElement(toElementName(rootElement));
		String recordName = toElementName(recordElement);
		while (rs.next()) {
			xml.writeStartElement(recordName);
			for (int i = 1; i < elementNames.length; i++) {
				String text = toText(ResultAndStatement.getValue(rs, i));
				// Null marks SQL NULL, and the column element is then left out of this row.
				if (text != null) {
					xml.writeStartElement(elementNames[i]);
					xml.writeCharacters(text);
					xml.writeEndElement();
				}
			}
			xml.writeEndElement();
		}
		xml.writeEndElement();
		xml.writeEndDocument();
		// the caller owns the stream
		xml.flush();
	}

	private static String toText(Object val) throws SQLException {
		if (val == null) {
			return null;
		} else if (val instanceof Timestamp) {
			LocalDateTime ldt = ((Timestamp) val).toLocalDateTime();
			// Whole seconds drop the fraction, and sub-millisecond digits are cut. For example,
			// 14:05:09.000 gives "14:05:09" and 14:05:09.250 gives "14:05:09.250".
			return ldt.format(ldt.getNano() / 1_000_000 == 0 ? TIMESTAMP : TIMESTAMP_MILLIS);
		} else if (val instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) val);
		} else if (val instanceof Blob) {
			Blob blob = (Blob) val;
			// Blob positions start at 1.
			return Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
		}
		// java.sql.Date gives yyyy-MM-dd
		return val.toString();
	}

	private static String toElementName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; name != null && i < name.length(); i++) {
			char c = name.charAt(i);
			boolean valid = Character.isLetter(c) || c == '_'
					|| (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			sb.append(valid ? c : '_');
		}
		// An empty result (including a null name) and names starting with "xml" in any case get a
		// leading '_'. For example, "XmlData" becomes "_XmlData".
		if (sb.length() == 0 || (sb.length() >= 3 && sb.substring(0, 3).equalsIgnoreCase("xml"))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}
