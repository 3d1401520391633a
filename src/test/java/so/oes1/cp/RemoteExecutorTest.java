/*
 * Runs RemoteExecutor against an OES1StubServer started on a free loopback port before each test
 * and stopped after it. Each request carries one property that steers the round trip: the stub
 * acknowledges the request, calls the client back with the request's properties, and the callbacks
 * executor here answers, failing on "fail" and waiting on "slow", before the stub turns that
 * answer into the response. Tests cover refused logins, results, the order an observer sees OK and
 * response in, reconnecting after dropped connections, and the ways an executor ends: server
 * shutdown, close and closeNow.
 */
package so.oes1.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import oes1stub.OES1StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

public class RemoteExecutorTest {

  private OES1StubServer server;

  /**
   * Answers a callback with an error when it carries the property "fail", else with an OK;
   * a second late when it carries "slow".
   */
  private final Executor callbacks = new Executor() {
    // Called for each callback the stub sends; the reply reuses the callback's serial so the stub
    // can match it to the request it was built from, and carries an empty signature.
    public CommunicationMessage execute(CommunicationMessage message) {
      CallbackMessageRequest callback = (CallbackMessageRequest) message;
      OES1CallbackRequest data = OES1CallbackRequest.parseXml(callback.getCommand());
      // The one-second delay gives closeTellsTheServerAndNoLoginFollows time to call close after
      // the OK but before this answer is sent.
      if (data.getProperties().containsKey("slow")) try { Thread.sleep(1000); } catch (InterruptedException e) {}
      boolean ok = !data.getProperties().containsKey("fail");
      OES1CallbackResponse.MessageData error = ok ? null
          : new OES1CallbackResponse.MessageData("E42", "callback data", "refused by the caller");
      byte[] answer = new OES1CallbackResponse(data.getId(), ok, error).createXML();
      return new CallbackMessageResponse(callback.getSerialLong(), answer, new byte[0]);
    }
  };

