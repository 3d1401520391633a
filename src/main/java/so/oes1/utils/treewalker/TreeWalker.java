package so.oes1.utils.treewalker;

import java.util.Stack;

/**
 * This interface declare methods for parsing XML documents.
 * Methods are invoke in particular order: first "start",
 * than the content, and at the end "end" tag of element.
 * Example: <foo> some text <bar>dude</bar> </foo>
 * Parser invoke this method in this order
 * #startElement(java.util.Stack), 
 * #addElement(java.util.Stack, String, "some text "), 
 * #startElement(java.util.Stack),
 * #addElement(java.util.Stack, String, "dude"), 
 * #endElement(java.util.Stack) 
 * #endElement(java.util.Stack)
 */
public interface TreeWalker {
    
    /**
     * Notify tree walker about start of element.
     * @param elements Element stack
     */
    public void startElement(Stack<String> elements);
    
    /**
     * Notify tree walker about end of element.
     * @param elements Element stack
     */
    public void endElement(Stack<String> elements);
    
    /**
     * Add element-node to tree.
     * @param elements Element stack
     * @param name (String)
     * @param content (String) or <i>null</i> if there is no content
     */
    public void addElement(Stack<String> elements, String name, String content);
    
    /**
     * Add attribute to tree.
     * @param elements Element stack
     * @param name (String)
     * @param value (String)
     */
    public void addAttribute(Stack<String> elements, String name, String value);
    
    /**
     * This method returns the representation of parsed XML tree.
     * In case of the a error of parsing process (eg: invalid document),
     * method returns <i>null</i>.
     * @return Object which is the representation of parsed XML or <i>null</i> in case of failure
     */
    public Object getResult();
	
    /**
     * Return <b>true</b> if an error was found while
     * analyzing the XML.
     * @return boolean flag  
     */
    public boolean hasError();
}
