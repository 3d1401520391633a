package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class represent a callback data structure: a data id and
 * key - value properties, serialized as an OES1:Callback XML document.
 */
public class OES1CallbackRequest {

	private String id;
	/**
	 * Insertion order is kept: createXML writes properties in this order, and parseXml fills them
	 * in document order.
	 */
	private LinkedHashMap<String,String> properties;

	/**
	 * Constructor
	 * @param id is data id, as specified in request
	 * @param properties are key - value data record
	 */
	public OES1CallbackRequest( String id, LinkedHashMap<String,String> properties ) {
		this.id = id;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public LinkedHashMap<String,String> getProperties() {
		return properties;
	}

	/**
	 * Create an XML representation of callback data payload
	 * @return UTF-8 representation of OES1Callback Message
	 */
	public byte[] createXML(){

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(out);

		try {
			// SAX2.0 ContentHandler
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			// identity TransformerHandler used as serializer
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty( OutputKeys.ENCODING,"UTF8" );
			serializer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, "http://schemas.example/dtd/OES1Callback.dtd" );
			serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
			hd.setResult( streamResult );
			hd.startDocument();
			AttributesImpl atts = new AttributesImpl();
			// Typed NMTOKEN, so the id written must fit the DTD's token form to be read back.
			atts.addAttribute("","","id","NMTOKEN", getId() );
			hd.startElement("","", "OES1:Callback", atts);
			// A null or empty map writes no properties element; parsing such a document gives an
			// empty map, not null.
			if ( properties != null && properties.size() > 0 ) {
				atts.clear();
				hd.startElement("","", "properties", atts);
				Iterator<String> it1 = properties.keySet().iterator();
				while ( it1.hasNext() ) {
					String id = it1.next();
					String value = properties.get( id );
					atts.clear();
					atts.addAttribute("","","id","CDATA", id );
					hd.startElement("","", "property", atts);
					// A null value throws here and is wrapped in the IllegalStateException below.
					hd.characters( value.toCharArray(), 0, value.length() );
					hd.endElement("","", "property" );
				}
				hd.endElement("","", "properties" );
			}
			hd.endElement("","", "OES1:Callback" );
			hd.endDocument();
		
		}catch( Exception e ) {
			throw new IllegalStateException( "Cannot create the callback XML", e );
		}
			
		return out.toByteArray();
	}
	
	/**
	 * Parse an XML callback request document
	 * @param xml is the XML document in UTF-8 format
	 * @return an OES1CallbackRequest if the XML is well formed and validated by the request DTD, otherwise null
	 */
	public static OES1CallbackRequest parseXml( byte[] xml ) {
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			factory.setCoalescing( true );
			factory.setValidating( true );
			DocumentBuilder b = factory.newDocumentBuilder();
			b.setEntityResolver( myResolver );
			// a document that breaks the DTD is refused
			b.setErrorHandler( new org.xml.sax.helpers.DefaultHandler() {
				public void error( org.xml.sax.SAXParseException e ) throws org.xml.sax.SAXException { throw e; }
			} );
			org.w3c.dom.Document doc = b.parse( new org.xml.sax.InputSource( new ByteArrayInputStream( xml ) ) );
			// Exactly one OES1:Callback element is required, and a missing id attribute reads as
			// "".
			String id = getTextAtribute( doc.getElementsByTagName( "OES1:Callback" ), "id" );
			LinkedHashMap<String,String> properties = parseProperties( doc, "property" );
			return new OES1CallbackRequest( id, properties );
		
		}catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getTextAtribute( NodeList list, String attr ) throws javax.xml.parsers.ParserConfigurationException {
		
		if ( list.getLength() != 1 )
			throw new javax.xml.parsers.ParserConfigurationException( "Assertation: not a sigle node " );

		Node n = list.item( 0 );
		return ((org.w3c.dom.Element)n).getAttribute( attr);
	}

	private static LinkedHashMap<String,String> parseProperties( org.w3c.dom.Document doc, String propertyTag  ) throws javax.xml.parsers.ParserConfigurationException {

		// Collects property elements anywhere in the document. With a repeated id, the later value
		// wins but keeps the position of the first.
		NodeList pr = doc.getElementsByTagName( propertyTag );
		LinkedHashMap<String,String> result = new LinkedHashMap<String,String>();
		for ( int i = 0; i < pr.getLength(); i++ ) {
			Node n = pr.item( i );
			String id = ((org.w3c.dom.Element)n).getAttribute( "id" );
			// Only the first child is read; an empty property gives "".
			Node t = n.getChildNodes().item( 0 );
			String value = "";
			if ( t != null ) {
				if ( t.getNodeType() != Node.TEXT_NODE )
					throw new javax.xml.parsers.ParserConfigurationException( "Assertation: not a text node " );
				value = t.getNodeValue();
			}
			result.put( id, value );
		}
		return result;
	}


	// Resolves DTDs from class resources by file name; other external entities resolve to empty content
	private static EntityResolver myResolver = new EntityResolver() {
		public org.xml.sax.InputSource resolveEntity (String publicId, String systemId) {
			try {
				if ( !systemId.endsWith( ".dtd" ) )
					return new InputSource( new StringReader( "" ) );
				URI uri = new URI( systemId );
				File f = new File( uri.getSchemeSpecificPart() );
				String n = f.getName();
				// Looked up by file name relative to OES1Request's package, e.g. OES1Callback.dtd.
				URL r = OES1Request.class.getResource( n );
				return new InputSource( r.openStream() );
			}catch ( Exception e ) {
				e.printStackTrace();
				// A missing resource or bad URI falls back to empty content instead of failing
				// resolution.
				return new InputSource( new StringReader( "" ) );
			}
		}
	};
	
	public static class MessageData {

		private String code;
		private String data;
		private String message;
		
		public MessageData( String code, String data, String message ) {
			this.code = code;
			this.data = data;
			this.message = message;
		}
		
		/**
		 * Data and message are left null.
		 */
		public MessageData( String code ) {
			this( code, null, null );
		}
		
		public String getCode(){
			return code;
		}

		public String getData(){
			return data;
		}
		
		public String getMessage(){
			return message;
		}
	}

}
