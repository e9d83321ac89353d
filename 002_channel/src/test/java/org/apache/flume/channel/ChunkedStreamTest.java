/*
 * Runs the main methods of the two chunked streams on fixed files in the working directory.
 * ChunkedOutputStream.main turns each line of test.log into one block in a file named test. That
 * file is read back here until readBlock returns null. ChunkedInputStream.main must print only the
 * first block, captured by swapping System.out.
 */
package org.apache.flume.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ChunkedStreamTest {

  @Test
  public void mainsWriteEachLineOfTestLogAsABlockAndPrintTheFirst() throws IOException {
    Files.write(new File("test.log").toPath(), "first line\nsecond, with ü\n".getBytes(StandardCharsets.UTF_8));
    ChunkedOutputStream.main(new String[0]);

    // Blocks come back without their newline, and the ü stays two UTF-8 bytes.
    try (ChunkedInputStream in = new ChunkedInputStream(new FileInputStream("test"))) {
      assertArrayEquals("first line".getBytes(StandardCharsets.UTF_8), in.readBlock());
      assertArrayEquals("second, with ü".getBytes(StandardCharsets.UTF_8), in.readBlock());
      assertNull(in.readBlock());
    }

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      ChunkedInputStream.main(new String[0]);
    } finally {
      // Restores System.out even when main throws.
      System.setOut(out);
    }
    assertEquals("first line", new String(printed.toByteArray(), StandardCharsets.UTF_8).trim());
  }
}
