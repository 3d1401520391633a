package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class holds a Java representation of a OES1 request object parsed
 * out of an incoming OES1 message or to be serialized into one. Its attributes
 * document & operation are the mandatory elements of a OES1 request body.
 */
public class OES1Request {

	private String id;

	private String operation;

	private String documentName;

	private LinkedHashMap keys;

	private LinkedHashMap properties;

	/**
	 * The maps are stored as passed, and the getters return these same instances.
	 */
	public OES1Request(String id, String documentName, String operation,
				LinkedHashMap keys, LinkedHashMap properties) {
		this.id = id;
		this.keys = keys;
		this.documentName = documentName;
		this.operation = operation;
		this.properties = properties;
	}

	/**
	 * Returns the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * returns a java.util.LinkedHashMap containing the primary
	 * keys for the business object corresponding to the OES1Request object.
	 * Keys and values are strings.
	 */
	public LinkedHashMap getKeys() {
		return keys;
	}

	/**
	 * returns the DocumentName of the OES1Request object
	 */
	public String getDocumentName() {
		return documentName;
	}

	/**
	 * returns the operation of the OES1Request object
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * returns a java.util.LinkedHashMap containing the properties (attributes)
	 * of the business object corresponding to the OES1Request  object.
	 * Keys and values are strings
	 */
	public LinkedHashMap getProperties() {
		return properties;
	}

	/**
	 * Outputs the contents of the business object to an XML representation
	 */
	public byte[] createXML() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamResult streamResult = new StreamResult(out);
		try {
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
					.newInstance();

			// SAX2.0 ContentHandler.
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();

			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF8");
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
					"http://dtd.example/dtd/OES1Request.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			hd.setResult(streamResult);
			hd.startDocument();

			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "NMTOKEN", getId());

			hd.startElement("", "", "OES1:Request", atts);
			atts.clear();

			// document
			hd.startElement("", "", "document", atts);
			// documentName and operation must be non-null. They are always written as document,
			// then operation, ahead of keys and properties.
			hd.characters(getDocumentName().toCharArray(), 0, getDocumentName()
					.length());
			hd.endElement("", "", "document");

			// operation
			atts.clear();
			hd.startElement("", "", "operation", atts);
			hd.characters(getOperation().toCharArray(), 0, getOperation()
					.length());
			hd.endElement("", "", "operation");
			atts.clear();

			// A null or empty map writes no keys element at all. parseXml then gives an empty map,
			// not null.
			if (keys != null && keys.size() > 0) {
				hd.startElement("", "", "keys", atts);

				Iterator it = keys.keySet().iterator();
				while (it.hasNext()) {

					String id = (String) it.next();
					// Keys and values must be non-null Strings. Anything else fails here, and
					// createXML throws IllegalStateException.
					String value = (String) keys.get(id);

					atts.clear();
					atts.addAttribute("", "", "id", "CDATA", id);
					hd.startElement("", "", "key", atts);
					hd.characters(value.toCharArray(), 0, value.length());
					hd.endElement("", "", "key");

				}
				hd.endElement("", "", "keys");
			}

			if (properties != null && properties.size() > 0) {
				atts.clear();
				hd.startElement("", "", "properties", atts);
				Iterator it = properties.keySet().iterator();
				while (it.hasNext()) {

					String id = (String) it.next();
					String value = (String) properties.get(id);

					atts.clear();
					atts.addAttribute("", "", "id", "CDATA", id);
					hd.startElement("", "", "property", atts);
					hd.characters(value.toCharArray(), 0, value.length());
					hd.endElement("", "", "property");

				}
				hd.endElement("", "", "properties");
			}

