package so.oes1.utils.treewalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Simple class for proper XML parsing. 
 */
public class OES1XMLParser implements /*SAX*/ContentHandler {
	
  /**XML parser*/
  private XMLReader parser = null;
  /**Element stack*/
  private Stack<String> elements = new Stack<String>();
  /**Result of parsing*/
  private Object result = null;
  /**Instance of Tree walker.*/
  private TreeWalker treeWalker = null;	
  /**Content of tag.*/
  private StringBuffer buffer;
  /**Indicator of previous tag.*/
  private boolean isPreviousTagStart;
  /**Unsigned mask.*/
  private int unsignMask = 0;
  /**Unsign all flag.*/
  private static final int UNSIGN_ALL = 1;
  /**Unsign childs flag.*/
  private static final int UNSIGN_CHILDS = 2;
  /**Unsign content flag.*/
  private static final int UNSIGN_CONTENT = 4;
  /**Unsign atribute flag.*/
  private static final int UNSIGN_ATTR = 8;
  /**Element which start unsing all content.*/
  private String unsignAllElement;
  /**Element which start unsing childs.*/
  private String unsignChildElement;
  /**Element which start unsing content.*/
  private String unsignContentElement;
  /**Element which start unsing attribute.*/
  private String[] unsignAttributes;
  /**Unsign all tag.*/
  private static final String UNSIGN_ALL_TAG = "oes1-unsign";
  /**Unsign childs tag.*/
  private static final String UNSIGN_CHILDS_TAG = "oes1-unsign-childs";
  /**Unsign content tag.*/
  private static final String UNSIGN_CONTENT_TAG = "oes1-unsign-content";
  /**Unsign atribute tag.*/
  private static final String UNSIGN_ATTR_TAG = "oes1-unsign-attr";
  /**SAX validation feature.*/
  public static final String SCHEMA_VALIDATION = "http://xml.org/sax/features/validation";
  /**Apache schema validation feature.*/
  public static final String SCHEMA_VALIDATION_APACHE = "http://apache.org/xml/features/validation/schema";
  /**Apache schema full checking feature.*/
  public static final String SCHEMA_VALIDATION_FULLCHECKING = "http://apache.org/xml/features/validation/schema-full-checking";
  /**W3C XML schema namespace.*/
  public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
  /**JAXP schema language property.*/
  public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  /**JAXP schema source property.*/
  public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
  /**Apache external schema location property.*/
  public static final String EXTERNAL_SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-schemaLocation";
  /**Apache external no-namespace schema location property.*/
  public static final String EXTERNAL_SCHEMA_LOCATION_NONAMESPACE = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
	
  /**
   * Construct an instance and initialize the XML parser.
   * @param validateXml If this flat is true, XML request is validated.
   * @exception ParserConfigurationException
   * @exception SAXException
   * @see javax.xml.parsers.ParserConfigurationException
   * @see org.xml.sax.SAXException
   */
  public OES1XMLParser(boolean validateXml) throws ParserConfigurationException, SAXException {
    // The parser is built once per instance and holds per-run state in fields, so parse calls on
    // one instance must not overlap.
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    parserFactory.setValidating(validateXml);
    parserFactory.setNamespaceAware(true);
    // External general and parameter entities are not included, so entity references to outside
    // resources are not expanded into the content handed to the walker.
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser = parserFactory.newSAXParser().getXMLReader();
    parser.setContentHandler(this);
    parser.setErrorHandler(getDefaultErrorHandler());
	
    buffer = new StringBuffer(111);
  }

  /**
   * Set SAX entity resolver 
   * @param resolver Entity resolver
   */
  public void setEntityResolver(EntityResolver resolver){
    // A null resolver leaves any resolver set earlier in place.
    if( resolver != null )
      parser.setEntityResolver(resolver);
  }

  /**
   * Parse XML input, using an optional SAX entity resolver
   * @param xmlFile XML file
   * @param treeWalker Tree walker
   * @param resolver resolver
   */    
  public void parse(InputStream xmlFile, TreeWalker treeWalker, EntityResolver resolver) 
    throws SAXException, IOException {
    
    // A resolver set here stays on the parser for later parse calls; null keeps the previous one.
    if( resolver != null )
      parser.setEntityResolver(resolver);
    // Reset before parsing, so if parse throws before endDocument, getResult stays null for this
    // run.
    isPreviousTagStart = false;
    result = null;
		
    this.treeWalker = treeWalker;
    // Errors from the error handler propagate out of here and skip the buffer clear below; the
    // next startElement clears it anyway.
    parser.parse(new InputSource(xmlFile));
    //Clear buffrers
    this.buffer.delete(0, this.buffer.length());
  }

