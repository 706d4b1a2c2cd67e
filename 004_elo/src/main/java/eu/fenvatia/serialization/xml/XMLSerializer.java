package eu.fenvatia.serialization.xml;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a bean graph as XML and reads it back, through the bean properties (java.beans.Introspector).
 * <p>
 * The XML shape:
 * <ul>
 * <li>The root element is named after the object's class (simple name); when reading, its name is
 * not looked at, so any element (e.g. {@code <monitoringconfig>} in server.xml) can hold a bean.</li>
 * <li>A bean element has one child element per property, named like the property (decapitalised:
 * getSensorGroups gives {@code <sensorGroups>}). Only properties with a getter and a setter are
 * written, and lists and maps that have a getter only (they are filled through the getter). A null
 * value is left out, so the property keeps its default when read. A property whose getter or setter
 * carries {@link XMLIgnore} is neither written nor read. When reading, property names are matched
 * ignoring case, a simple property may also be given as an attribute ({@code <sensor interval="60">}),
 * and unknown elements are logged and skipped.</li>
 * <li>Simple values are the element's text: strings as they are, numbers, booleans (also 1/0, yes/no
 * when read), characters, enums by constant name (matched ignoring case when read), dates as ISO 8601
 * ({@code 2024-05-01T12:30:00.123+02:00}; a date without offset, a plain date or milliseconds are read
 * too). Exceptions are written as their message (and their class, see below), other JDK types
 * (File, BigDecimal, ...) with toString(); both are read through valueOf(String) or a String constructor.</li>
 * <li>Lists, sets and arrays have one child element per item, named after the item's class (simple
 * name, {@code <MailAlert>}, {@code <String>}); null items are left out. Maps have one
 * {@code <entry key="...">} per entry, holding the value like a property element.</li>
 * <li>A value whose class is not the declared one carries the attribute {@code class} with its type
 * name (list items are already named after it). Type names are resolved, in this order: the
 * XMLTypeMappingList, a class of that name in the declared type's package, the simple JDK names
 * (String, Integer, Date, ...), a fully qualified class name. So a subclass outside the declared type's
 * package (or a nested class) reads back only when it is mapped. A list item whose element name
 * resolves to nothing is read as the declared item type, so hand-written lists may use any element
 * name ({@code <alerts><MailAlert>...</MailAlert></alerts>}, {@code <names><name>a</name></names>}).</li>
 * </ul>
 * Beans need a no-argument constructor. A bean that contains itself (a cycle) cannot be written.
 */
public class XMLSerializer {
	private static final Logger logger = LoggerFactory.getLogger(XMLSerializer.class);

	private static final String CLASS_ATTRIBUTE = "class";
	private static final String ENTRY_ELEMENT = "entry";
	private static final String KEY_ATTRIBUTE = "key";
	private static final String ITEM_ELEMENT = "item";
	/**
	 * Element names are limited to this ASCII subset. A type name outside it, such as "String[]"
	 * or an anonymous class's binary name, is written as an <item> element instead.
	 */
	private static final Pattern ELEMENT_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	/** Type names written and read without package. */
	private static final Map<String, Class<?>> SIMPLE_NAMES = new HashMap<String, Class<?>>();
	static {
		// Primitives are listed under their own names ("int", "boolean") beside the wrappers
		// ("Integer"), so both forms read back.
		for (Class<?> c : new Class<?>[] { String.class, Object.class, Integer.class, Long.class, Short.class,
				Byte.class, Double.class, Float.class, Boolean.class, Character.class, Date.class, int.class,
				long.class, short.class, byte.class, double.class, float.class, boolean.class, char.class }) {
			SIMPLE_NAMES.put(c.getSimpleName(), c);
		}
	}

	private final XMLTypeMappingList m_mappings;
	/** Beans on the path being written, to stop at cycles. */
	private final Map<Object, Object> m_writing = new IdentityHashMap<Object, Object>();

	private XMLSerializer(XMLTypeMappingList mappings) {
		// An absent mapping list becomes an empty one, so resolve never has to check for null.
		m_mappings = mappings != null ? mappings : new XMLTypeMappingList();
	}

