package eu.fenvatia.serialization.xml;

import java.util.Map;
import java.util.TreeMap;

/**
 * Names for the classes XMLSerializer may meet while reading: an element or "class" attribute
 * holding such a name creates an instance of the mapped class. Names are matched ignoring case.
 * Needed for subclasses that are not in the package of the declared type.
 */
public class XMLTypeMappingList {
	/**
	 * Keys ignore case: "mailalert" and "MailAlert" are one entry, and adding either replaces the
	 * other.
	 */
	private final Map<String, Class<?>> m_mappings = new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);

	public XMLTypeMappingList() {
	}

	/**
	 * Maps the name (usually the class's simple name, as the serializer writes it) to the class; a
	 * later mapping of the same name replaces the earlier one.
	 */
	public void addMapping(String name, Class<?> clazz) {
		// A null name throws, because the case-insensitive comparator cannot compare null.
		m_mappings.put(name, clazz);
	}

	/**
	 * Returns the class mapped to the name, or null.
	 */
	Class<?> getType(String name) {
		return m_mappings.get(name);
	}
}