  /**
   * Returns true if parser found an error.
   * @return boolean flag  
   */
  public boolean hasError(){
    // treeWalker is assigned before parsing starts, so this works after any parse call, even a
    // failed one, and reports on the most recent walker.
    if( treeWalker != null )
      return treeWalker.hasError();
    else
      throw new IllegalStateException("Can not invoke this method, before parsing process is finnised.");
  }
	
  /**
   * Set XML parser feature
   * @param name Feature name
   * @param value Feature value
   * @exception SAXNotRecognizedException
   * @exception SAXNotSupportedException
   * @see org.xml.sax.SAXNotRecognizedException
   * @see org.xml.sax.SAXNotSupportedException
   */
  public void setFeature( String name, boolean value ) 
    throws SAXNotSupportedException, SAXNotRecognizedException {
    parser.setFeature( name, value );
  }
	
  /**
   * Set parser property
   * @param name Property name
   * @param value Property value
   * @exception SAXNotSupportedException
   * @exception SAXNotRecognizedException
   * @see org.xml.sax.SAXNotSupportedException
   * @see org.xml.sax.SAXNotRecognizedException
   */
  public void setProperty( String name, Object value ) 
    throws SAXNotRecognizedException, SAXNotSupportedException {
    parser.setProperty( name, value );
  }
	
