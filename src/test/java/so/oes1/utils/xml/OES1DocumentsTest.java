/*
 * Round-trips each OES1 XML document type through createXML and parseXml and compares every field,
 * with stderr captured around each test. The tests where parseXml must refuse a document, for
 * breaking its DTD or for naming a DTD outside the package, expect null and clear the captured
 * output before the check runs. The last test expects createXML to throw IllegalStateException for
 * documents missing required data.
 */
package so.oes1.utils.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each document comes back from its own XML whole, validated against its DTD
 * with nothing printed on stderr.
 */
public class OES1DocumentsTest {

  private final PrintStream stderr = System.err;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void captureStderr() {
    // Autoflush makes each write reach the buffer before nothingPrinted reads it.
    System.setErr(new PrintStream(printed, true));
  }

  @After
  public void nothingPrinted() {
    // Restores stderr before asserting, so a failure still prints to the real stream and later
    // tests start clean.
    System.setErr(stderr);
    assertEquals("", printed.toString());
  }

  /**
   * Takes key, value, key, value; the LinkedHashMap keeps insertion order, and an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static LinkedHashMap map(String... pairs) {
    LinkedHashMap map = new LinkedHashMap();
    for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
    return map;
  }

  @Test
  public void request() {
    OES1Request r = OES1Request.parseXml(new OES1Request("r-1", "Orders", "update",
        map("orderId", "42", "line", "3"), map("status", "shipped <now>", "note", "")).createXML());
    assertEquals("r-1", r.getId());
    assertEquals("Orders", r.getDocumentName());
    assertEquals("update", r.getOperation());
    assertEquals(map("orderId", "42", "line", "3"), r.getKeys());
    assertEquals(map("status", "shipped <now>", "note", ""), r.getProperties());
  }

  @Test
  public void response() {
    Date due = new Date(1700000000000L);
    LinkedHashMap keys = map("orderId", "42");
    keys.put("due", due);
    OES1Response r = OES1Response.parseXml(new OES1Response("r-2", keys, false,
        new OES1Response.MessageData("E1", "d1", "failed"),
        new OES1Response.MessageData("W1", "d2", "late")).createXML());
    assertEquals("r-2", r.getId());
    assertFalse(r.isOk());
    // A Date key comes back as a string in this pattern, the one Date.toString uses, in the
    // default time zone.
    String written = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(due);
    assertEquals(map("orderId", "42", "due", written), r.getKeys());
    assertEquals("E1", r.getError().getCode());
    assertEquals("d1", r.getError().getData());
    assertEquals("failed", r.getError().getMessage());
    assertEquals("W1", r.getWarning().getCode());
    assertEquals("d2", r.getWarning().getData());
    assertEquals("late", r.getWarning().getMessage());

    // Null keys and neither error nor warning still give a document that parses.
    OES1Response ok = OES1Response.parseXml(new OES1Response("r-3", null, true, null, null).createXML());
    assertTrue(ok.isOk());
    assertNull(ok.getError());
    assertNull(ok.getWarning());
  }

  @Test
  public void callbackRequest() {
    OES1CallbackRequest r = OES1CallbackRequest.parseXml(
        new OES1CallbackRequest("r-4", map("status", "shipped", "qty", "3")).createXML());
    assertEquals("r-4", r.getId());
    assertEquals(map("status", "shipped", "qty", "3"), r.getProperties());
  }

  @Test
  public void callbackResponse() {
    OES1CallbackResponse r = OES1CallbackResponse.parseXml(new OES1CallbackResponse("r-5", false,
        new OES1CallbackResponse.MessageData("E2", "d", "refused")).createXML());
    assertEquals("r-5", r.getId());
    assertFalse(r.isOk());
    assertEquals("E2", r.getError().getCode());
    assertEquals("d", r.getError().getData());
    assertEquals("refused", r.getError().getMessage());
  }

  @Test
  public void audit() {
    byte[] document = new byte[200];
    // Bytes 0 to 199 cover values up to 127 and, once cast, -128 to -57, so both signs have to
    // survive the text encoding.
    for (int i = 0; i < document.length; i++) document[i] = (byte) i;
    OES1Audit a = OES1Audit.parseXml(new OES1Audit("text", document, new byte[] {1, 2, 3}).createXML());
    assertEquals("text", a.getFormat());
    assertArrayEquals(document, a.getDocument());
    assertArrayEquals(new byte[] {1, 2, 3}, a.getSignature());
  }

  @Test
  public void signature() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Reads the keystore named by the javax.net.ssl system properties, the one the stub server's
    // TLS key comes from, so those properties must be set for this test.
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      store.load(in, password);
    }
    // The first alias's certificate serves as signer and twice in the path.
    X509Certificate certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
    OES1Signature written = new OES1Signature("SHA256withRSA", new byte[] {9, 8, 7}, certificate,
        new Certificate[] {certificate, certificate});
    OES1Signature s = OES1Signature.parseXml(written.createXML());
    assertEquals("SHA256withRSA", s.getAlg());
    assertArrayEquals(new byte[] {9, 8, 7}, s.getDigest());
    assertEquals(certificate, s.getCertificate());
    assertEquals(2, s.getCertPath().length);
    assertEquals(certificate, s.getCertPath()[1]);
    // Compared in whole seconds, so the milliseconds of the written date do not matter.
    assertEquals(written.getDate().getTime() / 1000, s.getDate().getTime() / 1000);
  }

  /**
   * The opening of an audit shared by the refusal tests; each appends its own closing and, where
   * needed, an extra element.
   */
  private static final String AUDIT = "<OES1:Audit format='text'><Document>AQID</Document><Signature>AQID</Signature>";

