/*
 * Parsing and replying share instance state: parse() fills the operation and argument array or
 * records a Client fault. sendResponse() must come after it, since it invokes the method only when
 * no fault is set and reads the operation from the same fields. Values are converted by recursion:
 * readValue and readList build beans, arrays or collections from elements through SOAPService
 * properties and text conversion, and writeValue walks the result back into XML the same way. The
 * whole reply is built in memory before any header is set, so the status can still follow the
 * outcome.
 */
package eu.fenvatia.net.soap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One SOAP 1.1 call: parse() reads the envelope from the request and binds the child elements of the
 * body's operation element to the method's arguments by parameter name (classes compiled with
 * -parameters; otherwise by position); sendResponse() invokes the operation and writes
 * {@code <opResponse><return>..</return></opResponse>} or a SOAP fault (Client for a bad message,
 * Server for an error of the operation; HTTP 500).
 */
public class SOAPMessage {

	protected static Logger logger = LoggerFactory.getLogger(SOAPMessage.class);

	/**
	 * parse() rejects a root element outside this namespace; the reply's Envelope, Body and Fault
	 * use it with the soap prefix.
	 */
	public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServletRequest m_request;
	private final SOAPService m_service;
	private final String m_namespace;
	/**
	 * Stays null when parsing failed before the operation was found, so readers check m_fault
	 * first, as sendResponse does.
	 */
	private SOAPService.Operation m_operation = null;
	private Object[] m_arguments = null;
	/**
	 * Set only through setFault; once non-null it skips the invocation and turns the reply into a
	 * fault with HTTP 500.
	 */
	private Throwable m_fault = null;
	private String m_faultCode = null;

	public SOAPMessage(HttpServletRequest request, SOAPService service, String ns) {
		m_request = request;
		m_service = service;
		m_namespace = ns;
	}

	/** Reads the request; a message that cannot be bound is answered with a Client fault. */
	public void parse() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Refusing any DOCTYPE keeps entity declarations out of the parse of request bodies.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Document doc = dbf.newDocumentBuilder().parse(m_request.getInputStream());
			Element env = doc.getDocumentElement();
			if (!"Envelope".equals(env.getLocalName()) || !SOAP_ENV_NS.equals(env.getNamespaceURI()))
				throw new IllegalArgumentException("Not a SOAP 1.1 envelope");
			Element body = firstChild(env, "Body");
			// The first element child of Body names the operation; text nodes and any later
			// sibling elements are ignored.
			Element call = body == null ? null : firstChild(body, null);
			if (call == null)
				throw new IllegalArgumentException("The SOAP body holds no operation");
			m_operation = m_service.findOperation(call.getLocalName());
			if (m_operation == null)
				throw new IllegalArgumentException("Unknown operation " + call.getLocalName());
			if (m_service.isDebugMode() && logger.isDebugEnabled())
				logger.debug("SOAP call " + m_operation.getName() + " from " + m_request.getRemoteAddr());

