package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;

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

import java.util.Base64;

/**
 * This class represents audit data.
 * 
 * Audit document format:
 * 
 * <pre>
 *
 *  Audit (format attribute)
 *        Document
 *        Signature
 *
 * </pre>
 *
 * Audit is in xml text format.
 *
 * 1. Document 
 *           Base64 encoded document to audit
 *
 * 2. Signature 
 *           Base64 encoded signature
 *
 */
public class OES1Audit {

        /**
         * Audit data: a format attribute plus Document and Signature children, each carried as
         * Base64 text.
         */
        private String format;
        private byte[] document;
        private byte[] signature;

        /**
         * Constructor
         * @param alg document format (text signature)
         * @param d document to audit
         * @param s is 'generally' the signature certificate chain
         */
        public OES1Audit( String alg, byte[] d, byte[] s ) {
            format = alg;
            document = d;
            signature = s;
        }

        /**
         * Return the document format
         * @return parsed document format (text signature)
         */
        public String getFormat() {
            return format;
        }

        /**
         * Return the data as a byte array.
         * @return raw document to audit
         */
        public byte[] getDocument() {
            return document;
        }

        /**
         * Return the signature as a byte array.
         * @return raw signature
         */
        public byte[] getSignature() {
            return signature;
        }

        /**
         * Create XML representation of audit document
         * @return UTF-8 representation of XML audit document
         */
        public byte[] createXML() {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamResult streamResult = new StreamResult(out);

                try {
                    // SAX2.0 ContentHandler
                    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                    // identity TransformerHandler used as serializer
                    TransformerHandler hd = tf.newTransformerHandler();
                    Transformer serializer = hd.getTransformer();
                    // The encoding name is passed to the serializer exactly as written.
                    serializer.setOutputProperty(OutputKeys.ENCODING,"UTF8");
                    // parseXml resolves this system id by file name only, so OES1Audit.dtd must be
                    // available as a class resource beside OES1Audit.
                    serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://schemas.example/dtd/OES1Audit.dtd");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    hd.setResult(streamResult);
                    hd.startDocument();
                    AttributesImpl atts = new AttributesImpl();
                    atts.addAttribute("","","format","CDATA", getFormat() );
                    hd.startElement("","", "OES1:Audit", atts);
                    atts.clear();
                    
                    hd.startElement("","","Document",atts);
                    {
                        // The basic encoder emits one line with no breaks. A null document makes
                        // encoding throw, which is wrapped in the IllegalStateException below.
                        String documentS = Base64.getEncoder().encodeToString( getDocument() );
                        hd.characters( documentS.toCharArray(), 0, documentS.length() );
                    }
                    hd.endElement("","","Document");

                    atts.clear();
                    hd.startElement("","","Signature",atts);
                    {
                        String signatureS = Base64.getEncoder().encodeToString( getSignature() );
                        hd.characters( signatureS.toCharArray(), 0, signatureS.length() );
                    }
                    hd.endElement("","","Signature");

                    hd.endElement("","", "OES1:Audit");
                    hd.endDocument();

                } catch (Exception e) {
                        throw new IllegalStateException( "Cannot create the audit XML", e );
                }
                
                return out.toByteArray();
        }

        /**
         * Parse an XML audit document
         * @param xml is the XML document in UTF-8 format
         * @return an OES1Audit if the XML is well formed and validated by the audit DTD, otherwise null
         */
        public static OES1Audit parseXml( byte[] xml ) {
            try {
                javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                // Coalescing merges CDATA into adjacent text, so each Document or Signature body
                // is one text node and getTextNode can read just the first child.
                factory.setCoalescing( true );
                factory.setValidating( true );
                DocumentBuilder b = factory.newDocumentBuilder();
                b.setEntityResolver( myResolver );
                // a document that breaks the DTD is refused
                b.setErrorHandler( new org.xml.sax.helpers.DefaultHandler() {
                        // Validity errors abort the parse. Fatal errors already throw in
                        // DefaultHandler, and warnings stay ignored.
                        public void error( org.xml.sax.SAXParseException e ) throws org.xml.sax.SAXException { throw e; }
                } );
                org.w3c.dom.Document doc = b.parse( new org.xml.sax.InputSource( new ByteArrayInputStream( xml ) ) );
                String format = getTextAtribute( doc, "OES1:Audit", "format" );
                String document = getTextNode( doc, "Document" );
                // The MIME decoder ignores line breaks and other characters outside the Base64
                // alphabet, so indented or wrapped text still decodes.
                Base64.Decoder decoder = Base64.getMimeDecoder();
                byte[] documentB = decoder.decode( document );
                String signature = getTextNode( doc, "Signature" );
                byte[] signatureB = decoder.decode( signature );

                return new OES1Audit( format, documentB, signatureB );
        
            }catch( Exception e ) {
                    // Every failure, including a missing element, ends as a null return.
                    e.printStackTrace();
            }
            return null;
        }

        private static String getTextNode( org.w3c.dom.Document doc, String node ) throws javax.xml.parsers.ParserConfigurationException {

                NodeList list = doc.getElementsByTagName( node );
                // Reads only the first matching element and its first child. An absent element
                // throws here, and an empty one gives "", which decodes to an empty array.
                Node textItem = list.item( 0 ).getChildNodes().item( 0 );
                if ( textItem != null ) {
                    if ( textItem.getNodeType() != Node.TEXT_NODE )
                        throw new javax.xml.parsers.ParserConfigurationException( "Assertation: not a text node " + node );
                    return textItem.getNodeValue();
                }
                return "";
        }

        private static String getTextAtribute( org.w3c.dom.Document doc, String node, String attr ) throws javax.xml.parsers.ParserConfigurationException {

                NodeList list = doc.getElementsByTagName( node );
                // Exactly one OES1:Audit element is required.
                if ( list.getLength() != 1 )
                    throw new javax.xml.parsers.ParserConfigurationException( "Assertation: not a sigle node " + node );

                Node n = list.item( 0 );
                // DOM returns "" for a missing attribute, never null.
                return ((org.w3c.dom.Element)n).getAttribute( attr);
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
                        URL r = OES1Audit.class.getResource( n );
                        return new InputSource( r.openStream() );
                    } catch ( Exception e ) {
                        // A missing resource or bad URI falls back to empty content instead of
                        // failing resolution.
                        e.printStackTrace();
                        return new InputSource( new StringReader( "" ) );
                    }
                }
        };
}
