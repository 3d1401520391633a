/*
 * Converts a callback response (an id, an ok flag and an optional error) to and from XML bytes
 * that name a DTD. createXML feeds SAX events into an identity TransformerHandler that writes into
 * an in-memory buffer: a root element with ok and id attributes and, when an error is set, one
 * nested error element. parseXml does the reverse with a validating DOM parser whose DTD lookups
 * go through the static resolver, then reads the root and error elements through the private
 * helpers. MessageData is the value type for the error payload.
 */
package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;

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
 * This class holds a Java representation of a Callback-Response object parsed
 * out of an incoming OES1 message or to be serialized into one.
 */

public class OES1CallbackResponse {

	private String id;

	/**
	 * Serialized as the literal "true" or "false"; see parseXml for how it is read back.
	 */
	private boolean ok;

	/**
	 * Null means no error element is written, and parseXml leaves it null when the document has
	 * none.
	 */
	private MessageData error;

	public OES1CallbackResponse(String id, boolean ok, MessageData error) {
		this.id = id;
		this.ok = ok;
		this.error = error;
	}

	/**
	 * returns a non-null value if the OES1CallbackResponse response object has
	 * an error payload.
	 */
	public MessageData getError() {
		return error;
	}

	/**
	 * Returns the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * returns the boolean value of the ok attribute of the
	 * OES1CallbackResponse object
	 */
	public boolean isOk() {
		return ok;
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
			serializer
					.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
							"http://dtd.example/dtd/OES1CallbackResponse.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			hd.setResult(streamResult);
			hd.startDocument();

			AttributesImpl atts = new AttributesImpl();
			// Both attributes are added before startElement because the handler reads them at that
			// call.
			atts.addAttribute("", "", "ok", "NMTOKEN", isOk() ? "true"
					: "false");
			atts.addAttribute("", "", "id", "NMTOKEN", getId());

			hd.startElement("", "", "OES1:Callback-Response", atts);
			// The same AttributesImpl is reused for child elements, so it is emptied once the root
			// has consumed it.
			atts.clear();

				if (error != null) {

					atts.clear();
					// Null data or message simply leaves that attribute out, but the code becomes
					// the element text and must be non-null, or getCode().toCharArray() throws.
					if (error.getData() != null)
						atts.addAttribute("", "", "data", "CDATA", error
								.getData());
					if (error.getMessage() != null)
						atts.addAttribute("", "", "message", "CDATA", error
								.getMessage());

					hd.startElement("", "", "error", atts);
					hd.characters(error.getCode().toCharArray(), 0, error
							.getCode().length());
					hd.endElement("", "", "error");
				}
			hd.endElement("", "", "OES1:Callback-Response");
			hd.endDocument();
		} catch (Exception e) {
			// Any failure, including a null error code, reaches callers as this unchecked
			// exception rather than as partial bytes.
			throw new IllegalStateException("Cannot create the callback response XML", e);
		}

		return out.toByteArray();
	}

	/**
	 * Parses the contents of an XML document passed as a byte array and
	 * creates an instance of the Java representation
	 */
	public static OES1CallbackResponse parseXml(byte[] xml) {
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();
			factory.setCoalescing(true);
			factory.setValidating(true);
			javax.xml.parsers.DocumentBuilder b = factory.newDocumentBuilder();

			b.setEntityResolver(myResolver);
			// a document that breaks the DTD is refused
			b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
				public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException { throw e; }
			});
			Document doc = b.parse(new org.xml.sax.InputSource(
					new ByteArrayInputStream(xml)));
			String id = getTextAtribute(doc.getElementsByTagName("OES1:Callback-Response"),
					"id");
			String okS = getTextAtribute(doc.getElementsByTagName("OES1:Callback-Response"),
			"ok");
			// Only the exact string "false" yields false; "FALSE", "no" or an absent attribute
			// (empty string from DOM unless the DTD supplies a default) all yield true.
			boolean ok = false == "false".equals(okS);

			MessageData error = getMessageDataByTag(doc, "error");
			return new OES1CallbackResponse(id,ok,error);
		} catch (Exception e) {
			// Any parse, validation or lookup failure ends here, so callers get null and must
			// check for it.
			e.printStackTrace();
		}
		return null;
	}

	private static String getTextNode(NodeList list)
			throws ParserConfigurationException {
		// Coalescing merges CDATA into the text, so the first child is expected to carry the whole
		// code; an empty element has no child and the null leads to an exception.
		Node textItem = list.item(0).getChildNodes().item(0);
		if (textItem.getNodeType() != Node.TEXT_NODE)
			throw new ParserConfigurationException(
					"Assertation: not a text node ");

		return textItem.getNodeValue();
	}

	private static String getTextAtribute(NodeList list, String attr)
			throws ParserConfigurationException {
		// Requires exactly one matching element, so a missing root or duplicate error elements
		// abort the parse.
		if (list.getLength() != 1)
			throw new ParserConfigurationException(
					"Assertation: not a sigle node ");
		Node n = list.item(0);
		return ((Element) n).getAttribute(attr);
	}

	private static MessageData getMessageDataByTag(Document doc,
			String tag) throws ParserConfigurationException {
		NodeList list = doc.getElementsByTagName(tag);
		// Zero error elements is the normal no-error case and gives null rather than failing.
		if (list.getLength() == 0)
			return null;

		// For absent attributes DOM returns an empty string, so a parsed MessageData can hold ""
		// where the writer held null.
		String data = getTextAtribute(list, "data");
		String message = getTextAtribute(list, "message");
		String code = getTextNode(list);
		
		return new MessageData( code, data, message);
	}

	// Resolves DTDs from the classpath by file name; any other external
	// entity resolves to empty content.
	private static EntityResolver myResolver = new EntityResolver() {

		public InputSource resolveEntity(String publicId, String systemId) {
			try {
				// Only DTD requests are looked up; every other external entity becomes empty
				// input, so nothing else is fetched.
				if (systemId.endsWith(".dtd"))
				{
					URI uri = new URI(systemId);
					// For a system id ending in "/x/y/Name.dtd" the file name "Name.dtd" is kept
					// and looked up relative to the package of OES1Audit via Class.getResource.
					File f = new File(uri.getSchemeSpecificPart());
					String n = f.getName();
					URL r = OES1Audit.class.getResource(n);
					// If the resource is absent, getResource returns null and the failure falls to
					// the catch, which hands the parser empty input instead of the DTD.
					return new InputSource(r.openStream());
				}
				return new InputSource(new StringReader(""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new InputSource(new StringReader(""));
		}

	};

	/**
	 * Holds an error's code, shown as element text, plus optional data and message attributes; it
	 * has no setters.
	 */
	public static class MessageData
	{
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