	/**
	 * Reads the element as an instance of clazz (or of the class its "class" attribute names).
	 */
	public static Object deserialize(Element element, Class<?> clazz, XMLTypeMappingList mappings) throws Exception {
		XMLSerializer serializer = new XMLSerializer(mappings);
		// byName is false, so the root element's name never selects the class; only its "class"
		// attribute does.
		return serializer.readValue(element, clazz, serializer.typeOf(element, clazz, false), null);
	}

	public static Object deserialize(File file, Class<?> clazz) throws Exception {
		Document doc = newDocumentBuilder().parse(file);
		return deserialize(doc.getDocumentElement(), clazz, null);
	}

	public static Object deserialize(InputStream is, Class<?> clazz) throws Exception {
		Document doc = newDocumentBuilder().parse(is);
		return deserialize(doc.getDocumentElement(), clazz, null);
	}

	public static void serialize(Object obj, File file) throws Exception {
		try (OutputStream os = new FileOutputStream(file)) {
			serialize(obj, os);
		}
	}

	/**
	 * Writes the object as an XML document (UTF-8, indented); the stream is left open.
	 */
	public static void serialize(Object obj, OutputStream os) throws Exception {
		Document doc = newDocumentBuilder().newDocument();
		Class<?> cls = valueClass(obj);
		String name = typeName(cls);
		// Arrays and anonymous classes have type names that are no element names, so such a root
		// is named <item>. Reading then relies on the class passed to deserialize.
		Element root = doc.createElement(isElementName(name) ? name : ITEM_ELEMENT);
		doc.appendChild(root);
		// The object is written with its own class as the declared type, so the root never gets a
		// class attribute.
		new XMLSerializer(null).writeValue(root, obj, cls);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Indent width in spaces. The key is an extension of the JDK's built-in transformer, not a
		// standard output property.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(doc), new StreamResult(os));
		// Flushed but not closed, because the caller owns the stream.
		os.flush();
	}

	// ------------------------------------------------------------------ writing