  @Test
  public void documentsThatBreakTheirDtdAreRefused() throws Exception {
    // The extra element breaks the audit's DTD, so parseXml returns null instead of throwing.
    assertNull(OES1Audit.parseXml(("<!DOCTYPE OES1:Audit SYSTEM 'http://schemas.example/dtd/OES1Audit.dtd'>"
        + AUDIT + "<Extra/></OES1:Audit>").getBytes("UTF-8")));
    // This callback breaks its DTD as well and also comes back null.
    assertNull(OES1CallbackRequest.parseXml(("<!DOCTYPE OES1:Callback SYSTEM 'http://schemas.example/dtd/OES1Callback.dtd'>"
        + "<OES1:Callback><properties><property id='a'>1</property></properties></OES1:Callback>").getBytes("UTF-8")));
    // The parse errors were reported on stderr; clearing the capture keeps nothingPrinted from
    // failing.
    printed.reset();
  }

  @Test
  public void onlyTheDtdsOfThePackageAreRead() throws Exception {
    File audit = folder.newFile("OtherAudit.dtd");
    Files.copy(OES1Audit.class.getResourceAsStream("OES1Audit.dtd"), audit.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // An exact copy of the packaged DTD behind a file URI is still refused, so where the DTD comes
    // from decides, not what it holds.
    assertNull(OES1Audit.parseXml(("<!DOCTYPE OES1:Audit SYSTEM '" + audit.toURI() + "'>"
        + AUDIT + "</OES1:Audit>").getBytes("UTF-8")));
    File callback = folder.newFile("OtherCallback.dtd");
    Files.copy(OES1Audit.class.getResourceAsStream("OES1Callback.dtd"), callback.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    assertNull(OES1CallbackRequest.parseXml(("<!DOCTYPE OES1:Callback SYSTEM '" + callback.toURI() + "'>"
        + "<OES1:Callback id='c1'/>").getBytes("UTF-8")));
    printed.reset();
  }

  @Test
  public void aDocumentThatCannotBeWrittenThrows() {
    assertThrows(IllegalStateException.class, () ->
        new OES1Response("r-6", null, false, new OES1Response.MessageData(null), null).createXML());
    assertThrows(IllegalStateException.class, () ->
        new OES1Signature("SHA256withRSA", new byte[] {1}, null, new Certificate[0]).createXML());
  }
}
