package eu.fenvatia.net.soap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SOAP 1.1 document/literal service: the operations are the public methods of the objects added
 * with appendObject, their arguments and results are mapped to XML through the bean properties of
 * their types. {@link SOAPMessage} dispatches a call, {@link WSDLGenerator} describes the service.
 * <p>
 * Mapping: String, primitives and their wrappers, BigDecimal, Date (xs:dateTime), byte[]
 * (xs:base64Binary) and enums (their constant names) are simple types; arrays and Lists of one item
 * type are repeated elements (inside a wrapper element when wrapArrays is set); any other class is a
 * complex type whose elements are its properties, in the order of their element names.
 */
public class SOAPService {

	protected static Logger logger = LoggerFactory.getLogger(SOAPService.class);

	/** One operation: the method and the object it is invoked on. */
	public static class Operation {
		private final Object target;
		private final Method method;

		Operation(Object target, Method method) {
			this.target = target;
			this.method = method;
		}

		public String getName() {
			return method.getName();
		}

		public Object getTarget() {
			return target;
		}

		public Method getMethod() {
			return method;
		}
	}

	/** A property of a complex type: getter and setter of one value. */
	public static class Property {
		private final String elementName;
		private final Method getter;
		private final Method setter;

		Property(String elementName, Method getter, Method setter) {
			this.elementName = elementName;
			this.getter = getter;
			this.setter = setter;
		}

		public String getElementName() {
			return elementName;
		}

		public Type getType() {
			return getter.getGenericReturnType();
		}

		public Object get(Object bean) throws Exception {
			return getter.invoke(bean);
		}

		public void set(Object bean, Object value) throws Exception {
			setter.invoke(bean, value);
		}
	}

	private final String m_name;
	private final String m_uri;
	private MethodDiscoverMode m_methodDiscoverMode = MethodDiscoverMode.GetSetMethods;
	private boolean m_decapitalizeNames = false;
	private boolean m_wrapArrays = true;
	private String m_rpcMode = "literal";
	private boolean m_debugMode = false;
	/**
	 * Keys are lower case. Insertion order, sorted by name per appendObject, is the order of
	 * getOperations.
	 */
	private final Map<String, Operation> m_operations = new LinkedHashMap<>();
	/**
	 * A concurrent map, so the lazy caching in getProperties may run from several threads. A race
	 * only computes the same list twice.
	 */
	private final Map<Class<?>, List<Property>> m_properties = new ConcurrentHashMap<>();

	/**
	 * @param name service name (WSDL service, port type and binding names)
	 * @param uri path the service is reached at
	 */
	public SOAPService(String name, String uri) {
		m_name = name;
		m_uri = uri;
	}

