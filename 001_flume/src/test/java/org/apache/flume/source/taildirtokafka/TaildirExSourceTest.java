/*
 * Tests TaildirExSource end to end. Each test configures a source over the .log files of a
 * temporary folder and runs process. It then reads the topic back with a read_committed consumer
 * and compares the sorted values together with their app and byteoffset headers. Extra key and
 * value pairs passed to start are applied over the defaults.
 */
package org.apache.flume.source.taildirtokafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.flume.Context;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the Kafka broker of bin/start-kafka.sh on 127.0.0.1:9092.
 */
public class TaildirExSourceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test method, so each test writes to its own topic.
   */
  private final String topic = "taildir-test-" + System.currentTimeMillis();

  /**
   * Each run starts a new source, which then resumes from the position file left by the previous
   * run.
   */
  private void runOnce() {
    TaildirExSource source = start();
    source.process();
    source.stop();
  }

  /**
   * Settings come in key and value pairs. An odd count would index past the end of the array.
   */
  private TaildirExSource start(String... settings) {
    Context context = new Context();
    context.put("filegroups", "g1");
    context.put("filegroups.g1", folder.getRoot() + "/.*\\.log");
    context.put("headers.g1.app", "demo");
    context.put("positionFile", folder.getRoot() + "/position/taildir_position.json");
    context.put("byteOffsetHeader", "true");
    context.put("kafka.producer.bootstrap.servers", "127.0.0.1:9092");
    context.put("kafka.producer.security.protocol", "PLAINTEXT");
    context.put("kafka.producer.topic", topic);
    // The transactional id reuses the topic name, so it differs between tests.
    context.put("kafka.producer.transactional.id", topic);
    for (int i = 0; i < settings.length; i += 2) {
      context.put(settings[i], settings[i + 1]);
    }
    TaildirExSource source = new TaildirExSource();
    source.setName(topic);
    Configurables.configure(source, context);
    MemoryChannel channel = new MemoryChannel();
    Configurables.configure(channel, new Context());
    ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
    selector.setChannels(Collections.singletonList(channel));
    // The source is given a channel processor over one memory channel before it starts.
    source.setChannelProcessor(new ChannelProcessor(selector));
    source.start();
    return source;
  }

  private List<String> consume(int expected) {
    Properties props = new Properties();
    props.put("bootstrap.servers", "127.0.0.1:9092");
    // Only records from committed transactions are returned.
    props.put("isolation.level", "read_committed");
    try (KafkaConsumer<String, byte[]> consumer =
        new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
      TopicPartition partition = new TopicPartition(topic, 0);
      consumer.assign(Collections.singletonList(partition));
      consumer.seekToBeginning(Collections.singletonList(partition));
      List<String> lines = new ArrayList<>();
      // Waits at most 20 seconds for the expected number of records.
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end && lines.size() < expected) {
        for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
          lines.add(new String(record.value(), StandardCharsets.UTF_8)
              + " app=" + new String(record.headers().lastHeader("app").value(), StandardCharsets.UTF_8)
              + " byteoffset=" + new String(record.headers().lastHeader("byteoffset").value(), StandardCharsets.UTF_8));
        }
      }
      // One more poll catches surplus records and marks them "unexpected", so any duplicate breaks
      // the equality check.
      consumer.poll(Duration.ofMillis(1000)).forEach(record -> lines.add("unexpected " + new String(record.value())));
      // Sorted because records from different files arrive in no fixed order.
      Collections.sort(lines);
      return lines;
    }
  }

  @Test
  public void sendsEachNewLineOnceAndResumesFromThePositionFile() throws Exception {
    File a = new File(folder.getRoot(), "a.log");
    Files.write(a.toPath(), "a1\na2\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder.getRoot(), "b.log").toPath(), "b1\n".getBytes(StandardCharsets.UTF_8));
    // c.txt does not match .*\.log, so its line must never appear.
    Files.write(new File(folder.getRoot(), "c.txt").toPath(), "c1\n".getBytes(StandardCharsets.UTF_8));
    runOnce();
    // The second run resumes after "a1\na2\n", so a3 carries offset 6.
    Files.write(a.toPath(), "a3\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    runOnce();

    assertEquals(Arrays.asList("a1 app=demo byteoffset=0", "a2 app=demo byteoffset=3",
        "a3 app=demo byteoffset=6", "b1 app=demo byteoffset=0"), consume(4));
  }

  @Test
  public void aTimeOffsetKeepsTheReaderWhileTheNextPathIsMissingAndClosesItOnceReplaced() throws Exception {
    // Waits while the clock is in the last 15 seconds of a minute, so the first process call runs
    // before the minute ends.
    while (System.currentTimeMillis() % 60000 > 45000) {
      Thread.sleep(1000);
    }
    // Gives the start of the next minute in milliseconds. For example, 12:00:30 gives 12:01:00.
    long next = System.currentTimeMillis() / 60000 * 60000 + 60000;
    SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
    File first = new File(folder.getRoot(), minute.format(new Date(next - 60000)) + "/a.log");
    first.getParentFile().mkdirs();
    Files.write(first.toPath(), "m1\n".getBytes(StandardCharsets.UTF_8));
    // idleTimeout of 10 minutes keeps the first file from being closed for idleness during the
    // test.
    TaildirExSource source = start("filegroups.g1", folder.getRoot() + "/${yyyyMMddHHmm}/.*\\.log",
        "timeoffset", "M-0", "idleTimeout", "600000");
    source.process();

    // This wakes 3 seconds into the next minute, whose directory does not exist. The reader keeps
    // the first file open and picks up m2.
    Thread.sleep(next + 3000 - System.currentTimeMillis());
    Files.write(first.toPath(), "m2\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    source.process();
    assertTrue(isOpen(first));

    // This directory is named for the minute after next.
    File third = new File(folder.getRoot(), minute.format(new Date(next + 60000)) + "/b.log");
    third.getParentFile().mkdirs();
    Files.write(third.toPath(), "m3\n".getBytes(StandardCharsets.UTF_8));
    // This wakes 4 seconds into that minute, whose directory now exists, so the first file is
    // expected to be closed.
    Thread.sleep(next + 64000 - System.currentTimeMillis());
    source.process();
    assertFalse(isOpen(first));
    source.stop();

    assertEquals(Arrays.asList("m1 app=demo byteoffset=0", "m2 app=demo byteoffset=3",
        "m3 app=demo byteoffset=0"), consume(3));
  }

  /**
   * Looks through /proc/self/fd, so this works only on Linux.
   */
  private static boolean isOpen(File file) throws IOException {
    Path path = file.getCanonicalFile().toPath();
    try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path descriptor : descriptors) {
        try {
          if (Files.readSymbolicLink(descriptor).equals(path)) {
            return true;
          }
        } catch (IOException closedMeanwhile) {
        }
      }
    }
    return false;
  }
}
