/*
 * Holds a callback request, which travels the opposite way to an ordinary request: a serial plus
 * command, callback and whole-message signature blocks. sendMessage writes the serial as a long
 * and then each block gzip-compressed with a length prefix through CPBlockUtils. receiveMessage
 * reads the three blocks back in that same order, after the dispatcher in CommunicationMessage has
 * already read the serial, found it negative and handed it in.
 */
package so.oes1.cp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import so.oes1.utils.ConcatenateInputStream;

/** 
 * A callback request. It is like a command but goes backward to callback channel
 */
public class CallbackMessageRequest extends CommunicationMessage {

  /**
   * Serial number for match request/ response 
   */
  private long serial;

  /**
   * Command part of the message.
   */
  private byte[] command;
  
  /**
   * Callback part of the message.
   */
  private byte[] callback;

  /**
   * Signature calculated over the entire message.
   */
  private byte[] entireSignature;

  public CallbackMessageRequest(long serial,  
                         byte[] command, 
                         byte[] callback,
                         byte[] entireSignature)
  {
    this.command = command;
    this.callback = callback;
    this.entireSignature = entireSignature;
    this.serial = serial;
  }

  /**
   * Reads exactly three blocks and no serial. Each block passes the CPBlockUtils size limits, so
   * an oversized block throws RuntimeException and a stream that ends early throws IOException.
   */
  public static CallbackMessageRequest receiveMessage(DataInputStream in, long serial) throws IOException {

    byte[] command = CPBlockUtils.receiveGZMessage(in);
    byte[] callback = CPBlockUtils.receiveGZMessage(in);
    byte[] entireSignature = CPBlockUtils.receiveGZMessage(in);
    return new CallbackMessageRequest(serial, command, callback, entireSignature);

  }

  public void sendMessage(DataOutputStream out) throws IOException {
    out.writeLong(serial);
    CPBlockUtils.sendGZMessage(out, command);
    CPBlockUtils.sendGZMessage(out, callback);
    CPBlockUtils.sendGZMessage(out, entireSignature);
    out.flush();
  }
  
  public byte[] getCommand() {
    return command;
  }
  
  public byte[] getCallback() {
    return callback;
  }

  public byte[] getEntireSignature() {
    return entireSignature;
  }

  public long getSerialLong() {
    return serial;
  }
  
  public Object getSerial() {
    return new Long(serial);
  }

  /**
   * Joins only the command and callback blocks, in that order; the signature is not part of the
   * stream.
   */
  public InputStream getAsStream() {
    List cs = new ArrayList();
    cs.add(new ByteArrayInputStream(command));
    cs.add(new ByteArrayInputStream(callback));
    return new ConcatenateInputStream(cs);
  }

  public void print() {
    System.out.print("\nCommand Message\n");
    printMessage(command);    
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
