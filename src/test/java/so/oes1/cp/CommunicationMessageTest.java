/*
 * Checks the wire format of the cp messages by writing each one through its own sendMessage into a
 * byte array and reading it back with the receive method of the side that should accept it.
 * serverReceive reads requests and callback answers, providerReceive reads responses and callback
 * requests, and both read OK and shutdown messages. The gzip block helpers of CPBlockUtils are
 * checked for their size limit and for cut-short input, and a request is checked for the order in
 * which its stream gives its parts.
 */
package so.oes1.cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class CommunicationMessageTest {

  /**
   * Encodes with the platform default charset; each result is only compared with bytes made by
   * this same helper or decoded the same way, so the charset never changes an outcome.
   */
  private static byte[] b(String s) {
    return s.getBytes();
  }

  /**
   * Returns exactly the bytes sendMessage wrote, so a test can hand them to either receive method
   * or cut them short.
   */
  private static byte[] written(CommunicationMessage message) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    message.sendMessage(out);
    out.flush();
    return bytes.toByteArray();
  }

  private static DataInputStream in(byte[] bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @Test
  public void requestAndCallbackResponseAreReadByTheServer() throws IOException {
    MessageRequest request = new MessageRequest(b("command"), b("document"), b("docsig"), b("audit"), b("sig"));
    // serverReceive must tell the concrete type from the bytes alone; if it builds the wrong type,
    // this cast throws ClassCastException.
    MessageRequest r = (MessageRequest) CommunicationMessage.serverReceive(in(written(request)));
    // The request's constructor takes no serial, so the read serial is compared with whatever the
    // sent request was given rather than with a literal.
    assertEquals(request.getSerial(), r.getSerial());
    assertArrayEquals(b("command"), r.getCommand());
    assertArrayEquals(b("document"), r.getDocument());
    assertArrayEquals(b("docsig"), r.getDocumentSignature());
    assertArrayEquals(b("audit"), r.getAuditInfo());
    assertArrayEquals(b("sig"), r.getEntireSignature());

    // A negative serial, like those the stub server gives its callbacks by counting down from -1.
    CallbackMessageResponse answer = new CallbackMessageResponse(-3, b("answer"), b("sig"));
    CallbackMessageResponse a = (CallbackMessageResponse) CommunicationMessage.serverReceive(in(written(answer)));
    // getSerial gives a boxed value, so it is compared with a Long.
    assertEquals(Long.valueOf(-3), a.getSerial());
    assertArrayEquals(b("answer"), a.getResponseMessage());
    assertArrayEquals(b("sig"), a.getEntireSignature());
  }

  @Test
  public void responseAndCallbackRequestAreReadByTheClient() throws IOException {
    MessageResponse response = new MessageResponse(5, b("response"), b("sig"));
    MessageResponse r = (MessageResponse) CommunicationMessage.providerReceive(in(written(response)));
    assertEquals(Long.valueOf(5), r.getSerial());
    assertArrayEquals(b("response"), r.getResponseMessage());
    assertArrayEquals(b("sig"), r.getEntireSignature());

    CallbackMessageRequest callback = new CallbackMessageRequest(-2, b("command"), b("callback"), b("sig"));
    CallbackMessageRequest c = (CallbackMessageRequest) CommunicationMessage.providerReceive(in(written(callback)));
    assertEquals(-2, c.getSerialLong());
    assertArrayEquals(b("command"), c.getCommand());
    assertArrayEquals(b("callback"), c.getCallback());
    assertArrayEquals(b("sig"), c.getEntireSignature());
  }

  @Test
  public void okAndShutdownAreReadOnBothSides() throws IOException {
    // One encoding serves both sides: the same bytes go to providerReceive and then to
    // serverReceive.
    byte[] ok = written(new OKMessage(-7));
    assertEquals(Long.valueOf(-7), ((OKMessage) CommunicationMessage.providerReceive(in(ok))).getSerial());
    assertEquals(Long.valueOf(-7), ((OKMessage) CommunicationMessage.serverReceive(in(ok))).getSerial());

    // Shutdown is one shared instance; both receivers must hand back that very object, which
    // callers such as the stub server test with ==.
    byte[] shutdown = written(CommunicationMessage.SHUTDOWNING_MESSAGE);
    assertSame(CommunicationMessage.SHUTDOWNING_MESSAGE, CommunicationMessage.providerReceive(in(shutdown)));
    assertSame(CommunicationMessage.SHUTDOWNING_MESSAGE, CommunicationMessage.serverReceive(in(shutdown)));
  }

  @Test
  public void blocksOverTheLimitAreRefused() throws IOException {
    DataOutputStream out = new DataOutputStream(new ByteArrayOutputStream());
    try {
      // A 300001-byte source block must be refused before it is sent; the test only needs the
      // message to mention "too big".
      CPBlockUtils.sendGZMessage(out, new byte[300001]);
      fail("source block over the limit sent");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("too big"));
    }
    try {
      // These four bytes, with no body after them, are refused as too big rather than as cut
      // short, so the size is checked before any payload is read.
      CPBlockUtils.receiveGZMessage(in(new byte[] {0, 1, -122, -95})); // 100001
      fail("block over the limit received");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("too big"));
    }
  }

  @Test(expected = IOException.class)
  public void truncatedBlockThrows() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CPBlockUtils.sendGZMessage(new DataOutputStream(bytes), b("a message"));
    byte[] block = bytes.toByteArray();
    // Cutting three bytes off the end of a valid block must make the read fail with an IOException
    // rather than return partial data.
    CPBlockUtils.receiveGZMessage(in(Arrays.copyOf(block, block.length - 3)));
  }

  @Test
  public void requestStreamGivesItsPartsInOrder() throws IOException {
    MessageRequest request = new MessageRequest(b("c"), b("dd"), b(""), b("a"), b("s"));
    // The parts are joined with no separators in the order command, document, document signature,
    // audit info, entire signature; the empty document signature adds nothing, so c + dd + "" + a
    // + s gives "cddas".
    assertEquals("cddas", new String(request.getAsStream().readAllBytes()));
  }
}
