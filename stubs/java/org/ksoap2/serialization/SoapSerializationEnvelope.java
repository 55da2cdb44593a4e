// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the request SoapObject as a SOAP envelope and reads the answer into bodyIn.
 *
 * The request is the operation element in its namespace; each property is a child element, in
 * the namespace of the object that holds it when dotNet is set and in no namespace otherwise.
 * A SoapObject value nests the same way, a null value is written xsi:nil, and anything else is
 * written as its toString() text.
 *
 * In the answer, the element inside soap:Body becomes a SoapObject named after it. Below it, an
 * element with child elements is a SoapObject, an element with text is a SoapPrimitive, and an
 * element with neither is an empty SoapObject named anyType.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENV_12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** Properties take the namespace of the object holding them, as ASMX services expect. */
	public boolean dotNet;
	/** When false, text values carry an xsi:type attribute such as xsd:string. */
	public boolean implicitTypes;

	private SoapObject request;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	/** This stand-in writes no id or root attributes, so there is nothing to switch off. */
	public void setAddAdornments(boolean addAdornments) {
	}

	/** The request as UTF-8 bytes. */
	public byte[] writeRequest() {
		String env = version == VER12 ? ENV_12 : ENV_11;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// ksoap2 writes the prefixes v, i, d and c and an empty Header element; this stub writes
		// soap, xsi and xsd and no Header.
		xml.append("<soap:Envelope xmlns:soap=\"").append(env).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		writeElement(xml, request.name, namespaceOf(request.namespace), "", request);
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void writeElement(StringBuilder xml, String name, String namespace, String inherited, Object value) {
		xml.append('<').append(name);
		if (!namespace.equals(inherited)) {
			xml.append(" xmlns=\"").append(escape(namespace)).append('"');
		}
		if (value == null) {
			xml.append(" xsi:nil=\"true\"/>");
			return;
		}
		String type = implicitTypes ? null : xsdType(value);
		if (type != null) {
			xml.append(" xsi:type=\"xsd:").append(type).append('"');
		}
		xml.append('>');
		if (value instanceof SoapObject) {
			SoapObject object = (SoapObject) value;
			String childNamespace = dotNet ? namespaceOf(object.namespace) : "";
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = object.getPropertyInfo(i);
				writeElement(xml, info.name, childNamespace, namespace, info.value);
			}
		} else {
			xml.append(escape(value.toString()));
		}
		xml.append("</").append(name).append('>');
	}

	private static String xsdType(Object value) {
		if (value instanceof String) {
			return "string";
		} else if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Float) {
			return "float";
		} else if (value instanceof Double) {
			return "double";
		}
		return null;
	}

	private static String namespaceOf(String namespace) {
		return namespace == null ? "" : namespace;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads an answer into bodyIn: the element inside soap:Body, a SoapFault, or null for an
	 * empty soap:Body. An envelope without a soap:Body throws "No Response body exist".
	 */
	public void parseResponse(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// Not every platform's parser knows this feature.
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Reports parse errors only by throwing, not also on stderr.
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			// ksoap2 lets parse errors out as XmlPullParserException; here they arrive as
			// IOException.
			throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
		}
		Element body = firstChild(document.getDocumentElement(), "Body");
		if (body == null) {
			throw new IOException("No Response body exist");
		}
		Element content = firstChild(body, null);
		if (content == null) {
			bodyIn = null;
		} else if (isEnvelopeNamespace(content.getNamespaceURI()) && "Fault".equals(localName(content))) {
			bodyIn = readFault(content);
		} else {
			bodyIn = readObject(new SoapObject(content.getNamespaceURI(), localName(content)), content);
		}
	}

	private static SoapFault readFault(Element fault) {
		// SOAP 1.1: <faultstring>text</faultstring>; SOAP 1.2: <Reason><Text>text</Text></Reason>.
		Element text = firstChild(fault, "faultstring");
		if (text == null) {
			Element reason = firstChild(fault, "Reason");
			text = reason == null ? null : firstChild(reason, "Text");
		}
		// Both SOAP versions give a plain SoapFault here, where ksoap2 builds a SoapFault12 for
		// SOAP 1.2.
		return new SoapFault(text == null ? "" : text.getTextContent());
	}

	private static SoapObject readObject(SoapObject object, Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) node;
				object.addProperty(localName(child), readValue(child));
			}
		}
		return object;
	}

	private static Object readValue(Element element) {
		if (firstChild(element, null) != null) {
			return readObject(new SoapObject(XSD, "anyType"), element);
		}
		String text = element.getTextContent();
		if (text.length() > 0) {
			return new SoapPrimitive(text);
		}
		return new SoapObject(XSD, "anyType");
	}

	/** The first child element with that local name, or the first child element if name is null. */
	private static Element firstChild(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName((Element) node)))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String localName(Element element) {
		return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
	}

	private static boolean isEnvelopeNamespace(String namespace) {
		return ENV_11.equals(namespace) || ENV_12.equals(namespace);
	}
}
