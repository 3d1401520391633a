/*
 * Acknowledges a message by its serial, written as a zero long followed by that serial, so the
 * receiving dispatcher reads it as a control frame.
 */
package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * OK (ACK) for the command.
 */
public class OKMessage extends CommunicationMessage {

  private long serial;
  
  public OKMessage(long serial) {
    this.serial = serial; 
  }
  
  public Object getSerial() {
    return new Long(serial);
  }

  /**
   * An OKMessage for serial 0 writes two zero longs, which both dispatchers read as shutdown.
   */
  public void sendMessage(DataOutputStream out) throws IOException {
    out.writeLong(0);
    out.writeLong(serial);
    out.flush();
  }

  public static OKMessage forMessage(CommunicationMessage msg) {
    return new OKMessage(((Long) msg.getSerial()).longValue());
  }
  
}