  @Before
  public void startServer() throws IOException {
    // Port 0 makes the stub take a free port, read back with getPort; login must use these same
    // credentials to be accepted.
    server = new OES1StubServer(0, "user", "secret");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private RemoteExecutor login(String password) throws IOException {
    // Connects and logs in inside the constructor, so a wrong password throws TPLoginException
    // here.
    return new RemoteExecutor("user", password, InetAddress.getLoopbackAddress(), server.getPort(), callbacks);
  }

  /**
   * The named property picks the callback's behaviour; the keys always hold orderId 42, which the
   * stub copies into the response.
   */
  private static MessageRequest request(String id, String property) {
    LinkedHashMap keys = new LinkedHashMap();
    keys.put("orderId", "42");
    LinkedHashMap properties = new LinkedHashMap();
    properties.put(property, "yes");
    byte[] command = new OES1Request(id, "Orders", "update", keys, properties).createXML();
    // Only the command is filled; document, document signature, audit info and signature are empty
    // arrays.
    return new MessageRequest(command, new byte[0], new byte[0], new byte[0], new byte[0]);
  }

  private static OES1Response parse(MessageResponse response) {
    return OES1Response.parseXml(response.getResponseMessage());
  }

  /**
   * Polls every 50 ms until the condition holds and fails with the given message once the deadline
   * passes; 10 seconds allows about 200 polls.
   */
  private static void await(String what, long seconds, java.util.function.BooleanSupplier condition)
      throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000;
    while (!condition.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  @Test
  public void refusedLoginThrows() throws IOException {
    assertThrows(TPLoginException.class, () -> login("wrong"));
    // a server whose certificate does not name the host is not sent the login
    InetAddress other = InetAddress.getByAddress("oes1.invalid", InetAddress.getLoopbackAddress().getAddress());
    assertThrows(SSLHandshakeException.class,
        () -> new RemoteExecutor("user", "secret", other, server.getPort(), callbacks));
    // Neither attempt counts: the stub counts only matching credentials, and the second never got
    // past TLS.
    assertEquals(0, server.getLogins());
  }

  @Test
  public void executeReturnsTheCallbacksOutcome() throws IOException {
    RemoteExecutor executor = login("secret");
    OES1Response ok = parse(executor.execute(request("r1", "status")));
    assertEquals("r1", ok.getId());
    assertEquals(Collections.singletonMap("orderId", "42"), ok.getKeys());
    assertTrue(ok.isOk());
    assertNull(ok.getError());

    // The "fail" property makes the callback answer with error E42, which the stub copies into the
    // response's error.
    OES1Response failed = parse(executor.execute(request("r2", "fail")));
    assertEquals("r2", failed.getId());
    assertFalse(failed.isOk());
    assertEquals("E42", failed.getError().getCode());
    assertEquals("callback data", failed.getError().getData());
    assertEquals("refused by the caller", failed.getError().getMessage());
  }

  @Test
  public void executeAndObserveCallsOKBeforeResponse() throws Exception {
    RemoteExecutor executor = login("secret");
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch done = new CountDownLatch(1);
    executor.executeAndObserve(request("r3", "status"), new ResponseObserver() {
      public void handleOK() {
        events.add("ok");
      }
      public void handleResponse(MessageResponse response) {
        events.add("response " + parse(response).getId());
        done.countDown();
      }
    });
    assertTrue(done.await(30, TimeUnit.SECONDS));
    // handleOK must come before handleResponse; the latch only waits for the response, so the
    // order is checked through the list.
    assertEquals(Arrays.asList("ok", "response r3"), events);
  }

  @Test
  public void serverShutdownClosesTheExecutor() throws Exception {
    final RemoteExecutor executor = login("secret");
    server.stop();
    // The stub's shutdown message closes the executor on another thread, so the test polls instead
    // of checking once.
    await("executor closed", 10, () -> executor.isClosed());
    executor.close(); // nothing left to close
    // closeNow on an executor that is already closed must also return without throwing.
    executor.closeNow();
  }

  @Test(timeout = 30000)
  public void closeNowEndsAnExecuteThatWaitsForItsOK() throws Exception {
    final RemoteExecutor executor = login("secret");
    // A drop without a shutdown message leaves the executor reconnecting rather than closed.
    server.dropConnections();
    Thread.sleep(500); // the request waits for the reconnect
    CompletableFuture<MessageResponse> pending =
        CompletableFuture.supplyAsync(() -> executor.execute(request("r8", "status")));
    Thread.sleep(500);
    executor.closeNow();
    // closeNow must release the execute that was waiting, which then returns null instead of a
    // response; the test timeout catches it hanging instead.
    assertNull(pending.get(5, TimeUnit.SECONDS));
  }

  /** Live threads of the executors made after the thread of the given id. */
  private static List<Thread> executorThreadsAfter(long id) {
    List<Thread> threads = new ArrayList<Thread>();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Counts only nested or anonymous classes of RemoteExecutor with ids above the mark, so
      // threads of earlier tests and of the stub are left out.
      if (t.getId() > id && t.getClass().getName().startsWith(RemoteExecutor.class.getName() + "$")) threads.add(t);
    }
    return threads;
  }

  @Test(timeout = 60000)
  public void closeTellsTheServerAndNoLoginFollows() throws Exception {
    // A new thread that is never started only marks the current id; threads made later get higher
    // ids.
    long before = new Thread().getId();
    RemoteExecutor executor = login("secret");
    final CountDownLatch ok = new CountDownLatch(1);
    final CompletableFuture<MessageResponse> answer = new CompletableFuture<MessageResponse>();
    executor.executeAndObserve(request("r7", "slow"), new ResponseObserver() {
      public void handleOK() {
        ok.countDown();
      }
      public void handleResponse(MessageResponse response) {
        answer.complete(response);
      }
    });
    assertTrue(ok.await(10, TimeUnit.SECONDS));
    executor.close(); // the callback's answer, queued meanwhile, still goes out
    assertEquals("r7", parse(answer.get(1, TimeUnit.SECONDS)).getId());
    assertTrue(executor.isClosed());
    // close sent exactly one shutdown message, which the stub counted.
    assertEquals(1, server.getShutdowns());

    RemoteExecutor other = login("secret");
    assertEquals("r6", parse(other.execute(request("r6", "status"))).getId());
    other.closeNow();
    assertTrue(other.isClosed());
    Thread.sleep(10000); // the reconnector would log in again within 9 s
    // One login per executor: neither logged in again after being closed.
    assertEquals(2, server.getLogins());
    // Every thread the two executors started must have ended by now.
    assertEquals(Collections.emptyList(), executorThreadsAfter(before));
  }

  @Test(timeout = 60000)
  public void reconnectsAfterTheConnectionDrops() throws Exception {
    RemoteExecutor executor = login("secret");
    assertEquals("r4", parse(executor.execute(request("r4", "status"))).getId());
    server.dropConnections();
    Thread.sleep(500); // a request written before the drop is seen waits 5 min for its resend
    assertEquals(1, server.getLogins()); // the reconnect is still under way
    // execute waits out the reconnect and sends r5 on the new connection, which the stub counts as
    // the second login.
    assertEquals("r5", parse(executor.execute(request("r5", "status"))).getId());
    assertEquals(2, server.getLogins());
  }
}
