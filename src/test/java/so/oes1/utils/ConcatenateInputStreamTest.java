/*
 * Checks that ConcatenateInputStream reads and skips across a list of streams as one stream,
 * passing over empty ones, and refuses an empty list, and that FilesInputStream joins files in
 * list order but throws FileNotFoundException while reading when a file is missing.
 */
package so.oes1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConcatenateInputStreamTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static InputStream streams(String... parts) {
    List streams = new ArrayList();
    for (String part : parts) streams.add(new ByteArrayInputStream(part.getBytes()));
    return new ConcatenateInputStream(streams);
  }

  @Test
  public void readsAndSkipsAcrossStreams() throws IOException {
    InputStream in = streams("ab", "", "cdef", "g");
    assertEquals('a', in.read());
    assertEquals('b', in.read());
    assertEquals('c', in.read());
    assertEquals("defg", new String(in.readAllBytes()));
    assertEquals(-1, in.read());

    in = streams("abc", "", "defg", "hi");
    // Skipping 5 passes "abc" and the empty stream and takes "de", so "f" is next; after it only
    // "g" and "hi" remain, so skipping 10 returns 3.
    assertEquals(5, in.skip(5));
    assertEquals('f', in.read());
    assertEquals(3, in.skip(10));
    assertEquals(-1, in.read());
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesAnEmptyList() {
    new ConcatenateInputStream(new ArrayList());
  }

  @Test
  public void filesAreReadAsOneStream() throws IOException {
    File first = folder.newFile();
    File second = folder.newFile();
    Files.write(first.toPath(), "first,".getBytes());
    Files.write(second.toPath(), "second".getBytes());
    InputStream in = new FilesInputStream(new ArrayList(Arrays.asList(first, second)));
    assertEquals("first,second", new String(in.readAllBytes()));

    File missing = new File(folder.getRoot(), "missing");
    InputStream broken = new FilesInputStream(new ArrayList(Arrays.asList(first, missing, second)));
    // Building the stream with a missing file did not throw; the error only comes out while
    // reading.
    assertThrows(FileNotFoundException.class, () -> broken.readAllBytes());
  }
}
