/*
 * Exercises MemoryFileChannel through Flume transactions. The tests cover event order, the mf-
 * data files that last until a take commits, replay after restart with and without snappy
 * compression, waiting takes, rollback, the three capacity limits, applyToken, and the fail and
 * normal alarms. Each channel gets a fresh name and the folder as dataDir, with subqueueInterval 1
 * and keep-alive 0 unless a test overrides them.
 */
package org.apache.flume.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flume.ChannelException;
import org.apache.flume.ChannelFullException;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.event.EventBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryFileChannelTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A static counter, so channel names differ across tests in one JVM.
   */
  private static int channels = 0;

  private MemoryFileChannel start(String... settings) {
    Context context = new Context();
    context.put("dataDir", folder.getRoot().getPath());
    context.put("subqueueInterval", "1");
    context.put("keep-alive", "0");
    for (int i = 0; i < settings.length; i += 2) {
      context.put(settings[i], settings[i + 1]);
    }
    MemoryFileChannel channel = new MemoryFileChannel();
    channel.setName("mfc" + (++channels));
    channel.configure(context);
    channel.start();
    return channel;
  }

  /**
   * All bodies go in one transaction, which is rolled back and the exception rethrown, so a
   * failing put reaches the test.
   */
  private static void put(MemoryFileChannel channel, String... bodies) {
    Transaction tx = channel.getTransaction();
    tx.begin();
    try {
      for (String body : bodies) {
        channel.put(EventBuilder.withBody(body.getBytes(StandardCharsets.UTF_8)));
      }
      tx.commit();
    } catch (RuntimeException e) {
      tx.rollback();
      throw e;
    } finally {
      tx.close();
    }
  }

  private static List<String> take(MemoryFileChannel channel, int max) throws InterruptedException {
    // Pauses 10 ms before taking, longer than the configured subqueueInterval of 1. A null take
    // ends the loop early.
    Thread.sleep(10);
    List<String> bodies = new ArrayList<>();
    Transaction tx = channel.getTransaction();
    tx.begin();
    for (int i = 0; i < max; i++) {
      Event event = channel.take();
      if (event == null) {
        break;
      }
      bodies.add(new String(event.getBody(), StandardCharsets.UTF_8));
    }
    tx.commit();
    tx.close();
    return bodies;
  }

  /**
   * Counts only the channel's mf- files in dataDir.
   */
  private String[] files() {
    return folder.getRoot().list((dir, name) -> name.startsWith("mf-"));
  }

  @Test
  public void eventsReachTheTakerInOrderAndTheirFileStaysUntilTheTakeCommits() throws Exception {
    MemoryFileChannel channel = start();
    put(channel, "e1", "e2", "e3");
    put(channel, "e4");
    // Four events from two commits share one data file.
    assertEquals(1, files().length);
    assertEquals(Arrays.asList("e1", "e2", "e3", "e4"), take(channel, 10));
    // The file is gone once the take that drained it commits.
    assertEquals(0, files().length);
    channel.stop();
  }

  @Test
  public void aRestartReplaysTheFilesLeftInDataDir() throws Exception {
    // The same put, restart and take sequence runs for each compression type.
    for (String compression : new String[] {"none", "snappy"}) {
      MemoryFileChannel channel = start("compression-type", compression);
      put(channel, "r1", "r2");
      channel.stop();
      // The new channel uses the same dataDir. Replayed events r1 and r2 come before the new r3.
      MemoryFileChannel again = start("compression-type", compression);
      put(again, "r3");
      assertEquals(compression, Arrays.asList("r1", "r2", "r3"), take(again, 10));
      assertEquals(compression, 0, files().length);
      again.stop();
    }
  }

  @Test
  public void takersWaitOnAnEmptyChannelAndAnotherThreadsEventsStayTakeable() throws Exception {
    // With keep-alive 1, a take on an empty channel waits about a second, and at least 900 ms is
    // checked.
    MemoryFileChannel channel = start("keep-alive", "1");
    put(channel, "a1", "a2");
    assertEquals(Arrays.asList("a1", "a2"), take(channel, 2));
    long begin = System.currentTimeMillis();
    assertEquals(Collections.emptyList(), take(channel, 1));
    assertTrue(System.currentTimeMillis() - begin >= 900);
    Thread other;
    do {
      // a thread whose writer the channel's thread map lists after this thread's sealed one
      other = new Thread(() -> put(channel, "b1"));
    } while (other.getId() % 16 < 2);
    other.start();
    other.join();
    // The event put by the other thread can be taken by this thread.
    assertEquals(Collections.singletonList("b1"), take(channel, 1));
  }

  @Test
  public void aRollbackPutsBackTheEventsThatDrainedTheLastSubqueue() throws Exception {
    MemoryFileChannel channel = start();
    put(channel, "r1", "r2");
    Thread.sleep(10);
    Transaction tx = channel.getTransaction();
    tx.begin();
    channel.take();
    channel.take();
    // The rollback returns both taken events, so the next take sees them again in their order.
    tx.rollback();
    tx.close();
    assertEquals(Arrays.asList("r1", "r2"), take(channel, 10));
    assertEquals(0, files().length);
  }

  @Test
  public void transactionCapacityCapacityAndByteCapacityLimitPuts() throws Exception {
    // byteCapacityBufferPercentage 0 leaves all 1000 bytes for bodies.
    MemoryFileChannel channel = start("capacity", "3", "transactionCapacity", "2",
        "byteCapacity", "1000", "byteCapacityBufferPercentage", "0");
    try {
      // Three events in one transaction exceed transactionCapacity 2.
      put(channel, "a", "b", "c");
      fail("a put beyond transactionCapacity");
    } catch (ChannelException expected) {
      assertTrue(expected.getMessage().startsWith("Put queue"));
    }
    put(channel, "a", "b");
    put(channel, "c");
    try {
      // a, b and c already fill the capacity of 3.
      put(channel, "d");
      fail("a put beyond capacity");
    } catch (ChannelFullException expected) {
    }
    assertEquals(Arrays.asList("a", "b"), take(channel, 2));
    char[] big = new char[1100];
    Arrays.fill(big, 'x');
    try {
      // Taking two events freed count room, but a 1100-byte body exceeds byteCapacity 1000.
      put(channel, new String(big));
      fail("a put beyond byteCapacity");
    } catch (ChannelException expected) {
      assertTrue(expected.getMessage().contains("Byte capacity"));
    }
  }

  @Test
  public void applyTokenRefusesBelowAFifthOfByteCapacity() throws Exception {
    MemoryFileChannel channel = start("byteCapacity", "1000", "byteCapacityBufferPercentage", "0");
    assertTrue(channel.applyToken());
    char[] body = new char[850];
    Arrays.fill(body, 'x');
    put(channel, new String(body));
    // 850 bytes held leaves 150 bytes, below a fifth of 1000 (200), so the token is refused.
    assertFalse(channel.applyToken());
  }

  @Test
  public void theFailAlarmFollowsRepeatedFullConditionsAndTheNormalAlarmTheNextPut() throws Exception {
    // With capacity 1 and channelfullcount 2, the first full put raises no alarm and the second
    // raises the fail alarm.
    MemoryFileChannel channel = start("capacity", "1", "transactionCapacity", "1", "channelfullcount", "2");
    PrintStream err = System.err;
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    // Alarm lines are read from what reaches System.err, which is captured here.
    System.setErr(new PrintStream(logged, true, "UTF-8"));
    try {
      put(channel, "a");
      try {
        put(channel, "b");
      } catch (ChannelFullException expected) {
      }
      assertNull(alarm(logged));
      try {
        put(channel, "c");
      } catch (ChannelFullException expected) {
      }
      assertEquals("fail", alarm(logged));
      take(channel, 1);
      put(channel, "d");
      // The take frees room, and the next successful put logs the normal alarm.
      assertEquals("normal", alarm(logged));
    } finally {
      System.setErr(err);
    }
  }

  /**
   * Whichever alarm text appears last decides the result, and null means neither appeared.
   */
  private static String alarm(ByteArrayOutputStream logged) throws Exception {
    String log = logged.toString("UTF-8");
    int fail = log.lastIndexOf("Channel fail alarm");
    int normal = log.lastIndexOf("Channel normal alarm");
    if (fail < 0 && normal < 0) {
      return null;
    }
    return fail > normal ? "fail" : "normal";
  }
}
