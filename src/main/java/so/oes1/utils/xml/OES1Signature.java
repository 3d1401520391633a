package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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

import java.util.Base64;

/**
 * Container for all signature data.
 */
public class OES1Signature {
	private String alg;

	private byte[] digest;

	private X509Certificate certificate;

	private Certificate[] certPath;

	private Date date;

	/**
	 * Create new signature object with the current time as timestamp.
	 * The caller responsible for digest creation.
	 * @param alg signing algorithm name
	 * @param digest message digest
	 * @param certificate the public key for verification
	 * @param certPath the trust chain for verification
	 */
	public OES1Signature(String alg, byte[] digest, X509Certificate certificate, Certificate[] certPath) {
		// The timestamp is fixed when the object is built, not when createXML runs.
		this(alg, digest, certificate, certPath, new Date());
	}

	/**
	 * Create new signature object with the given timestamp
	 * the caller responsible for digest creation
	 */
	private OES1Signature(String alg, byte[] digest, X509Certificate certificate, Certificate[] certPath, Date date) {
		this.alg = alg;
		this.digest = digest;
		this.certificate = certificate;
		this.certPath = certPath;
		this.date = date;
	}

	/**
	 * Getter for algorithm
	 */
	public String getAlg() {
		return alg;
	}

	/**
	 * Getter for digest
	 */
	public byte[] getDigest() {
		return digest;
	}

	/**
	 * Getter for signature certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Getter for trust chain
	 */
	public Certificate[] getCertPath() {
		return certPath;
	}

	/**
	 * Getter for timestamp
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Create XML in-memory
	 */
	public byte[] createXML() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(out);

		try {
			//export as SAX stream
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
					.newInstance();
			// SAX2.0 ContentHandler.
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF8");
			// The parser needs this system id to validate. The resolver keeps only its file name,
			// OES1Signature.dtd, and loads it from this class's package resources.
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://dtd.example/dtd/OES1Signature.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			hd.setResult(streamResult);

			//Generate document
			hd.startDocument();
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "alg", "CDATA", getAlg());

			//Root
			hd.startElement("", "", "OES1:Signature", atts);

			//timestamp
			atts.clear();
			hd.startElement("", "", "timestamp", atts);
			// Seconds precision in the JVM default time zone: milliseconds are dropped, so a
			// parsed signature can read up to 999 ms earlier than the object that wrote it. The
			// pattern must stay identical to the one in parseXml.
			DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
			String date = df.format(getDate());
			hd.characters(date.toCharArray(), 0, date.length());
			hd.endElement("", "", "timestamp");

			//digest
			atts.clear();
			hd.startElement("", "", "digest", atts);
			String digestS = Base64.getEncoder().encodeToString(getDigest());
			hd.characters(digestS.toCharArray(), 0, digestS.length());
			hd.endElement("", "", "digest");

			//signcertificate
			atts.clear();
			hd.startElement("", "", "signcertificate", atts);
			byte certDEREncoded[] = certificate.getEncoded();
			String certB64 = Base64.getEncoder().encodeToString(certDEREncoded);
			hd.characters(certB64.toCharArray(), 0, certB64.length());
			hd.endElement("", "", "signcertificate");

			//certificates
			atts.clear();
			hd.startElement("", "", "certificates", atts);
			// An empty chain writes an empty <certificates> element. Every entry must be non-null.
			for( int i = 0; i < certPath.length; i++ ) {
				hd.startElement("", "", "certificate", atts);
				certDEREncoded = certPath[i].getEncoded();
				certB64 = Base64.getEncoder().encodeToString(certDEREncoded);
				hd.characters(certB64.toCharArray(), 0, certB64.length());
				hd.endElement("", "", "certificate");
			}
			hd.endElement("", "", "certificates");
			
			hd.endElement("", "", "OES1:Signature");

