/*
 * Writes a WSDL 1.1 description of a SOAPService to a stream through StAX, in the order types,
 * messages, portType, binding, service. Classes that need a named schema type are queued in a
 * shared deque by typeName and writeElement while the wrapper elements are written. The queue is
 * then drained after all wrappers, and writeType can queue further classes as it goes. setRpcMode
 * must be called before writeToStream to take effect, since the binding reads m_rpcMode there.
 */
package eu.fenvatia.net.soap;

import java.io.OutputStream;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the WSDL 1.1 of a {@link SOAPService}: document/literal wrapped, one request element per
 * operation holding its parameters (those marked {@link SOAPHidden} left out) and one
 * {@code <op>Response} element holding {@code return}; complex types and enums as named XML schema
 * types, in the same mapping SOAPMessage reads and writes.
 */
public class WSDLGenerator {

	/**
	 * WSDL_NS becomes the default namespace of the output; SOAP_NS and XSD_NS are bound to the
	 * prefixes soap and xs in writeToStream.
	 */
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private final SOAPService m_service;
	private final String m_location;
	private final String m_namespace;
	/**
	 * Written as the use attribute of every soap:body in the binding; starts as the service's own
	 * mode.
	 */
	private String m_rpcMode;

	/**
	 * @param service the service described
	 * @param requestURL the address of the service (soap:address)
	 * @param targetNamespace namespace of the messages and types
	 */
	public WSDLGenerator(SOAPService service, String requestURL, String targetNamespace) {
		m_service = service;
		// A null requestURL falls back to the service URI for soap:address.
		m_location = requestURL != null ? requestURL : service.getUri();
		m_namespace = targetNamespace;
		m_rpcMode = service.getRpcMode();
	}

	public void setRpcMode(String rpcMode) {
		m_rpcMode = rpcMode;
	}