	/**
	 * Adds the public instance methods that clazz declares (methods of Object and bean setters
	 * left out) as operations invoked on obj. Of overloaded methods the first one found counts.
	 */
	public void appendObject(Object obj, Class<?> clazz) {
		// getMethods also returns public methods inherited from superclasses and interfaces, not
		// only those clazz declares.
		Method[] methods = clazz.getMethods();
		// The sort is stable, so among overloads the first in getMethods order wins, and the JVM
		// does not fix that order.
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			// void setX(v) methods are skipped, so bean setters never become operations. Static
			// methods are skipped too.
			if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || isSetter(m))
				continue;
			// Names differing only in case collide here; the later one is skipped with a warning.
			String key = m.getName().toLowerCase();
			if (m_operations.containsKey(key)) {
				if (logger.isWarnEnabled())
					logger.warn("Overloaded operation " + m.getName() + " of " + clazz.getName() + " is ignored");
				continue;
			}
			m_operations.put(key, new Operation(obj, m));
		}
	}

	private static boolean isSetter(Method m) {
		return m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getReturnType() == void.class;
	}

	public Collection<Operation> getOperations() {
		return m_operations.values();
	}

	/** The operation of that name, case ignored, or null. */
	public Operation findOperation(String name) {
		return name == null ? null : m_operations.get(name.toLowerCase());
	}

	/** Whether the parameter is left out of the message: marked {@link SOAPHidden} or a {@link SOAPCallCookie}. */
	public static boolean isHidden(Parameter p) {
		// A SOAPCallCookie parameter is hidden even without the annotation.
		return p.isAnnotationPresent(SOAPHidden.class) || p.getType() == SOAPCallCookie.class;
	}

	/** Element name of a property, parameter or type name: first letter lower case if decapitalizeNames is set. */
	public String getElementName(String name) {
		// For example "UserName" becomes "userName". An empty name is returned as is, since
		// charAt(0) would fail.
		if (!m_decapitalizeNames || name.isEmpty())
			return name;
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * The properties of a complex type, sorted by element name. With GetSetMethods a property is a
	 * public getX() or isX() with a public setX of the same type.
	 */
	public List<Property> getProperties(Class<?> clazz) {
		// Cached per class. setDecapitalizeNames clears the cache because element names depend on
		// that flag.
		List<Property> ret = m_properties.get(clazz);
		if (ret != null)
			return ret;
		ret = new ArrayList<>();
		for (Method getter : clazz.getMethods()) {
			String n = getter.getName();
			String prop = null;
			// A method named just "get" is no property. isX only counts for primitive boolean, not
			// Boolean.
			if (n.startsWith("get") && n.length() > 3)
				prop = n.substring(3);
			else if (n.startsWith("is") && n.length() > 2 && getter.getReturnType() == boolean.class)
				prop = n.substring(2);
			if (prop == null || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
					|| getter.getDeclaringClass() == Object.class)
				continue;
			try {
				// The setter must take exactly the getter's raw return type; otherwise the value
				// is read-only and skipped.
				Method setter = clazz.getMethod("set" + prop, getter.getReturnType());
				String elementName = getElementName(prop);
				// When getX and isX name the same element, the first found is kept. getMethods has
				// no defined order.
				boolean known = false;
				for (Property p : ret)
					known |= p.getElementName().equals(elementName);
				if (!known)
					ret.add(new Property(elementName, getter, setter));
			} catch (NoSuchMethodException e) {
				// read-only value: not a property
			}
		}
		// This order is the XML element order for both writing and reading.
		ret.sort(Comparator.comparing(Property::getElementName));
		m_properties.put(clazz, ret);
		return ret;
	}

	public static boolean isSimpleType(Class<?> c) {
		return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
				|| c == Character.class || Date.class.isAssignableFrom(c) || c == byte[].class || c.isEnum();
	}

	/** Item type of an array (other than byte[]) or a List, else null. */
	public static Class<?> getItemType(Type type) {
		Class<?> raw = rawClass(type);
		// byte[] is excluded because it is one base64 value, not a list of bytes.
		if (raw.isArray() && raw != byte[].class)
			return raw.getComponentType();
		// A raw Collection gives null. List<?> gives Object, since rawClass maps wildcards to
		// Object.
		if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType)
			return rawClass(((ParameterizedType) type).getActualTypeArguments()[0]);
		return null;
	}

	public static Class<?> rawClass(Type type) {
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		// Type variables, wildcards and generic arrays all map to Object.
		return Object.class;
	}

	/** Text form of a simple value. */
	public static String toText(Object value) {
		// A Date is written with the offset of the JVM's default zone.
		if (value instanceof Date)
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()));
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		return value.toString();
	}

	/** Simple value of type c from its text; an empty text gives null for every type but String and char. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object fromText(String text, Class<?> c) {
		// Strings are not trimmed, so surrounding whitespace is kept.
		if (c == String.class)
			return text;
		text = text.trim();
		// Text that is empty after trim gives a primitive its zero value and any other type null.
		if (text.isEmpty())
			return c.isPrimitive() ? defaultValue(c) : null;
		if (c == int.class || c == Integer.class)
			return Integer.valueOf(text);
		if (c == long.class || c == Long.class)
			return Long.valueOf(text);
		// "1" or "true" in any case is true. Anything else is false, without an error.
		if (c == boolean.class || c == Boolean.class)
			return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
		if (c == double.class || c == Double.class)
			return Double.valueOf(text);
		if (c == float.class || c == Float.class)
			return Float.valueOf(text);
		if (c == short.class || c == Short.class)
			return Short.valueOf(text);
		if (c == byte.class || c == Byte.class)
			return Byte.valueOf(text);
		// Only the first character is taken; the rest is ignored.
		if (c == char.class || c == Character.class)
			return text.charAt(0);
		if (c == BigDecimal.class)
			return new BigDecimal(text);
		// The MIME decoder accepts line breaks inside the base64 text.
		if (c == byte[].class)
			return Base64.getMimeDecoder().decode(text);
		// Matching is by exact constant name. An unknown name throws IllegalArgumentException,
		// which surfaces as a Client fault.
		if (c.isEnum())
			return Enum.valueOf((Class<Enum>) c, text);
		if (Date.class.isAssignableFrom(c))
			return parseDate(text);
		throw new IllegalArgumentException("Not a simple type: " + c.getName());
	}

	private static Object defaultValue(Class<?> c) {
		if (c == boolean.class)
			return Boolean.FALSE;
		if (c == char.class)
			return '\0';
		// Parsing "0" with c gives each numeric primitive a zero of its own type, e.g. Long 0 for
		// long, which invoke requires.
		return fromText("0", c);
	}

	/** xs:dateTime with or without offset (then local time), or xs:date. */
	private static Date parseDate(String text) {
		try {
			// A value with an offset is tried first. Failing that, more than 10 characters (longer
			// than yyyy-MM-dd) means a time part in local time; otherwise it is a plain date at
			// start of day.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			if (text.length() > 10)
				return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
			return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
	}

	public String getName() {
		return m_name;
	}

	public String getUri() {
		return m_uri;
	}

	public void setMethodDiscoverMode(MethodDiscoverMode mode) {
		m_methodDiscoverMode = mode;
	}

	public void setDecapitalizeNames(boolean decapitalizeNames) {
		m_decapitalizeNames = decapitalizeNames;
		// Cached properties hold element names built with the old setting, so the cache is
		// emptied.
		m_properties.clear();
	}

	public boolean isWrapArrays() {
		return m_wrapArrays;
	}

	public void setWrapArrays(boolean wrapArrays) {
		m_wrapArrays = wrapArrays;
	}

	public String getRpcMode() {
		return m_rpcMode;
	}

	/** The use of the message bodies; "literal" is the only one written and read. */
	public void setRpcMode(String rpcMode) {
		m_rpcMode = rpcMode;
	}

	public boolean isDebugMode() {
		return m_debugMode;
	}

	/** In debug mode messages are logged and faults carry the stack trace of the error. */
	public void setDebugMode(boolean debugMode) {
		m_debugMode = debugMode;
	}
}