			Parameter[] params = m_operation.getMethod().getParameters();
			List<Element> children = children(call, null);
			m_arguments = new Object[params.length];
			// Counts only visible parameters, so hidden ones do not shift the positional fallback:
			// with (SOAPCallCookie c, String a), a is bound to child element 0.
			int pos = 0;
			for (int i = 0; i < params.length; i++) {
				Parameter p = params[i];
				if (SOAPService.isHidden(p)) {
					// A SOAPCallCookie parameter receives a fresh cookie; any other @SOAPHidden
					// parameter gets null.
					m_arguments[i] = p.getType() == SOAPCallCookie.class ? new SOAPCallCookie(m_service, this, m_request) : null;
					continue;
				}
				Type type = p.getParameterizedType();
				Class<?> itemType = SOAPService.getItemType(type);
				String name = m_service.getElementName(p.getName());
				// Without real names the reflected name is synthetic (arg0, arg1 and so on), so
				// the name of the child element at this position is used instead and order alone
				// binds the value.
				if (!p.isNamePresent() && pos < children.size())
					name = children.get(pos).getLocalName();
				pos++;
				// Unwrapped, the list arrives as repeated elements named after the parameter
				// directly under the call, so all matching children are collected; a wrapped list
				// is one element handled by readValue.
				if (itemType != null && !m_service.isWrapArrays())
					m_arguments[i] = readList(children(call, name), type, itemType);
				else {
					Element el = firstChild(call, name);
					// A missing element gives null, or the zero of a primitive, because invoke
					// cannot pass null there: an absent int becomes 0 and an absent boolean false.
					m_arguments[i] = el == null ? (p.getType().isPrimitive() ? SOAPService.fromText("", p.getType()) : null) : readValue(el, type);
				}
			}
		} catch (Exception ex) {
			// Any failure, from malformed XML to an unparsable number, becomes a Client fault;
			// m_arguments may be left partly filled but is not used afterwards.
			setFault(ex, "Client");
		}
	}

	/** Invokes the parsed operation (unless parse failed) and writes the reply. */
	public void sendResponse(HttpServletResponse response) throws Exception {
		Object result = null;
		if (m_fault == null) {
			try {
				// Only exceptions thrown by the operation itself arrive wrapped in
				// InvocationTargetException and become Server faults; reflection errors propagate
				// out of sendResponse.
				result = m_operation.getMethod().invoke(m_operation.getTarget(), m_arguments);
			} catch (InvocationTargetException ex) {
				setFault(ex.getCause(), "Server");
			}
		}

		// The body is buffered so that status and Content-Length can be set once it is complete.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "UTF-8");
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("soap", "Envelope", SOAP_ENV_NS);
		w.writeNamespace("soap", SOAP_ENV_NS);
		w.writeStartElement("soap", "Body", SOAP_ENV_NS);
		if (m_fault == null) {
			// The empty prefix plus the default namespace declaration put the response element,
			// and the unprefixed return element under it, in the service namespace.
			w.writeStartElement("", m_operation.getName() + "Response", m_namespace);
			w.writeDefaultNamespace(m_namespace);
			// A void operation answers with an empty response element.
			if (m_operation.getMethod().getReturnType() != void.class)
				writeValue(w, "return", result, m_operation.getMethod().getGenericReturnType());
			w.writeEndElement();
		} else {
			writeFault(w);
		}
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndDocument();
		w.close();

		if (m_service.isDebugMode() && logger.isDebugEnabled())
			logger.debug("SOAP response: " + bos.toString(StandardCharsets.UTF_8));
		response.setStatus(m_fault == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("text/xml;charset=UTF-8");
		response.setContentLength(bos.size());
		try (OutputStream os = response.getOutputStream()) {
			bos.writeTo(os);
		}
	}

	private void setFault(Throwable ex, String code) {
		m_fault = ex;
		m_faultCode = code;
		if (logger.isErrorEnabled())
			logger.error("SOAP " + code + " fault" + (m_operation != null ? " in " + m_operation.getName() : ""), ex);
	}

	/** faultstring is the message of the innermost cause; the stack trace goes to detail in debug mode. */
	private void writeFault(XMLStreamWriter w) throws Exception {
		Throwable root = m_fault;
		// Walks to the innermost cause and stops on a self-referencing cause: a ServletException
		// wrapping an IOException reports the IOException's message.
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		w.writeStartElement("soap", "Fault", SOAP_ENV_NS);
		w.writeStartElement("faultcode");
		w.writeCharacters("soap:" + m_faultCode);
		w.writeEndElement();
		w.writeStartElement("faultstring");
		w.writeCharacters(root.getMessage() != null ? root.getMessage() : root.getClass().getName());
		w.writeEndElement();
		// The trace is that of the outermost throwable, so it includes every wrapping layer.
		if (m_service.isDebugMode()) {
			StringWriter sw = new StringWriter();
			m_fault.printStackTrace(new PrintWriter(sw));
			w.writeStartElement("detail");
			w.writeStartElement("stackTrace");
			w.writeCharacters(sw.toString());
			w.writeEndElement();
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	private void writeValue(XMLStreamWriter w, String name, Object value, Type type) throws Exception {
		// A null value is omitted entirely; no xsi:nil is written.
		if (value == null)
			return;
		Class<?> itemType = SOAPService.getItemType(type);
		// An array or raw collection whose declared type yields no item type, e.g. one declared as
		// Object or raw List, is still written as a list with Object items; byte[] stays a base64
		// simple value.
		if (itemType == null && !(value instanceof byte[]) && (value.getClass().isArray() || value instanceof Collection))
			itemType = Object.class;
		if (itemType != null) {
			List<Object> items = new ArrayList<>();
			if (value instanceof Collection)
				items.addAll((Collection<?>) value);
			else
				for (int i = 0; i < Array.getLength(value); i++)
					items.add(Array.get(value, i));
			if (m_service.isWrapArrays()) {
				w.writeStartElement(name);
				for (Object item : items)
					writeValue(w, m_service.getElementName(item == null ? "item" : item.getClass().getSimpleName()), item, itemType);
				w.writeEndElement();
			} else {
				for (Object item : items)
					writeValue(w, name, item, itemType);
			}
			return;
		}
		w.writeStartElement(name);
		if (SOAPService.isSimpleType(value.getClass())) {
			w.writeCharacters(SOAPService.toText(value));
		} else {
			// Child elements follow the property order, which is sorted by element name.
			for (SOAPService.Property p : m_service.getProperties(value.getClass()))
				writeValue(w, p.getElementName(), p.get(value), p.getType());
		}
		w.writeEndElement();
	}

	private Object readValue(Element el, Type type) throws Exception {
		Class<?> c = SOAPService.rawClass(type);
		Class<?> itemType = SOAPService.getItemType(type);
		// In wrapped form every child element of el is an item, whatever its name.
		if (itemType != null)
			return readList(children(el, null), type, itemType);
		if ("true".equals(el.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil")))
			return null;
		if (SOAPService.isSimpleType(c))
			return SOAPService.fromText(el.getTextContent(), c);
		// A complex type needs a no-argument constructor; properties whose elements are absent
		// keep the values that constructor gave them.
		Object bean = c.getDeclaredConstructor().newInstance();
		for (SOAPService.Property p : m_service.getProperties(c)) {
			Class<?> propItem = SOAPService.getItemType(p.getType());
			// An unwrapped list property appears as repeated elements named after the property.
			if (propItem != null && !m_service.isWrapArrays()) {
				List<Element> items = children(el, p.getElementName());
				if (!items.isEmpty())
					p.set(bean, readList(items, p.getType(), propItem));
			} else {
				Element child = firstChild(el, p.getElementName());
				if (child != null)
					p.set(bean, readValue(child, p.getType()));
			}
		}
		return bean;
	}

	/** An array or List of type from the item elements; no elements give null. */
	private Object readList(List<Element> items, Type type, Class<?> itemType) throws Exception {
		// No items give null rather than an empty array or collection.
		if (items.isEmpty())
			return null;
		Class<?> c = SOAPService.rawClass(type);
		if (c.isArray()) {
			// For a primitive item type such as int, Array.set unboxes each value read.
			Object arr = Array.newInstance(itemType, items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(arr, i, readValue(items.get(i), itemType));
			return arr;
		}
		@SuppressWarnings("unchecked")
		Collection<Object> coll = c.isInterface() ? new ArrayList<>() : (Collection<Object>) c.getDeclaredConstructor().newInstance();
		for (Element item : items)
			coll.add(readValue(item, itemType));
		return coll;
	}

	/** Child elements with that local name (case ignored), or all when name is null. */
	private static List<Element> children(Element parent, String name) {
		List<Element> ret = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element nodes count, and names match case-insensitively, so Name and name both
			// match.
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equalsIgnoreCase(n.getLocalName())))
				ret.add((Element) n);
		}
		return ret;
	}

	private static Element firstChild(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}
}