  /**
   * Return result object of parsing.
   * @return The Object representation of parsed document or <i>null</i> if document does not passed  
   */
  public Object getResult() {
    // Null until a parse reaches endDocument.
    return result;
  }
	
  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  public void startDocument() throws SAXException {
    // Clear element stack
    elements.clear();
  }
	
  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endDocument()
   */
  public void endDocument() throws SAXException {
    // Get result
    result = treeWalker.getResult();
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String namespaceURI, 
                           String localName, 
                           String qName, 
                           Attributes atts)
    throws SAXException {
    
    clearBuffer();
    // Push element
    elements.push(qName);
    // Stays true only until the next endElement, so it marks an element with no child elements.
    isPreviousTagStart = true;

    // Dispatch
    treeWalker.startElement(elements);
    // Inside a region opened by oes1-unsign or oes1-unsign-childs on an ancestor, no attributes
    // are dispatched and no unsign markers are read. The walker still gets startElement. The
    // element carrying the marker is not yet affected here, because its markers are read below.
    if((unsignMask & (UNSIGN_ALL | UNSIGN_CHILDS)) > 0)
      return;

    int iSize = atts.getLength();
    if( iSize > 0 ){
      // for deterministic dispatching
      String[] sortedNames = sort(atts);   
      setUnsigned( atts, qName );
      // oes1-unsign-attr applies only to this element, so its bit is cleared as soon as the listed
      // names are removed.
      if((unsignMask & UNSIGN_ATTR) == UNSIGN_ATTR){
        sortedNames = removeUnsignAttributes( sortedNames );
        iSize = sortedNames.length;
        unsignMask -= UNSIGN_ATTR;
      }

      // Not scheme definitons (single call)
      for(int i=0; i<iSize; i++)
        if(!sortedNames[i].startsWith("xsi:") &&
           !sortedNames[i].startsWith("xmlns:") &&
           !sortedNames[i].equals("xmlns") &&
           !sortedNames[i].startsWith("oes1-"))
          treeWalker.addAttribute(elements, sortedNames[i], atts.getValue(sortedNames[i]));
    }
  }
	
  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String namespaceURI, String localName, String qName) 
    throws SAXException {
    
    boolean dispatch = true;
    // While any region flag is set, text is dispatched only when the closing element is the
    // oes1-unsign-childs element itself. The decision is taken before the flags below are cleared.
    // Regions end at the first closing tag whose qName equals the recorded name.
    if((unsignMask & (UNSIGN_ALL | UNSIGN_CHILDS | UNSIGN_CONTENT)) > 0){
      dispatch = (unsignMask & UNSIGN_CHILDS) > 0 && qName.equals( unsignChildElement );
      if(qName.equals(unsignAllElement)){
        unsignAllElement = null;
        unsignMask -= UNSIGN_ALL;
      }

      if(qName.equals(unsignChildElement)){
        unsignChildElement = null;
        unsignMask -= UNSIGN_CHILDS;
      }
			
      if(qName.equals(unsignContentElement)){
        unsignContentElement = null;
        unsignMask -= UNSIGN_CONTENT;
      }
    }
    if( dispatch ){ 
      dispatch();
    }
    // The walker sees the stack with the closing element still on top; it is popped afterwards.
    treeWalker.endElement(elements);
    //Pull for endElement and dispatch
    elements.pop();
    isPreviousTagStart = false;
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may deliver one text run in several calls, so text accumulates until the next start or
    // end tag.
    buffer.append(ch, start, length);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    //Ignore
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
   */
  public void skippedEntity(String name) throws SAXException {
    // Ignore
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
   */
  public void setDocumentLocator(Locator locator) {
    // Ignore
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
   */
  public void processingInstruction(String target, String data) throws SAXException {
    // Ignore
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Ignore
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
   */
  public void endPrefixMapping(String prefix) throws SAXException {
    // Ignore
  }	

  /**
   * Returns an error handler for Sax parser factory.
   * Default error handler use sax exception for error signaling,
   * but this can be changed by overide this method.
   * @return Error handler for Sax parser
   * @see org.xml.sax.ErrorHandler
   */
  protected ErrorHandler getDefaultErrorHandler() {		
    // Errors and fatal errors abort parsing by rethrowing; warnings are dropped.
    return new ErrorHandler() {
      public void error( SAXParseException ex ) throws SAXException {
        throw ex;
      }
			
      public void fatalError( SAXParseException ex )
        throws SAXException
      {
        throw ex;
      }

      public void warning(SAXParseException e) {
        ;
      }

    };
  }
 
  /**
   * Add or reset element via TreeWalker.
   */
  private void dispatch(){
    
    // Empty text is reported as null, never as an empty string.
    String tagContent = buffer.length() == 0 ? null : buffer.toString();
    clearBuffer();
    //Two posibilities
    if(isPreviousTagStart){
      // Only elements with no child elements get addElement. Text before a child was already
      // discarded by that child's startElement.
      treeWalker.addElement(elements, elements.peek(), tagContent);
    }
  }
	
  /**
   * Clears the buffer 
   */
  private void clearBuffer(){
    this.buffer.delete(0, this.buffer.length());
  }
	
  /**
   * Sort atributes names for deterministic dispatch 
   * @param atts Attribute list
   * @return Sorted array
   */
  private String[] sort(Attributes atts){
		
    SortedSet<String> sortedSet = new TreeSet<String>();		
    int iSize = atts.getLength();
		
    for( int i = 0; i < iSize; i++)
      sortedSet.add(atts.getQName(i));
		
    return sortedSet.toArray(new String[sortedSet.size()]);
  }
	
  /**
   * Sets - remove atributes for unsigning.
   * @param attributes Attribute list of the element
   * @param element Name of the element
   */
  private void setUnsigned( Attributes attributes, String element ){

    int iSize = attributes.getLength();
    for( int i = 0; i < iSize; i++){
      // Each marker found adds its bit and records the element name that endElement later matches
      // to close the region.
      if(attributes.getQName(i).equals(UNSIGN_ALL_TAG)){
        unsignMask += UNSIGN_ALL;
        unsignAllElement = element;
      }else if(attributes.getQName(i).equals(UNSIGN_CHILDS_TAG)){
        unsignMask += UNSIGN_CHILDS;
        unsignChildElement = element;
      }else if(attributes.getQName(i).equals(UNSIGN_CONTENT_TAG)){
        unsignMask += UNSIGN_CONTENT;
        unsignContentElement = element;
      }else if(attributes.getQName(i).equals(UNSIGN_ATTR_TAG)){
        unsignMask += UNSIGN_ATTR;
        String value = attributes.getValue(i);
        // Split on commas without trimming, so "a,b" removes a and b, while "a, b" yields " b",
        // which matches no qName.
        unsignAttributes = value.split(",");
      }
    }
  }
	
  /**
   * Remove unsign atributes.
   * @param attributes Attribute list
   * @return Array of signed atributes
   */
  private String[] removeUnsignAttributes( String[] attributes ){
    // Keeps the sorted order of the input array.
    List<String> result = new ArrayList<String>();
    for(int i=0; i<attributes.length; i++){
      boolean add = true;
      for(int y=0; y<this.unsignAttributes.length; y++){
        if(attributes[i].equals(unsignAttributes[y])){
          add = false;
          break;
        }
      }
      if(add)
        result.add(attributes[i]);
    }
    return result.toArray( new String[result.size()] );
  }
}
