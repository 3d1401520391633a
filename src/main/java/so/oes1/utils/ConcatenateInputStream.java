package so.oes1.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Concatenates streams. The current stream is read, and at the end,
 * next stream from list is opened. Method getNextStream (which can be overriden) gets the
 * next stream. If null is returned, there are no more streams.
 *
 */
public class ConcatenateInputStream extends InputStream {

  private List streams;

  InputStream is;

  /**
   * For subclasses, which must set is themselves and override getNextStream.
   */
  public ConcatenateInputStream() {

  }

  public ConcatenateInputStream(List streams) {
    this.streams = streams;
    // The list is consumed: each stream is removed from it once it is reached.
    if (this.streams.isEmpty()) throw new IllegalArgumentException("List is empty!");
    this.is = (InputStream)this.streams.remove(0);
  }

  protected InputStream getNextStream() throws IOException {
    if (streams.isEmpty()) return null;
    return (InputStream)streams.remove(0);
  }

  public int read() throws IOException {
    int result = is.read();
    if (result == -1) {
      InputStream next = getNextStream();
      if (next != null) {
        is.close();
        is = next;
        // Recursing skips any number of empty streams in a row, one stack frame each. -1 is
        // returned only after the last stream.
        result = read();
      }
    }
    return result;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int result = is.read(b, off, len);
    if (result == -1) {
      InputStream next = getNextStream();
      if (next != null) {
        is.close();
        is = next;
        // A short read is not continued into the next stream. Only the end of a stream moves on to
        // the next one.
        result = read(b, off, len);
      }
    }
    return result;
  }

  public long skip(long n) throws IOException {
    long result = is.skip(n);
    // Streams may skip less than asked, so the rest is skipped from the same stream first.
    if (result > 0 && result < n) return result + skip(n - result); // the current stream may hold more
    if (result < n) {
      InputStream next = getNextStream();
      if (next != null) {
        is.close();
        is = next;
	//remove the result - skip in next file
        result += skip(n - result);
      }
    }
    return result;
  }

  /**
   * A mark could not span the switch to another stream.
   */
  public boolean markSupported() {
    return false;
  }

  public void close() throws IOException {
    // Only the current stream is closed. Streams still in the list are left as they are.
    is.close();
  }

}