			hd.endDocument();
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot create the signature XML", ex);
		}
		return out.toByteArray();
	}

	/**
	 * Parse signature xml, validating it against the DTD resolved by {@link #myResolver}
	 */
	public static OES1Signature parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Merges CDATA and adjacent text into one node, so the helpers can take the first
			// child as the whole value.
			factory.setCoalescing(true);
			factory.setValidating(true);
			// no external entities from the parsed document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder b = factory.newDocumentBuilder();
			b.setEntityResolver(myResolver);
			// a document that breaks the DTD is refused
			b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
				// The default handler ignores validation errors. Rethrowing makes a DTD violation
				// abort the parse.
				public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException { throw e; }
			});
			Document doc = b.parse(new InputSource(new ByteArrayInputStream(xml)));

			//get algorithm
			String alg = getTextAtribute(doc, "OES1:Signature", "alg");
			//get timestamp
			String timestamp = getTextNode(doc, "timestamp");
			// Must match the pattern in createXML. The text is read in this JVM's default time
			// zone, so writer and reader need the same zone to get the same instant.
			DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
			Date time = df.parse(timestamp);
			//get digest
			String digest = getTextNode(doc, "digest");
			// The MIME decoder skips line breaks and other non-alphabet characters, such as those
			// that indentation may add around the text.
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] digestB = decoder.decode(digest);
			//load signing certificate
			String certificate = getTextNode(doc, "signcertificate");
			CertificateFactory f = CertificateFactory.getInstance("X.509");
			byte[] cert = decoder.decode(certificate);
			X509Certificate signCert = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(cert));
			//load certificates
			X509Certificate[] chainB = getX509Certificates(doc.getElementsByTagName("certificate"));
			
			return new OES1Signature(alg, digestB, signCert, chainB, time);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Private helper for certificates array extraction
	 */
	private static X509Certificate[] getX509Certificates(NodeList items) throws Exception {
		X509Certificate[] result = new X509Certificate[items.getLength()];
		CertificateFactory f = CertificateFactory.getInstance("X.509");
		Base64.Decoder decoder = Base64.getMimeDecoder();
		for( int i = 0; i < result.length; i++ ) {
			Node textItem = items.item(i).getChildNodes().item(0);
			if (textItem.getNodeType() == Node.TEXT_NODE) {
				byte[] decoded = decoder.decode(textItem.getNodeValue());
				result[i] = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(decoded));
			} else {
				throw new Exception("Assertation: <certificate> not a text node "+textItem.getNodeType());
			}
		}
		return result;
	}

	/**
	 * Private helper for XMLDocument text node extraction
	 */
	private static String getTextNode(Document doc, String node) throws Exception {
		NodeList items = doc.getElementsByTagName(node);
		// Takes the first element of that name in document order. An element with no children
		// gives a null child and a NullPointerException.
		Node textItem = items.item(0).getChildNodes().item(0);
		if (textItem.getNodeType() == Node.TEXT_NODE) {
			return textItem.getNodeValue();
		} else {
			throw new Exception("Assertation: not a text node "+node+" "+textItem.getNodeType());
		}
	}

	/**
	 * Private helper for XMLDocument attribute extraction
	 */
	private static String getTextAtribute(Document doc, String node, String attr) throws Exception {
		NodeList items = doc.getElementsByTagName(node);
		// Zero or several root elements are rejected. A missing attribute gives an empty string,
		// not null.
		if (items.getLength() == 1) {
			Element n = (Element) items.item(0);
			return n.getAttribute(attr);
		}
		throw new Exception("Assertation: not a sigle node "+node);
	}

	/**
	 * DTD resolver that loads the DTD by its file name from the class resources;
	 * any other external entity, or a DTD it does not hold, resolves to empty content.
	 */
	private static EntityResolver myResolver = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			try {
				// Entities other than a .dtd resolve to empty content, so nothing else is fetched.
				if(!systemId.endsWith(".dtd"))
					return new InputSource(new StringReader(""));
				URI uri = new URI(systemId);
				File f = new File(uri.getSchemeSpecificPart());
				String n = f.getName();
				URL r = OES1Signature.class.getResource(n);
				return new InputSource(r.openStream());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return new InputSource(new StringReader(""));
		}
	};
}
