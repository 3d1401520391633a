/*
 * Example: logs in to an OES1 server, sends one OES1 request, answers the server's
 * callback and prints the response.
 *
 * java -cp target/classes -Djavax.net.ssl.trustStore=stubs/oes1-stub.p12 -Djavax.net.ssl.trustStorePassword=oes1stub \
 *   examples/OES1Client.java HOST PORT USER PASSWORD DOCUMENT OPERATION KEY=VALUE [NAME=VALUE ...]
 */
import java.net.InetAddress;
import java.util.LinkedHashMap;

import so.oes1.cp.CallbackMessageRequest;
import so.oes1.cp.CallbackMessageResponse;
import so.oes1.cp.CommunicationMessage;
import so.oes1.cp.Executor;
import so.oes1.cp.MessageRequest;
import so.oes1.cp.MessageResponse;
import so.oes1.cp.RemoteExecutor;
import so.oes1.cp.TPLoginException;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

/**
 * Logs in through RemoteExecutor, sends one OES1Request built from the command-line arguments, and
 * prints the parsed OES1Response. An anonymous Executor, passed to the RemoteExecutor constructor,
 * answers each server callback during the exchange. If login is refused, the program exits with
 * status 1; otherwise the executor is closed once the response has been printed.
 */
public class OES1Client {

  public static void main(String[] args) throws Exception {
    LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    // Index 6 is the first KEY=VALUE argument and goes into keys; every later argument goes into
    // properties. The limit of 2 keeps any further '=' in the value, so "a=b=c" gives name "a" and
    // value "b=c", and each argument must contain '='.
    for (int i = 6; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      (i == 6 ? keys : properties).put(pair[0], pair[1]);
    }

    // answers every callback of the server with an OK for the same id
    Executor callbacks = new Executor() {
      public CommunicationMessage execute(CommunicationMessage message) {
        CallbackMessageRequest callback = (CallbackMessageRequest) message;
        OES1CallbackRequest data = OES1CallbackRequest.parseXml(callback.getCommand());
        System.out.println("Callback " + data.getId() + ": " + data.getProperties());
        byte[] answer = new OES1CallbackResponse(data.getId(), true, null).createXML();
        // The reply carries the callback's own serial number, and its OK result is for the same id
        // that came in.
        return new CallbackMessageResponse(callback.getSerialLong(), answer, new byte[0]);
      }
    };

    RemoteExecutor executor;
    try {
      executor = new RemoteExecutor(args[2], args[3], InetAddress.getByName(args[0]),
                                    Integer.parseInt(args[1]), callbacks);
    } catch (TPLoginException e) {
      System.err.println("Login refused: " + e.getMessage());
      System.exit(1);
      // The return after System.exit lets the compiler treat executor as definitely assigned
      // below.
      return;
    }

    String id = "request-" + System.currentTimeMillis();
    byte[] command = new OES1Request(id, args[4], args[5], keys, properties).createXML();
    MessageResponse response = executor.execute(
        new MessageRequest(command, new byte[0], new byte[0], new byte[0], new byte[0]));
    OES1Response answer = OES1Response.parseXml(response.getResponseMessage());
    System.out.println("Response " + answer.getId() + ": ok=" + answer.isOk() + ", keys=" + answer.getKeys());
    if (answer.getError() != null) {
      System.out.println("Error " + answer.getError().getCode() + ": " + answer.getError().getMessage());
    }
    executor.close();
  }
}
