/*
 * Holds one client request, made of command, document, document signature, audit information and
 * whole-message signature blocks, plus the serial that the matching MessageResponse carries back.
 * New outgoing requests draw their serial from a class-wide counter, while received ones keep the
 * serial that serverReceive read. sendMessage writes the serial and the five blocks in a fixed
 * order, and receiveMessage must read them in that same order, each block going through the size
 * checks and gzip coding of CPBlockUtils.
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
 * A message request 
 */
public class MessageRequest extends CommunicationMessage {
  
  /**
   * Shared instance with serial 0 and one-byte zero blocks. receiveMessage hands it back whenever
   * it is given serial 0, and then reads no body.
   */
  public static MessageRequest SHUTDOWNING_MESSAGE_REQUEST = 
      new MessageRequest(0, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0});
  
  /**
   * Counter shared by all instances. The synchronized increment gives each request from any thread
   * a distinct serial, starting at 1, so outgoing requests carry positive serials that
   * serverReceive routes to this class.
   */
  private static long lastSerial = 0;
  private static synchronized long getNextSerial() {
    return ++lastSerial;
  }
  
  /**
   * Serial number for match request/ response 
   */
  private long serial;
  
  /**
   * Command part of the message.
   */
  private byte[] command;
  
  /**
   * Document part of the message.
   */
  private byte[] document;

  /**
   * Document signature part of the message.
   */
  private byte[] documentSignature;

  /**
   * Audit information part of the message
   */
  private byte[] auditInfo;

  /**
   * Signature calculated over the entire message.
   */
  private byte[] entireSignature;

  public MessageRequest(byte[] command, 
                        byte[] document, 
                        byte[] documentSignature, 
                        byte[] auditInfo,
                        byte[] entireSignature)
  {
    // The next serial is taken before any field is set, so even a request that is never sent uses
    // up a number.
    this(getNextSerial(), command, document, documentSignature, auditInfo, entireSignature);
  }
  
  private MessageRequest(long serial, 
                         byte[] command, 
                         byte[] document, 
                         byte[] documentSignature, 
                         byte[] auditInfo,
                         byte[] entireSignature)
  {
    this.command = command;
    this.document = document;
    this.documentSignature = documentSignature;
    this.auditInfo = auditInfo;
    this.entireSignature = entireSignature;
    this.serial = serial;
  }

  public static MessageRequest receiveMessage(DataInputStream in, long serial) throws IOException {
    
    // serial 0 stands for the shutdown request, no body follows
    if (serial == 0) {
      return SHUTDOWNING_MESSAGE_REQUEST;
    }

    byte[] command = CPBlockUtils.receiveGZMessage(in);
    byte[] document = CPBlockUtils.receiveGZMessage(in);
    byte[] documentSignature = CPBlockUtils.receiveGZMessage(in);
    byte[] auditInfo = CPBlockUtils.receiveGZMessage(in);
    byte[] entireSignature = CPBlockUtils.receiveGZMessage(in);
    return new MessageRequest(serial, command, document, documentSignature, auditInfo,
                              entireSignature);

  }

  /**
   * A null block throws NullPointerException inside sendGZMessage after the serial and any earlier
   * blocks have already been written. The flush happens once, after all five blocks.
   */
  public void sendMessage(DataOutputStream out) throws IOException {
    out.writeLong(serial);
    CPBlockUtils.sendGZMessage(out, command);
    CPBlockUtils.sendGZMessage(out, document);
    CPBlockUtils.sendGZMessage(out, documentSignature);
    CPBlockUtils.sendGZMessage(out, auditInfo);
    CPBlockUtils.sendGZMessage(out, entireSignature);
    out.flush();
  }
  
  /**
   * Getters return the stored arrays themselves, so a caller's change to one alters this message.
   */
  public byte[] getAuditInfo() {
    return auditInfo;
  }
  
  public byte[] getCommand() {
    return command;
  }
  
  public byte[] getDocument() {
    return document;
  }
  
  public byte[] getDocumentSignature() {
    return documentSignature;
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
   * Concatenates all five blocks in wire order, with the signature last, into one stream.
   */
  public InputStream getAsStream() {
    List cs = new ArrayList();
    cs.add(new ByteArrayInputStream(command));
    cs.add(new ByteArrayInputStream(document));
    cs.add(new ByteArrayInputStream(documentSignature));
    cs.add(new ByteArrayInputStream(auditInfo));
    cs.add(new ByteArrayInputStream(entireSignature));
    return new ConcatenateInputStream(cs);
  }

  public void print() {
    System.out.print("\nCommand Message\n");
    printMessage(command);
    System.out.print("\nDocument Message\n");
    printMessage(document);
    System.out.print("\nDocument Signature Message\n");
    printMessage(documentSignature);
    System.out.print("\nAudit Info Message\n");
    printMessage(auditInfo);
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
