/*
 * Reads a list of files as one continuous stream, opening each file only when the inherited read
 * or skip logic exhausts the previous one.
 */
package so.oes1.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Concatenates the contents of a list of files.
 *
 */
public class FilesInputStream extends ConcatenateInputStream {

  private List files;

  /**
   * The caller's list is emptied from the front as files are opened.
   */
  public FilesInputStream(List files) throws java.io.FileNotFoundException {
    this.files = files;
    if (this.files.isEmpty()) throw new IllegalArgumentException("List is empty!");
    is = new FileInputStream((File)this.files.remove(0));
  }

  protected InputStream getNextStream() throws FileNotFoundException {
    if (files.isEmpty()) return null;
    // Opened lazily, so a missing later file throws only once reading reaches it.
    return new FileInputStream((File)files.remove(0));
  }

}