	private void writeValue(Element el, Object value, Type declared) throws Exception {
		Class<?> raw = rawClass(declared);
		Class<?> cls = valueClass(value);
		boolean container = value instanceof Collection || value instanceof Map;
		// Primitives are compared boxed, so an int property holding an Integer gets no attribute.
		// A list or map under a declared container type gets none either, since reading fills the
		// existing one or creates one through newContainer. Under Object it does get one, e.g.
		// class="java.util.ArrayList".
		if (wrap(raw) != cls && !(container && raw != Object.class)) {
			el.setAttribute(CLASS_ATTRIBUTE, typeName(cls));
			// The runtime class now stands for the declared type, and item and value types come
			// from its own supertypes.
			declared = cls;
		}

		if (isSimple(cls)) {
			el.setTextContent(formatSimple(value));
		} else if (cls.isArray()) {
			Class<?> component = cls.getComponentType();
			int len = Array.getLength(value);
			for (int i = 0; i < len; i++) {
				// Primitive array items arrive boxed and are written as <Integer>, <Double> and so
				// on. Reading ignores those names for simple component types.
				writeItem(el, Array.get(value, i), component);
			}
		} else if (value instanceof Collection) {
			Type itemType = typeArgument(declared, cls, Collection.class, 0);
			for (Object item : (Collection<?>) value) {
				writeItem(el, item, itemType);
			}
		} else if (value instanceof Map) {
			Type valueType = typeArgument(declared, cls, Map.class, 1);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// An entry with a null key or null value is dropped entirely, so it is missing
				// after reading.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				Element child = el.getOwnerDocument().createElement(ENTRY_ELEMENT);
				// Keys are always text. On reading they are parsed as the declared key class, or
				// kept as strings when that class is unknown.
				child.setAttribute(KEY_ATTRIBUTE, formatSimple(entry.getKey()));
				el.appendChild(child);
				writeValue(child, entry.getValue(), valueType);
			}
		} else {
			writeBean(el, value);
		}
	}

	/**
	 * Writes a list or array item as a child element named after its class.
	 */
	private void writeItem(Element parent, Object item, Type itemType) throws Exception {
		if (item == null) {
			// Leaving out null items shortens arrays: a three-element array holding one null reads
			// back with length 2.
			return;
		}
		Class<?> cls = valueClass(item);
		String name = typeName(cls);
		boolean named = isElementName(name);
		Element child = parent.getOwnerDocument().createElement(named ? name : ITEM_ELEMENT);
		parent.appendChild(child);
		// The element name already tells the item's type, so the value is written as declared by it;
		// only a name that could not be an element name needs the attribute.
		writeValue(child, item, named ? cls : itemType);
	}

	private void writeBean(Element el, Object bean) throws Exception {
		// Only beans on the current path count. The same bean reached twice through siblings is
		// written twice and reads back as two separate objects.
		if (m_writing.containsKey(bean)) {
			throw new Exception("Cannot serialize " + bean.getClass().getName() + ": the graph contains a cycle");
		}
		m_writing.put(bean, bean);
		try {
			// Stopping at Object keeps getClass from being seen as a property.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();
				if (getter == null || isIgnored(pd)) {
					continue;
				}
				Type type = getter.getGenericReturnType();
				Class<?> raw = rawClass(type);
				// Without a setter the value could not be read back; lists and maps are filled
				// through the getter.
				if (pd.getWriteMethod() == null && !Collection.class.isAssignableFrom(raw)
						&& !Map.class.isAssignableFrom(raw)) {
					continue;
				}
				// Lets public getters of non-public bean classes be called. When access cannot be
				// granted, invoke fails instead.
				getter.trySetAccessible();
				Object value;
				try {
					value = getter.invoke(bean);
				} catch (InvocationTargetException ex) {
					// The getter's own exception becomes the cause, not the reflection wrapper.
					throw new Exception("Cannot read property " + pd.getName() + " of " + bean.getClass().getName(),
							ex.getCause());
				}
				if (value == null) {
					continue;
				}
				Element child = el.getOwnerDocument().createElement(pd.getName());
				el.appendChild(child);
				writeValue(child, value, type);
			}
		} finally {
			m_writing.remove(bean);
		}
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Reads the element as a value of type actual (declared gives the generic item types).
	 * existing is the current list or map of a property, which is then filled instead of a new one.
	 */
	private Object readValue(Element el, Type declared, Class<?> actual, Object existing) throws Exception {
		// A type picked by a class attribute or an element name replaces the declared one and
		// drops its type arguments. Item types then come from the picked class's own supertypes.
		if (actual != rawClass(declared)) {
			declared = actual;
		}
		if (actual == Object.class) {
			// Only reached when there is no class attribute. The element's whole text, including
			// the text of child elements, comes back as a String.
			return el.getTextContent();
		}
		if (isSimple(actual)) {
			try {
				return parseSimple(el.getTextContent(), actual);
			} catch (ReadException ex) {
				// This exception already names the element; wrapping it again would bury the
				// innermost one.
				throw ex;
			} catch (Exception ex) {
				throw new ReadException("<" + localName(el) + ">: cannot read \"" + el.getTextContent() + "\" as "
						+ actual.getSimpleName() + ": " + ex, ex);
			}
		}
		if (actual.isArray()) {
			Class<?> component = actual.getComponentType();
			List<Object> items = new ArrayList<Object>();
			for (Element child : childElements(el)) {
				// byName is true, but element names only choose the class for non-simple component
				// types.
				items.add(readValue(child, component, typeOf(child, component, true), null));
			}
			Object arr = Array.newInstance(component, items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(arr, i, items.get(i));
			}
			return arr;
		}
		if (Collection.class.isAssignableFrom(actual)) {
			@SuppressWarnings("unchecked")
			Collection<Object> coll = (Collection<Object>) (existing != null ? existing : newContainer(actual));
			// Cleared first, so items set by the bean's constructor are replaced, not appended to.
			coll.clear();
			// The item type comes from the declared type, else from the container's own class,
			// e.g. a subclass of ArrayList<Item>.
			Type itemType = typeArgument(declared, coll.getClass(), Collection.class, 0);
			Class<?> itemClass = rawClass(itemType);
			for (Element child : childElements(el)) {
				coll.add(readValue(child, itemType, typeOf(child, itemClass, true), null));
			}
			return coll;
		}
		if (Map.class.isAssignableFrom(actual)) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) (existing != null ? existing : newContainer(actual));
			map.clear();
			Class<?> keyClass = rawClass(typeArgument(declared, map.getClass(), Map.class, 0));
			Type valueType = typeArgument(declared, map.getClass(), Map.class, 1);
			// Every child counts as an entry, whatever its name. A missing key attribute reads as
			// "" for String keys and as null for number, enum and date keys.
			for (Element child : childElements(el)) {
				Object key = parseSimple(child.getAttribute(KEY_ATTRIBUTE), keyClass == Object.class ? String.class
						: keyClass);
				map.put(key, readValue(child, valueType, typeOf(child, rawClass(valueType), false), null));
			}
			return map;
		}
		return readBean(el, actual);
	}

	private Object readBean(Element el, Class<?> cls) throws Exception {
		// Checked before looking for a constructor, so the message can point to the class
		// attribute.
		if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
			throw new ReadException("<" + localName(el) + ">: " + cls.getName()
					+ " is abstract; name the class to create with the attribute \"class\"", null);
		}
		Constructor<?> ctor;
		try {
			ctor = cls.getDeclaredConstructor();
		} catch (NoSuchMethodException ex) {
			throw new ReadException("<" + localName(el) + ">: " + cls.getName() + " has no constructor without arguments", ex);
		}
		// Also allows a private no-argument constructor. An exception it throws leaves as an
		// InvocationTargetException.
		ctor.trySetAccessible();
		Object bean = ctor.newInstance();

		// Lookup ignores case. Of two properties whose names differ only in case, the later
		// descriptor wins.
		Map<String, PropertyDescriptor> props = new TreeMap<String, PropertyDescriptor>(String.CASE_INSENSITIVE_ORDER);
		for (PropertyDescriptor pd : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
			props.put(pd.getName(), pd);
		}

		// Attributes are applied before child elements, so a child element for the same property
		// overrides the attribute's value.
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String name = localName(attr);
			// In DOM, namespace declarations are attributes too, and they are no properties.
			if (CLASS_ATTRIBUTE.equals(name) || attr.getName().startsWith("xmlns")) {
				continue;
			}
			PropertyDescriptor pd = props.get(name);
			// getPropertyType is null for properties that exist only through indexed accessors.
			if (pd == null || pd.getWriteMethod() == null || isIgnored(pd) || pd.getPropertyType() == null
					|| !isSimple(pd.getPropertyType())) {
				if (logger.isWarnEnabled()) {
					logger.warn("Attribute " + name + " of <" + localName(el) + "> is no simple property of "
							+ cls.getName() + ", skipped");
				}
				continue;
			}
			Object value;
			try {
				value = parseSimple(attr.getValue(), pd.getPropertyType());
			} catch (Exception ex) {
				throw new ReadException("<" + localName(el) + " " + name + ">: cannot read \"" + attr.getValue()
						+ "\" as " + pd.getPropertyType().getSimpleName() + ": " + ex, ex);
			}
			invokeSetter(pd, bean, value);
		}

		for (Element child : childElements(el)) {
			String name = localName(child);
			PropertyDescriptor pd = props.get(name);
			// Unknown elements are skipped rather than fatal, so files with extra elements still
			// load.
			if (pd == null) {
				if (logger.isWarnEnabled()) {
					logger.warn("Element <" + name + "> of <" + localName(el) + "> is no property of " + cls.getName()
							+ ", skipped");
				}
				continue;
			}
			if (isIgnored(pd)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Property " + name + " of " + cls.getName() + " is ignored");
				}
				continue;
			}
			Method getter = pd.getReadMethod();
			// A write-only property takes its type from the setter's parameter.
			Type type = getter != null ? getter.getGenericReturnType() : pd.getWriteMethod().getGenericParameterTypes()[0];
			Class<?> raw = rawClass(type);
			// byName is false because a property element is named after the property, not after a
			// class.
			Class<?> actual = typeOf(child, raw, false);
			Object existing = null;
			// A list or map property is filled in place when the getter returns one of the class
			// that will be read. Otherwise a new one is created and set.
			if (getter != null && (Collection.class.isAssignableFrom(actual) || Map.class.isAssignableFrom(actual))) {
				getter.trySetAccessible();
				existing = getter.invoke(bean);
				if (existing != null && !actual.isInstance(existing)) {
					existing = null;
				}
			}
			// A getter-only container that is still null has nothing to fill and no setter, so the
			// element is dropped.
			if (existing == null && pd.getWriteMethod() == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Property " + name + " of " + cls.getName() + " has no setter, skipped");
				}
				continue;
			}
			Object value = readValue(child, type, actual, existing);
			// A filled container is the getter's own object, so the setter is not called for it.
			if (existing == null) {
				invokeSetter(pd, bean, value);
			}
		}
		return bean;
	}

	private static void invokeSetter(PropertyDescriptor pd, Object bean, Object value) throws Exception {
		Method setter = pd.getWriteMethod();
		setter.trySetAccessible();
		try {
			setter.invoke(bean, value);
		} catch (InvocationTargetException ex) {
			throw new ReadException("Cannot set property " + pd.getName() + " of " + bean.getClass().getName(),
					ex.getCause());
		}
	}

	/**
	 * The class to create for the element: the one its "class" attribute names, else (for a list
	 * item, byName) the one its element name names, else the declared one.
	 */
	private Class<?> typeOf(Element el, Class<?> declared, boolean byName) throws Exception {
		// getAttribute returns "" rather than null for an absent attribute.
		String className = el.getAttribute(CLASS_ATTRIBUTE);
		if (className.length() > 0) {
			Class<?> cls = resolve(className, declared);
			if (cls == null) {
				throw new ReadException("<" + localName(el) + ">: unknown class \"" + className + "\"", null);
			}
			return checkAssignable(el, cls, declared);
		}
		if (byName) {
			Class<?> cls = resolve(localName(el), declared);
			// Element names never override a simple declared type, so <name> items under
			// List<String> stay strings. A name that resolves to a class not assignable to the
			// declared type is an error, not a fallback: <String> under List<MailAlert> throws.
			if (cls != null && !isSimple(declared)) {
				return checkAssignable(el, cls, declared);
			}
		}
		return declared;
	}

	private static Class<?> checkAssignable(Element el, Class<?> cls, Class<?> declared) throws ReadException {
		// Both sides are boxed so that an Integer fits an int declared type.
		if (!wrap(declared).isAssignableFrom(wrap(cls))) {
			throw new ReadException("<" + localName(el) + ">: " + cls.getName() + " is not a " + declared.getName(), null);
		}
		return cls;
	}

	/**
	 * Resolves a type name written by typeName (or mapped); null when unknown.
	 */
	private Class<?> resolve(String name, Class<?> declared) {
		if (name.endsWith("[]")) {
			// "MailAlert[][]" recurses one "[]" at a time down to the component name. The declared
			// type's component type guides each level.
			Class<?> component = resolve(name.substring(0, name.length() - 2),
					declared.isArray() ? declared.getComponentType() : Object.class);
			return component != null ? Array.newInstance(component, 0).getClass() : null;
		}
		// The order below decides ties. A mapping wins over a same-named class in the declared
		// package, and that wins over the JDK simple names.
		Class<?> cls = m_mappings.getType(name);
		// JDK and primitive types have no class loader (null), so the serializer's own loader is
		// used for them.
		ClassLoader loader = declared.getClassLoader() != null ? declared.getClassLoader()
				: XMLSerializer.class.getClassLoader();
		if (cls == null && !declared.isPrimitive() && !declared.isArray() && declared.getPackage() != null) {
			cls = loadClass(declared.getPackage().getName() + "." + name, loader);
		}
		if (cls == null) {
			cls = SIMPLE_NAMES.get(name);
		}
		// A dot that is not at the start marks a fully qualified name.
		if (cls == null && name.indexOf('.') > 0) {
			cls = loadClass(name, loader);
		}
		// Last resort: the declared class's simple name in any case, e.g. <mailalert> for
		// MailAlert.
		if (cls == null && name.equalsIgnoreCase(declared.getSimpleName())) {
			cls = declared;
		}
		return cls;
	}

	private static Class<?> loadClass(String name, ClassLoader loader) {
		try {
			// initialize is false, so naming a class in XML runs no static initializer. Classes
			// that fail to link count as unknown.
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException | LinkageError ex) {
			return null;
		}
	}

	private static Object newContainer(Class<?> cls) throws Exception {
		// Concrete classes need a no-argument constructor.
		if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
			Constructor<?> ctor = cls.getDeclaredConstructor();
			ctor.trySetAccessible();
			return ctor.newInstance();
		}
		// Interface and abstract types get a default. List and Collection get an ArrayList,
		// SortedSet and NavigableSet a TreeSet, other sets a LinkedHashSet, sorted maps a TreeMap,
		// other maps a LinkedHashMap. Queue or Deque throws.
		if (cls.isAssignableFrom(ArrayList.class)) {
			return new ArrayList<Object>();
		}
		// The SortedSet test keeps a plain Set, which TreeSet also implements, in insertion order.
		if (cls.isAssignableFrom(TreeSet.class) && SortedSet.class.isAssignableFrom(cls)) {
			return new TreeSet<Object>();
		}
		if (cls.isAssignableFrom(LinkedHashSet.class)) {
			return new LinkedHashSet<Object>();
		}
		if (cls.isAssignableFrom(TreeMap.class) && SortedMap.class.isAssignableFrom(cls)) {
			return new TreeMap<Object, Object>();
		}
		if (cls.isAssignableFrom(LinkedHashMap.class)) {
			return new LinkedHashMap<Object, Object>();
		}
		throw new Exception("Cannot create a " + cls.getName());
	}

	// ------------------------------------------------------------------ simple values

	/**
	 * Values written as text: primitives and their wrappers, strings, enums, dates, and every other
	 * JDK class that is no list, map or array (e.g. File, BigDecimal, exceptions).
	 */
	private static boolean isSimple(Class<?> cls) {
		// The Enum subclass test covers constants with a body. Throwables count as simple wherever
		// they are declared.
		if (cls.isPrimitive() || cls.isEnum() || Enum.class.isAssignableFrom(cls) || Throwable.class.isAssignableFrom(cls)) {
			return true;
		}
		if (cls.isArray() || Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)
				|| cls == Object.class) {
			return false;
		}
		String name = cls.getName();
		// Any other JDK class is written as text, e.g. java.io.File or java.math.BigDecimal.
		return name.startsWith("java.") || name.startsWith("javax.");
	}

	private static String formatSimple(Object value) {
		if (value instanceof Date) {
			// Written with the default zone's offset, so the instant reads back correctly in any
			// zone. The fraction is printed only when it is non-zero: 12:30:00+02:00 at whole
			// seconds.
			return OffsetDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault())
					.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}
		if (value instanceof Enum) {
			// Uses name(), not toString(), so an overridden toString does not change the XML.
			return ((Enum<?>) value).name();
		}
		if (value instanceof Throwable) {
			// the type goes into the class attribute, so the message is enough
			String msg = ((Throwable) value).getMessage();
			return msg != null ? msg : "";
		}
		return value.toString();
	}

	private static Object parseSimple(String text, Class<?> cls) throws Exception {
		// Strings are taken untrimmed, surrounding whitespace included. The number, boolean, enum
		// and date forms below are trimmed.
		if (cls == String.class || cls == Object.class || cls == CharSequence.class) {
			return text;
		}
		if (cls == char.class || cls == Character.class) {
			// Empty text gives '\0' for char and null for Character.
			return text.length() > 0 ? text.charAt(0) : (cls == char.class ? '\0' : null);
		}
		if (Throwable.class.isAssignableFrom(cls)) {
			// Needs a public String constructor; the text is passed untrimmed.
			return cls.getConstructor(String.class).newInstance(text);
		}
		String t = text.trim();
		// Empty text means null for object types. Primitives go on, so "" for int fails in valueOf
		// and becomes a read error.
		if (t.length() == 0 && !cls.isPrimitive()) {
			return null;
		}
		if (cls == boolean.class || cls == Boolean.class) {
			if (t.equalsIgnoreCase("true") || t.equals("1") || t.equalsIgnoreCase("yes")) {
				return Boolean.TRUE;
			}
			if (t.equalsIgnoreCase("false") || t.equals("0") || t.equalsIgnoreCase("no")) {
				return Boolean.FALSE;
			}
			throw new Exception("not a boolean");
		}
		if (cls == int.class || cls == Integer.class) {
			return Integer.valueOf(t);
		}
		if (cls == long.class || cls == Long.class) {
			return Long.valueOf(t);
		}
		if (cls == short.class || cls == Short.class) {
			return Short.valueOf(t);
		}
		if (cls == byte.class || cls == Byte.class) {
			return Byte.valueOf(t);
		}
		if (cls == double.class || cls == Double.class) {
			return Double.valueOf(t);
		}
		if (cls == float.class || cls == Float.class) {
			return Float.valueOf(t);
		}
		if (Enum.class.isAssignableFrom(cls)) {
			// A constant with a body has a subclass of the enum as its class; the constants are on
			// the superclass.
			Class<?> enumClass = cls.isEnum() ? cls : cls.getSuperclass();
			// Exact match comes first, so constants that differ only in case still resolve to the
			// exact one.
			for (Object constant : enumClass.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(t)) {
					return constant;
				}
			}
			for (Object constant : enumClass.getEnumConstants()) {
				if (((Enum<?>) constant).name().equalsIgnoreCase(t)) {
					return constant;
				}
			}
			throw new Exception("no constant " + t + " in " + enumClass.getName());
		}
		if (Date.class.isAssignableFrom(cls)) {
			long millis = parseDate(t);
			// Other Date subclasses are built through a public (long) constructor.
			return cls == Date.class ? new Date(millis) : cls.getConstructor(long.class).newInstance(millis);
		}
		try {
			Method valueOf = cls.getMethod("valueOf", String.class);
			// getMethod also finds a superclass's static valueOf. The return-type check keeps one
			// that returns a supertype from being used.
			if (Modifier.isStatic(valueOf.getModifiers()) && cls.isAssignableFrom(valueOf.getReturnType())) {
				return valueOf.invoke(null, t);
			}
		} catch (NoSuchMethodException ex) {
			// tried the constructor below
		}
		// Unlike valueOf, the constructor gets the untrimmed text.
		return cls.getConstructor(String.class).newInstance(text);
	}

	private static long parseDate(String t) {
		try {
			return OffsetDateTime.parse(t).toInstant().toEpochMilli();
		} catch (DateTimeParseException ex) {
			// other forms below
		}
		try {
			// Without an offset, the default zone applies.
			return LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException ex) {
			// other forms below
		}
		// The digit test comes before the plain date, so "2024" is taken as milliseconds, never as
		// a year.
		if (t.matches("-?\\d+")) {
			return Long.parseLong(t);
		}
		// A plain date means midnight in the default zone. Anything else throws
		// DateTimeParseException, which readValue turns into a read error.
		return LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	// ------------------------------------------------------------------ helpers

	private static boolean isIgnored(PropertyDescriptor pd) {
		Method getter = pd.getReadMethod();
		Method setter = pd.getWriteMethod();
		// Either accessor being annotated is enough.
		return (getter != null && getter.isAnnotationPresent(XMLIgnore.class))
				|| (setter != null && setter.isAnnotationPresent(XMLIgnore.class));
	}

	/**
	 * The class a value is written as: an enum constant with a body counts as its enum.
	 */
	private static Class<?> valueClass(Object value) {
		if (value instanceof Enum) {
			// A constant with a body is written as its enum, not as its anonymous subclass.
			return ((Enum<?>) value).getDeclaringClass();
		}
		return value.getClass();
	}

	/**
	 * The name written for a class: simple name, except for JDK classes outside SIMPLE_NAMES (full
	 * name) and arrays (item type name + "[]").
	 */
	private static String typeName(Class<?> cls) {
		if (cls.isArray()) {
			return typeName(cls.getComponentType()) + "[]";
		}
		// The identity check keeps java.sql.Date, whose simple name is also "Date", from being
		// written under the java.util.Date entry; it gets its full name instead.
		if (SIMPLE_NAMES.get(cls.getSimpleName()) == cls) {
			return cls.getSimpleName();
		}
		String name = cls.getName();
		// Anonymous classes have an empty simple name, so they use their binary name.
		if (name.startsWith("java.") || name.startsWith("javax.") || cls.getSimpleName().length() == 0) {
			return name;
		}
		return cls.getSimpleName();
	}

	private static boolean isElementName(String name) {
		return ELEMENT_NAME.matcher(name).matches();
	}

	private static Class<?> wrap(Class<?> cls) {
		if (!cls.isPrimitive()) {
			return cls;
		}
		// Boxing a default array element yields the wrapper class, e.g. int gives Integer.
		return Array.get(Array.newInstance(cls, 1), 0).getClass();
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		if (type instanceof GenericArrayType) {
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		if (type instanceof WildcardType) {
			// "? super X" has Object as its upper bound.
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable) {
			// An unbounded type variable gives Object.
			return rawClass(((TypeVariable<?>) type).getBounds()[0]);
		}
		return Object.class;
	}

	/**
	 * The type argument index of target (Collection or Map) for the declared type, else for the
	 * value's class (e.g. a class extending ArrayList&lt;Item&gt;); Object when unknown.
	 */
	private static Type typeArgument(Type declared, Class<?> valueClass, Class<?> target, int index) {
		// The declared type is asked first. The value's class helps when the declaration is raw or
		// a type variable.
		Type t = findTypeArgument(declared, target, index, 0);
		if (t == null) {
			t = findTypeArgument(valueClass, target, index, 0);
		}
		return t != null ? t : Object.class;
	}

	private static Type findTypeArgument(Type type, Class<?> target, int index, int depth) {
		// The depth cap ends the search in very deep hierarchies.
		if (type == null || depth > 10) {
			return null;
		}
		if (type instanceof ParameterizedType) {
			Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
			// List<E>, ArrayList<E>, HashMap<K,V> ... pass their arguments on unchanged
			if (target.isAssignableFrom(raw) && raw.getTypeParameters().length == target.getTypeParameters().length) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[index];
				// An unresolved type variable counts as unknown, so the caller can fall back.
				return arg instanceof TypeVariable ? null : arg;
			}
			return findTypeArgument(raw, target, index, depth + 1);
		}
		if (type instanceof Class && target.isAssignableFrom((Class<?>) type)) {
			Class<?> cls = (Class<?>) type;
			// Superclass first, then interfaces in declaration order; the first hit wins.
			Type found = findTypeArgument(cls.getGenericSuperclass(), target, index, depth + 1);
			for (Type itf : cls.getGenericInterfaces()) {
				if (found == null) {
					found = findTypeArgument(itf, target, index, depth + 1);
				}
			}
			return found;
		}
		return null;
	}

	private static List<Element> childElements(Element el) {
		List<Element> ret = new ArrayList<Element>();
		NodeList nl = el.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Text, including indentation whitespace, and comments are skipped.
			if (nl.item(i) instanceof Element) {
				ret.add((Element) nl.item(i));
			}
		}
		return ret;
	}

	private static String localName(Node node) {
		// The builder here is not namespace aware, so parsed nodes have no local name. Their
		// qualified name, prefix included, is used instead.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With these features a document containing a DOCTYPE fails to parse, so no DTD or
		// entities are loaded. The factory throws if it does not know a feature.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder();
	}

	/**
	 * A read error that already names the element; passed on unchanged by the outer elements.
	 */
	private static class ReadException extends Exception {
		private static final long serialVersionUID = 1L;

		ReadException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
