package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Signals that the server is shutting down (restarts)
 * There is no inputstream
 */
public class ShutdowningMessage extends CommunicationMessage {

  /** return 0 for shutdowning message - in th reciever thread, message is transformed
   * to CommunicationMessage.SHUTDOWNING_MESSAGE constant
   *  */
  public Object getSerial() {
    // The serial 0 marks the shutdown message.
    return new Long(0l);
  }

  public void sendMessage(DataOutputStream out) throws IOException {
    // Two zero longs, the same pair close() writes when the client ends.
    out.writeLong(0l);
    out.writeLong(0l);
  }
}
