/*
 * Stand-in for the OES1 server, which is outside this project. It logs clients in
 * as RemoteExecutor expects, acknowledges each request, asks the client back with a
 * callback built from the request, and answers the request with the callback's
 * outcome. Everything on the wire and in the payloads goes through the project's
 * own classes. Its TLS key comes from javax.net.ssl.keyStore (stubs/oes1-stub.p12).
 */
package oes1stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import so.oes1.cp.CPConstants;
import so.oes1.cp.CallbackMessageRequest;
import so.oes1.cp.CallbackMessageResponse;
import so.oes1.cp.CommunicationMessage;
import so.oes1.cp.MessageRequest;
import so.oes1.cp.MessageResponse;
import so.oes1.cp.OKMessage;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

public class OES1StubServer implements CPConstants {

  private final SSLServerSocket listener;
  private final String user;
  private final String password;
  private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
  private final AtomicInteger logins = new AtomicInteger();
  private final AtomicInteger shutdowns = new AtomicInteger();

  /** One logged-in client: its socket and its output, shared by the reader and stop(). */
  private static class Connection {
    Socket socket;
    DataOutputStream out;

    void send(CommunicationMessage message) throws IOException {
      synchronized (out) {
        message.sendMessage(out);
        out.flush();
      }
    }
  }

  /**
   * Listens on the loopback address and the given port (0: a free one).
   */
  public OES1StubServer(int port, String user, String password) throws IOException {
    this.user = user;
    this.password = password;
    listener = (SSLServerSocket) SSLServerSocketFactory.getDefault()
        .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread() { public void run() {
      try {
        while (true) {
          final Socket socket = listener.accept();
          new Thread() { public void run() { serve(socket); } }.start();
        }
      } catch (IOException e) {
        // listener closed
      }
    }}.start();
  }

  public int getPort() {
    return listener.getLocalPort();
  }

  /** Number of successful logins so far. */
  public int getLogins() {
    return logins.get();
  }

  /** Number of shutdown messages received from clients so far. */
  public int getShutdowns() {
    return shutdowns.get();
  }

  /** Drops every connection without a word. */
  public void dropConnections() throws IOException {
    for (Connection c : snapshot()) c.socket.close();
  }

  /** Tells every client that the server shuts down, then closes them and the listener. */
  public void stop() {
    for (Connection c : snapshot()) {
      try {
        c.send(CommunicationMessage.SHUTDOWNING_MESSAGE);
        c.socket.close();
      } catch (IOException e) {
        // already gone
      }
    }
    try {
      listener.close();
    } catch (IOException e) {
      // already closed
    }
  }

  private List<Connection> snapshot() {
    synchronized (connections) {
      return new ArrayList<Connection>(connections);
    }
  }

  private void serve(Socket socket) {
    Connection c = new Connection();
    c.socket = socket;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      c.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      if (in.readInt() != TP_PROTOCOL_ID_MAGIC) return;
      String u = in.readUTF();
      String p = in.readUTF();
      boolean ok = user.equals(u) && password.equals(p);
      if (ok) { // known before the client learns of its login
        logins.incrementAndGet();
        connections.add(c);
      }
      c.out.writeInt(TP_PROTOCOL_ID_MAGIC_REPLY);
      c.out.writeByte(ok ? 1 : 0);
      c.out.flush();
      if (!ok) return;

      long lastCallbackSerial = 0;
      Map<Object, MessageRequest> pending = new HashMap<Object, MessageRequest>();
      while (true) {
        CommunicationMessage msg = CommunicationMessage.serverReceive(in);
        if (msg == CommunicationMessage.SHUTDOWNING_MESSAGE) {
          shutdowns.incrementAndGet();
          return;
        } else if (msg instanceof MessageRequest) {
          MessageRequest request = (MessageRequest) msg;
          c.send(OKMessage.forMessage(request));
          OES1Request command = OES1Request.parseXml(request.getCommand());
          CallbackMessageRequest callback = new CallbackMessageRequest(--lastCallbackSerial,
              new OES1CallbackRequest(command.getId(), command.getProperties()).createXML(),
              request.getDocument(), new byte[0]);
          pending.put(callback.getSerial(), request);
          c.send(callback);
        } else if (msg instanceof CallbackMessageResponse) {
          c.send(OKMessage.forMessage(msg));
          OES1CallbackResponse answer =
              OES1CallbackResponse.parseXml(((CallbackMessageResponse) msg).getResponseMessage());
          MessageRequest request = pending.remove(msg.getSerial());
          OES1Request command = OES1Request.parseXml(request.getCommand());
          OES1CallbackResponse.MessageData e = answer.getError();
          OES1Response.MessageData error = e == null ? null
              : new OES1Response.MessageData(e.getCode(), e.getData(), e.getMessage());
          byte[] response = new OES1Response(command.getId(), command.getKeys(), answer.isOk(),
              error, null).createXML();
          c.send(new MessageResponse(request.getSerialLong(), response, new byte[0]));
        }
        // OKMessage: nothing to do
      }
    } catch (IOException e) {
      // the connection is gone
    } finally {
      connections.remove(c);
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  /**
   * Runs the stand-in: PORT USER PASSWORD. Ctrl-C or SIGTERM stops it.
   */
  public static void main(String[] args) throws IOException {
    final OES1StubServer server = new OES1StubServer(Integer.parseInt(args[0]), args[1], args[2]);
    Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { server.stop(); } });
    System.out.println("OES1 stand-in server listening on "
        + server.listener.getInetAddress().getHostAddress() + ":" + server.getPort());
  }
}