			hd.endElement("", "", "OES1:Request");
			hd.endDocument();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the request XML", e);
		}

		return out.toByteArray();
	}

	/**
	 * Parses the contents of an XML document passed as a byte array and
	 * creates an instance of the Java representation
	 */
	public static OES1Request parseXml(byte[] xml) {
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();
			factory.setCoalescing(true);
			// Validation needs the DTD named in the DOCTYPE, and myResolver supplies it from the
			// classpath.
			factory.setValidating(true);
			javax.xml.parsers.DocumentBuilder b = factory.newDocumentBuilder();

			b.setEntityResolver(myResolver);
			// a document that breaks the DTD is refused
			b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
				// DefaultHandler ignores validity errors. Rethrowing here makes parse fail, so
				// parseXml returns null for such a document.
				public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException { throw e; }
			});
			Document doc = b.parse(new org.xml.sax.InputSource(
					new ByteArrayInputStream(xml)));
			// The root element must occur exactly once, otherwise the parse returns null.
			String id = getTextAtribute(doc.getElementsByTagName("OES1:Request"),
					"id");
			// Each value is the first child of the first matching element. Further elements with
			// the same name are not read.
			String operation = getTextNode(doc
					.getElementsByTagName("operation"));
			String document = getTextNode(doc
					.getElementsByTagName("document"));

			// Both maps keep document order. A repeated id keeps its first position but takes the
			// last value, so key a=1 followed by key a=2 gives {a=2}.
			LinkedHashMap keys = parseProperties(doc, "key");
			LinkedHashMap properties = parseProperties(doc, "property");

			return new OES1Request(id, document, operation, keys, properties);

		} catch (Exception e) {
			// Every failure is printed and ends in a null result, so callers must check for null.
			e.printStackTrace();
		}
		return null;
	}

	private static String getTextNode(NodeList list)
			throws ParserConfigurationException {
		Node textItem = list.item(0).getChildNodes().item(0);
		if (textItem.getNodeType() != Node.TEXT_NODE)
			throw new ParserConfigurationException(
					"Assertation: not a text node ");

		return textItem.getNodeValue();
	}

	private static String getTextAtribute(NodeList list, String attr)
			throws ParserConfigurationException {
		if (list.getLength() != 1)
			throw new ParserConfigurationException(
					"Assertation: not a sigle node ");
		Node n = list.item(0);
		return ((Element) n).getAttribute(attr);
	}

	private static LinkedHashMap parseProperties(Document root,
			String propertyTag) throws ParserConfigurationException {
		// getElementsByTagName searches the whole document, so matching elements count wherever
		// they sit, not only under keys or properties.
		NodeList pr = root.getElementsByTagName(propertyTag);
		LinkedHashMap result = new LinkedHashMap();
		for (int i = 0; i < pr.getLength(); i++) {
			Node n = pr.item(i);
			String id = ((Element) n).getAttribute("id");
			Node t = n.getChildNodes().item(0);
			String value = "";
			// An element with no content maps to "". A first child that is not text, such as a
			// nested element, is rejected.
			if (t != null) {
				if (t.getNodeType() != Node.TEXT_NODE)
					throw new ParserConfigurationException(
							"Assertation: not a text node ");

				value = t.getNodeValue();
			}
			result.put(id, value);
		}
		return result;
	}

	// Resolves DTDs from the classpath by file name; any other external
	// entity resolves to empty content.
	private static EntityResolver myResolver = new EntityResolver() {

		public InputSource resolveEntity(String publicId, String systemId) {
			try {
				// Only the file name of a .dtd system id is kept. For example, a system id ending
				// in /dtd/OES1Request.dtd is looked up as OES1Request.dtd next to this class.
				if (systemId.endsWith(".dtd")) {
					URI uri = new URI(systemId);
					File f = new File(uri.getSchemeSpecificPart());
					String n = f.getName();
					URL r = OES1Request.class.getResource(n);
					return new InputSource(r.openStream());
				}
				return new InputSource(new StringReader(""));
			} catch (Exception e) {
				// A missing or unreadable DTD resource ends up here and resolves to empty content.
				e.printStackTrace();
			}
			return new InputSource(new StringReader(""));
		}

	};

	public static class MessageData {
		private String code;

		private String data;

		private String message;

		public MessageData(String code, String data, String message) {
			this.code = code;
			this.data = data;
			this.message = message;
		}

		public MessageData(String code) {
			this(code, null, null);
		}

		/**
		 * @return Returns the code.
		 */
		public String getCode() {
			return code;
		}

		/**
		 * @return Returns the data.
		 */
		public String getData() {
			return data;
		}

		/**
		 * @return Returns the message.
		 */
		public String getMessage() {
			return message;
		}
	}
}
