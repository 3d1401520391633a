/*
 * Holds the answer to a callback request: a serial, a response block and a whole-message signature
 * block. sendMessage writes the serial and then the two blocks, each gzip-compressed with a length
 * prefix. receiveMessage reads the two blocks back after serverReceive has read the serial and
 * found it negative.
 */
package so.oes1.cp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A callback response.
 */
public final class CallbackMessageResponse extends CommunicationMessage {

  /**
   * Serial
   */
  private long serial;
  
  /**
   * Response message.
   */
  private byte[] responseMessage;

  /**
   * Signature calculated over the entire message.
   */
  private byte[] entireSignature;

  public CallbackMessageResponse(long serial, byte[] responseMessage, byte[] entireSignature) {
    this.serial = serial;
    this.responseMessage = responseMessage;
    this.entireSignature = entireSignature;
  }

  public byte[] getResponseMessage() {
    return responseMessage;
  }
  
  public byte[] getEntireSignature() {
    return entireSignature;
  }

  public static CallbackMessageResponse receiveMessage(DataInputStream in, long serial) throws IOException {

    // Only zero or negative serials are accepted, matching the callback side of the numbering. A
    // positive serial throws RuntimeException before any block is read, so the blocks stay unread
    // in the stream.
    if (serial > 0) throw new RuntimeException("Asserttion error");
    byte[] responseMessage = CPBlockUtils.receiveGZMessage(in);
    byte[] entireSignature = CPBlockUtils.receiveGZMessage(in);
    return new CallbackMessageResponse(serial, responseMessage, entireSignature);

  }

  public void sendMessage(DataOutputStream out) throws IOException {
    out.writeLong(serial);
    CPBlockUtils.sendGZMessage(out, responseMessage);
    CPBlockUtils.sendGZMessage(out, entireSignature);
    out.flush();
  }
  
  public Object getSerial() {
    return new Long(serial);
  }

  /**
   * Streams only the response block, without the signature.
   */
  public InputStream getAsStream() {
    return new ByteArrayInputStream(responseMessage);
  }

  public void print() {
    System.out.print("\nResponse Message\n");
    printMessage(responseMessage);    
    System.out.print("\nEntire Message Signature\n");
    printMessage(entireSignature);
  }

  private void printMessage(byte[] message) {
    try {
      System.out.write(message);
    } catch(IOException eioe) {
      eioe.printStackTrace();
    }
  }
  
}