	public void writeToStream(OutputStream os) throws Exception {
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
		String name = m_service.getName();
		w.writeStartDocument("UTF-8", "1.0");
		// setDefaultNamespace only binds the namespace in the writer's context; the xmlns
		// declaration itself is emitted by writeDefaultNamespace.
		w.setDefaultNamespace(WSDL_NS);
		w.writeStartElement(WSDL_NS, "definitions");
		w.writeDefaultNamespace(WSDL_NS);
		w.writeNamespace("soap", SOAP_NS);
		w.writeNamespace("xs", XSD_NS);
		w.writeNamespace("tns", m_namespace);
		w.writeAttribute("name", name);
		w.writeAttribute("targetNamespace", m_namespace);

		w.writeStartElement(WSDL_NS, "types");
		w.writeStartElement("xs", "schema", XSD_NS);
		w.writeAttribute("targetNamespace", m_namespace);
		w.writeAttribute("elementFormDefault", "qualified");
		// Named types are collected here and written after all wrapper elements, so the wrappers
		// can refer to them by name first.
		Deque<Class<?>> pending = new ArrayDeque<>();
		for (SOAPService.Operation op : m_service.getOperations()) {
			startWrapper(w, op.getName());
			for (Parameter p : op.getMethod().getParameters()) {
				if (!SOAPService.isHidden(p))
					writeElement(w, m_service.getElementName(p.getName()), p.getParameterizedType(), pending);
			}
			endWrapper(w);
			startWrapper(w, op.getName() + "Response");
			// A void method gets a response wrapper with an empty sequence.
			if (op.getMethod().getReturnType() != void.class)
				writeElement(w, "return", op.getMethod().getGenericReturnType(), pending);
			endWrapper(w);
		}
		// done makes each class appear once, even when it is referenced many times or reaches
		// itself through its own properties. writeType may add to pending while this loop runs, so
		// types reached only through bean properties are written too.
		Set<Class<?>> done = new LinkedHashSet<>();
		while (!pending.isEmpty()) {
			Class<?> c = pending.poll();
			if (done.add(c))
				writeType(w, c, pending);
		}
		// Closes xs:schema, then wsdl:types.
		w.writeEndElement();
		w.writeEndElement();

		for (SOAPService.Operation op : m_service.getOperations()) {
			for (String suffix : new String[] { "Request", "Response" }) {
				w.writeStartElement(WSDL_NS, "message");
				w.writeAttribute("name", op.getName() + suffix);
				w.writeEmptyElement(WSDL_NS, "part");
				w.writeAttribute("name", "parameters");
				// The request part points at the bare operation element and the response part at
				// its Response element; e.g. "find" gives message findRequest with element
				// tns:find, and findResponse with tns:findResponse.
				w.writeAttribute("element", "tns:" + op.getName() + (suffix.equals("Request") ? "" : suffix));
				w.writeEndElement();
			}
		}

		w.writeStartElement(WSDL_NS, "portType");
		w.writeAttribute("name", name + "PortType");
		for (SOAPService.Operation op : m_service.getOperations()) {
			w.writeStartElement(WSDL_NS, "operation");
			w.writeAttribute("name", op.getName());
			w.writeEmptyElement(WSDL_NS, "input");
			w.writeAttribute("message", "tns:" + op.getName() + "Request");
			w.writeEmptyElement(WSDL_NS, "output");
			w.writeAttribute("message", "tns:" + op.getName() + "Response");
			w.writeEndElement();
		}
		w.writeEndElement();

		w.writeStartElement(WSDL_NS, "binding");
		w.writeAttribute("name", name + "Binding");
		w.writeAttribute("type", "tns:" + name + "PortType");
		w.writeEmptyElement("soap", "binding", SOAP_NS);
		w.writeAttribute("style", "document");
		w.writeAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		for (SOAPService.Operation op : m_service.getOperations()) {
			w.writeStartElement(WSDL_NS, "operation");
			w.writeAttribute("name", op.getName());
			w.writeEmptyElement("soap", "operation", SOAP_NS);
			// An empty soapAction is written for every operation.
			w.writeAttribute("soapAction", "");
			for (String io : new String[] { "input", "output" }) {
				w.writeStartElement(WSDL_NS, io);
				w.writeEmptyElement("soap", "body", SOAP_NS);
				w.writeAttribute("use", m_rpcMode);
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		w.writeEndElement();

		w.writeStartElement(WSDL_NS, "service");
		w.writeAttribute("name", name);
		w.writeStartElement(WSDL_NS, "port");
		w.writeAttribute("name", name + "Port");
		w.writeAttribute("binding", "tns:" + name + "Binding");
		w.writeEmptyElement("soap", "address", SOAP_NS);
		w.writeAttribute("location", m_location);
		w.writeEndElement();
		w.writeEndElement();

		w.writeEndElement();
		w.writeEndDocument();
		// Pushes buffered output into os; the stream itself is not closed here.
		w.flush();
	}

	/**
	 * Opens three elements that endWrapper closes, so each call must be paired with one
	 * endWrapper.
	 */
	private void startWrapper(XMLStreamWriter w, String name) throws Exception {
		w.writeStartElement("xs", "element", XSD_NS);
		w.writeAttribute("name", name);
		w.writeStartElement("xs", "complexType", XSD_NS);
		w.writeStartElement("xs", "sequence", XSD_NS);
	}

	private void endWrapper(XMLStreamWriter w) throws Exception {
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndElement();
	}

	/** An element of a sequence; arrays are repeated elements or, with wrapArrays, an ArrayOfX element. */
	private void writeElement(XMLStreamWriter w, String name, Type type, Deque<Class<?>> pending) throws Exception {
		Class<?> c = SOAPService.rawClass(type);
		// A non-null itemType means SOAPService treats the type as a list of items.
		Class<?> itemType = SOAPService.getItemType(type);
		w.writeEmptyElement("xs", "element", XSD_NS);
		w.writeAttribute("name", name);
		// Without wrapArrays a list becomes a repeated element; e.g. a String[] parameter "names"
		// gives element names of type xs:string, minOccurs 0, maxOccurs unbounded.
		if (itemType != null && !m_service.isWrapArrays()) {
			w.writeAttribute("type", typeName(itemType, pending));
			w.writeAttribute("minOccurs", "0");
			w.writeAttribute("maxOccurs", "unbounded");
			return;
		}
		if (itemType != null) {
			w.writeAttribute("type", "tns:ArrayOf" + itemType.getSimpleName());
			// pending must receive an array class so that writeType names it ArrayOf plus the
			// component name, matching the type written on the line above. A plain Java array is
			// queued as is; any other list type is turned into the array of its item type.
			pending.add(type instanceof Class ? c : itemType.arrayType());
		} else {
			w.writeAttribute("type", typeName(c, pending));
		}
		// Primitive values cannot be null, so only they stay required.
		if (!c.isPrimitive())
			w.writeAttribute("minOccurs", "0");
	}

	private String typeName(Class<?> c, Deque<Class<?>> pending) {
		if (c == String.class || c == char.class || c == Character.class)
			return "xs:string";
		if (c == int.class || c == Integer.class)
			return "xs:int";
		if (c == long.class || c == Long.class)
			return "xs:long";
		if (c == boolean.class || c == Boolean.class)
			return "xs:boolean";
		if (c == double.class || c == Double.class)
			return "xs:double";
		if (c == float.class || c == Float.class)
			return "xs:float";
		if (c == short.class || c == Short.class)
			return "xs:short";
		if (c == byte.class || c == Byte.class)
			return "xs:byte";
		if (c == BigDecimal.class)
			return "xs:decimal";
		if (c == byte[].class)
			return "xs:base64Binary";
		// Any Date subclass maps to xs:dateTime.
		if (Date.class.isAssignableFrom(c))
			return "xs:dateTime";
		if (c == Object.class)
			return "xs:anyType";
		// Every class not mapped above is queued for writeType and referred to by its simple name
		// in the target namespace.
		pending.add(c);
		return "tns:" + c.getSimpleName();
	}

	/** Named type of an enum, a bean or (wrapArrays) an array. */
	private void writeType(XMLStreamWriter w, Class<?> c, Deque<Class<?>> pending) throws Exception {
		// An enum becomes a string restriction listing the constant names, not their toString
		// values.
		if (c.isEnum()) {
			w.writeStartElement("xs", "simpleType", XSD_NS);
			w.writeAttribute("name", c.getSimpleName());
			w.writeStartElement("xs", "restriction", XSD_NS);
			w.writeAttribute("base", "xs:string");
			for (Object constant : c.getEnumConstants()) {
				w.writeEmptyElement("xs", "enumeration", XSD_NS);
				w.writeAttribute("value", ((Enum<?>) constant).name());
			}
			w.writeEndElement();
			w.writeEndElement();
			return;
		}
		w.writeStartElement("xs", "complexType", XSD_NS);
		// The ArrayOf name built here must match the one writeElement puts in the type attribute.
		w.writeAttribute("name", c.isArray() ? "ArrayOf" + c.getComponentType().getSimpleName() : c.getSimpleName());
		w.writeStartElement("xs", "sequence", XSD_NS);
		if (c.isArray()) {
			Class<?> item = c.getComponentType();
			w.writeEmptyElement("xs", "element", XSD_NS);
			// The repeated item element is named through getElementName from the component's
			// simple name.
			w.writeAttribute("name", m_service.getElementName(item.getSimpleName()));
			w.writeAttribute("type", typeName(item, pending));
			w.writeAttribute("minOccurs", "0");
			w.writeAttribute("maxOccurs", "unbounded");
		} else {
			// Bean properties go through writeElement, which may queue further types.
			for (SOAPService.Property p : m_service.getProperties(c))
				writeElement(w, p.getElementName(), p.getType(), pending);
		}
		w.writeEndElement();
		w.writeEndElement();
	}
}
