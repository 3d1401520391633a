package so.oes1.cp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Block utilities for the stream oriented communication.
 */
public class CPBlockUtils { 

  /**
   * Max input block accepted
   */
  private static int maximumAllowedInputBlock = 100000;
  
  /**
   * Set maximum incoming block byte size
   */
  public void setMaximumAllowedInputBlock(int max) {
    // The limit is static, so this setter changes it for every caller in the process, not just
    // this instance.
    maximumAllowedInputBlock = max;
  }
  
  /**
   * Max output block accepted
   */
  private static int maximumAllowedOutputBlock = 100000;
  
  /**
   * Set maximum output block byte size
   */
  public void setMaximumAllowedOutputBlock(int max) {
    maximumAllowedOutputBlock = max;
  }

  /**
   * Accept 3 times of output block as source size of the block to send 
   */
  private static int maximumAllowedSourceOutputBlock = 300000;
  
  /**
   * Set maximum source block byte size
   */
  public void setMaximumAllowedSourceOutputBlock(int max) {
    maximumAllowedSourceOutputBlock = max;
  }
  
  /**
   * Receive a GZ encoded message block.
   * @param in a stream from which will be received the message block.
   * @return decoded message
   */
  public static byte[] receiveGZMessage(DataInputStream in) throws IOException {

    // A block on the wire is a four-byte big-endian length followed by that many bytes of GZIP
    // data.
    int size = in.readInt();

    // The length is checked before the array is allocated, so a corrupt length cannot force a
    // large allocation. Negative lengths are rejected too.
    if (size < 0 || size > maximumAllowedInputBlock) {
      throw new RuntimeException("OES1: The block to receive is too big " + 
                                 maximumAllowedInputBlock + " bytes allowed, "+ size +
                                 " received");
    }

    byte[] encodedMessage = new byte[size];
      int int_offset = 0;
      int int_rem = size;
      // A single read may return fewer bytes than asked for, so this loops until the block is full
      // or the stream ends.
      int read = in.read(encodedMessage, int_offset, int_rem);
      while (read != -1) {
        int_rem -= read;
        int_offset += read;
        if (int_rem == 0) {
          break;
        }
        read = in.read(encodedMessage, int_offset, int_rem);
      }
      // The stream ended before the whole block arrived.
      if (int_rem != 0) {
        throw new IOException("GZ stream has been broken ");
      }

      GZIPInputStream decode_stream = new GZIPInputStream(new ByteArrayInputStream(encodedMessage));

      ByteArrayOutputStream decodedMessage = new ByteArrayOutputStream();

      byte[] buffer = new byte[256];
      int readBytes;
      while ( (readBytes = decode_stream.read(buffer)) > 0 ) {
        // This limits the decompressed size, because a small packed block can expand far beyond
        // its own length.
        if (decodedMessage.size() + readBytes > maximumAllowedSourceOutputBlock) {
          decode_stream.close();
          throw new RuntimeException("OES1: The decoded block received is too big " +
                                     maximumAllowedSourceOutputBlock + " bytes allowed");
        }
        decodedMessage.write(buffer,0, readBytes);
      }
      
      decode_stream.close();
      decodedMessage.close();

      return decodedMessage.toByteArray();
  }

  /**
   * Sends a GZ encoded message block.
   * @param output a stream into which will be sent the message block.
   * @param message message to GZ encode and send
   */
  public static void sendGZMessage(DataOutputStream output, byte[] message) throws IOException {

    // The source size is checked before compressing, and the packed size is checked again
    // afterwards.
    if (message.length > maximumAllowedSourceOutputBlock) {
      throw new RuntimeException("OES1: The block to send is too big "+ maximumAllowedSourceOutputBlock + " bytes allowed, "+
                                 message.length + " source bytes");
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    GZIPOutputStream zip_out_OS = new GZIPOutputStream(buffer);

    zip_out_OS.write(message);

    buffer.close();
    // Closing the GZIP stream writes its remaining data and trailer into buffer, so it must happen
    // before toByteArray.
    zip_out_OS.close();

    byte[] encoded_data = buffer.toByteArray();

    // If the send fails here, nothing has been written to output, because the length is only
    // written below.
    if (encoded_data.length > maximumAllowedOutputBlock) {
      throw new RuntimeException("OES1: The block to send is too big "+ maximumAllowedOutputBlock + " bytes allowed, "+
                                 message.length + " source bytes, "+
                                 encoded_data.length + " packed bytes");
    }

    output.writeInt(encoded_data.length);
    output.write(encoded_data);

  }

}
