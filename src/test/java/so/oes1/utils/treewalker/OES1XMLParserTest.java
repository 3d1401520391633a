/*
 * Drives OES1XMLParser with a Recorder tree walker that writes each reported leaf and attribute as
 * a string, then checks which parts of a document reach the walker. Attributes come in name order
 * without namespace, schema or oes1- attributes, and leaves come with their content, null for
 * empty elements. Nothing comes from inside the subtrees, contents or attributes that the
 * oes1-unsign markers exclude. DTD validation, when asked for, and malformed input both make parse
 * throw SAXException.
 */
package so.oes1.utils.treewalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.xml.sax.SAXException;

public class OES1XMLParserTest {

  /** A caller's tree walker: records what the parser reports. */
  static class Recorder implements TreeWalker {
    List<String> events = new ArrayList<String>();

    public void startElement(Stack<String> elements) {
    }

    public void endElement(Stack<String> elements) {
    }

    public void addElement(Stack<String> elements, String name, String content) {
      events.add(name + "=" + content);
    }

    public void addAttribute(Stack<String> elements, String name, String value) {
      // Tags each attribute with the element on top of the stack, so that element must already be
      // the one owning the attribute.
      events.add(elements.peek() + "@" + name + "=" + value);
    }

    public Object getResult() {
      return events;
    }

    public boolean hasError() {
      return false;
    }
  }

  private static List<String> parse(boolean validate, String xml) throws Exception {
    OES1XMLParser parser = new OES1XMLParser(validate);
    Recorder recorder = new Recorder();
    parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), recorder, null);
    // getResult must give back the walker's own result object, not a copy.
    assertSame(recorder.events, parser.getResult());
    assertFalse(parser.hasError());
    return recorder.events;
  }

  @Test
  public void reportsSortedAttributesAndLeafContent() throws Exception {
    List<String> events = parse(false,
        "<root xmlns='urn:x' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='urn:x x.xsd' b='2' a='1' oes1-note='n'>"
        + "<leaf>text</leaf><empty/></root>");
    // The root is not reported as an element since it has children; b and a come back sorted, and
    // <empty/> gives null content.
    assertEquals(Arrays.asList("root@a=1", "root@b=2", "leaf=text", "empty=null"), events);
  }

  @Test
  public void honoursTheUnsignMarkers() throws Exception {
    List<String> events = parse(false,
        "<doc>"
        + "<all oes1-unsign='true'><x a='1'>hidden</x></all>"
        + "<childs oes1-unsign-childs='true'><x a='1'>hidden</x></childs>"
        + "<own oes1-unsign-childs='true'>mine</own>"
        + "<content oes1-unsign-content='true' c='3'>hidden</content>"
        + "<attr oes1-unsign-attr='skip,other' skip='1' keep='2'>shown</attr>"
        + "<after>seen</after>"
        + "</doc>");
    // "all" drops its whole subtree; "childs" drops its child elements, while "own", holding only
    // text, keeps it; "content" keeps its attribute c but not its text; "attr" drops the listed
    // "skip" and keeps "keep". None of the marker attributes is reported.
    assertEquals(Arrays.asList("own=mine", "content@c=3", "attr@keep=2", "attr=shown", "after=seen"), events);
  }

  @Test
  public void validatesAgainstTheDtdWhenAsked() throws Exception {
    String xml = "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b (#PCDATA)>]><a><c/></a>";
    // Without validation the undeclared <c> passes, even though the DTD asks for <b>.
    assertEquals(Arrays.asList("c=null"), parse(false, xml));
    try {
      parse(true, xml);
      throw new AssertionError("invalid document accepted");
    } catch (SAXException expected) {
    }
  }

  @Test(expected = SAXException.class)
  public void malformedDocumentThrows() throws Exception {
    parse(false, "<a><b></a>");
  }
}
