/*
 * Base of every message on the stream and home of the two dispatchers that decode one. Each
 * message starts with a long serial: zero marks a control frame, positive the request/response
 * pair and negative the callback pair. providerReceive and serverReceive differ only in which side
 * of each pair they expect, so each end must call the one that matches its role.
 */
package so.oes1.cp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message of the stream oriented communication.
 */
public abstract class CommunicationMessage {
  
  public static final CommunicationMessage SHUTDOWNING_MESSAGE = new ShutdowningMessage();
  
  private static final boolean DEBUG = false;
  
  public abstract void sendMessage(DataOutputStream out) throws IOException;

  public static CommunicationMessage providerReceive(DataInputStream in) throws IOException {
    
    long serial = in.readLong();
    
    if (serial == 0) {
      // The second long separates the two control frames. For example, longs 0 then 7 give an
      // OKMessage for serial 7, while 0 then 0 give the shared shutdown instance.
      long answerSerial = in.readLong();
      if (answerSerial == 0) {
        // SHUTDOWNING
        return SHUTDOWNING_MESSAGE;
      } else {
        // ANSWER
        return new OKMessage(answerSerial);
      }
    }
    
    // positive serial: response to a request
    if (serial > 0) {
      return MessageResponse.receiveMessage(in, serial);
    }
    
    // negative serial: callback request
    return CallbackMessageRequest.receiveMessage(in, serial);
  }
  
  
  public static CommunicationMessage serverReceive(DataInputStream in) throws IOException {
    
    long serial = in.readLong();
    
    if (serial == 0) {
      long answerSerial = in.readLong();
      if (answerSerial == 0) {
        // SHUTDOWNING
        return SHUTDOWNING_MESSAGE;
      } else {
        // ANSWER
        return new OKMessage(answerSerial);
      }
    }
    
    // positive serial: request
    if (serial > 0) {
      return MessageRequest.receiveMessage(in, serial);
    }
    
    // negative serial: response to a callback request
    return CallbackMessageResponse.receiveMessage(in, serial);
  }
  
  public abstract Object getSerial();
  
}
