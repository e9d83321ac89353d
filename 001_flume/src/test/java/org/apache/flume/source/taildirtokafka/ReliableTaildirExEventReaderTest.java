/*
 * Drives ReliableTaildirExEventReader over files in a temporary folder and checks the Kafka
 * records it builds. The checks cover line splitting, truncation, byte offsets, backing off from a
 * partial line, rereading until commit, group headers choosing topic and partition, metric-log
 * filtering, and recovery of a corrupt position file from its backup. Each read takes the first
 * entry that updateTailFiles lists and asks for up to 100 records.
 */
package org.apache.flume.source.taildirtokafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReliableTaildirExEventReaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Rows are file groups and columns are header keys. The table stays empty unless a test fills
   * it.
   */
  private final Table<String, String, String> headers = HashBasedTable.create();

  private File write(String name, String text) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * There is one group, g1, matching the .log files of the folder. lineMaxLength 40 equals the
   * length of longLine.
   */
  private ReliableTaildirExEventReader reader(boolean metricLog) throws IOException {
    return new ReliableTaildirBuilder.Builder()
        .setFilePaths(Collections.singletonMap("g1", folder.getRoot() + "/.*\\.log"))
        .setHeaderTable(headers)
        .setPositionFilePath(folder.getRoot() + "/pos.json")
        .setPositionFileBackupPath(folder.getRoot() + "/backup.json")
        .setAddByteOffset(true)
        .setLineMaxLength(40)
        .setMetricLog(metricLog)
        .build();
  }

  private static List<ProducerRecord<String, byte[]>> read(ReliableTaildirExEventReader reader,
      boolean backoffWithoutNL, boolean hasTimestamp) throws IOException {
    reader.setCurrentFile(reader.getTailFiles().get(reader.updateTailFiles(false).get(0)));
    return reader.readProducerRecords(100, backoffWithoutNL, hasTimestamp, "topic", null);
  }

  private static List<String> values(List<ProducerRecord<String, byte[]>> records) {
    List<String> values = new ArrayList<>();
    for (ProducerRecord<String, byte[]> record : records) {
      values.add(new String(record.value(), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static String header(ProducerRecord<String, byte[]> record, String key) {
    return new String(record.headers().lastHeader(key).value(), StandardCharsets.UTF_8);
  }

  @Test
  public void readsLinesWithoutTheirEndsCutAtLineMaxLengthAndWaitsForAPartialLine() throws IOException {
    // This line is exactly 40 characters, so the "abc" written after it is consumed but cut off.
    String longLine = "0123456789012345678901234567890123456789";
    write("a.log", "one\r\ntwo\n" + longLine + "abc\npartial");
    ReliableTaildirExEventReader reader = reader(false);

    List<ProducerRecord<String, byte[]>> records = read(reader, true, false);
    assertEquals(Arrays.asList("one", "two", longLine), values(records));
    // "one\r\n" is 5 bytes and "two\n" is 4, so the third line starts at offset 9.
    assertEquals("9", header(records.get(2), "byteoffset"));
    assertEquals("topic", records.get(0).topic());

    // Without a commit, the next read starts from the committed position again and returns the
    // same lines.
    assertEquals(values(records), values(read(reader, true, false)));
    reader.commit();
    // After the commit, a read with backoff off also returns the unterminated last line.
    assertEquals(Collections.singletonList("partial"), values(read(reader, false, false)));
  }

  @Test
  public void aGroupsHeadersChooseTopicAndPartitionAndTravelAsRecordHeaders() throws IOException {
    // The settings with the kafka.producer. prefix pick the topic and partition, and "app" travels
    // as a record header.
    headers.put("g1", "kafka.producer.topic", "group-topic");
    headers.put("g1", "kafka.producer.partition.id", "0");
    headers.put("g1", "app", "demo");
    write("a.log", "line\n");

    ProducerRecord<String, byte[]> record = read(reader(false), true, false).get(0);
    assertEquals("group-topic", record.topic());
    assertEquals(Integer.valueOf(0), record.partition());
    assertEquals("demo", header(record, "app"));
  }

  @Test
  public void metricLogKeepsOnlyTheMetricsFieldAndHasTimestampAppendsTheTime() throws IOException {
    // Only the first of the three lines yields a record. Its JSON comes back with its space
    // removed and a SourceTimestamp field appended.
    write("m.log", "a|b|c|flume current metrics: {\"x\": 1}\nplain line\na|flume current metrics: {}\n");

    List<String> values = values(read(reader(true), true, true));
    assertEquals(1, values.size());
    assertTrue(values.get(0), values.get(0).matches("\\{\"x\":1},\"SourceTimestamp\":\\d+"));
  }

  @Test
  public void aCorruptPositionFileIsRestoredFromItsBackup() throws Exception {
    File log = write("a.log", "old\nnew\n");
    // Reads the inode through the unix attribute view, so this needs a file system that supports
    // it.
    long inode = (long) Files.getAttribute(log.toPath(), "unix:ino");
    // The backup's pos 4 points just past "old\n".
    write("backup.json", "[{\"inode\":" + inode + ",\"pos\":4,\"file\":\"" + log.getAbsolutePath() + "\"}]");
    write("pos.json", "not json");
    try {
      // The first construction meets the unreadable pos.json and throws an IOException. A second
      // construction is then expected to succeed from the backup.
      reader(false);
      fail("the reader goes on only after a restart");
    } catch (IOException expected) {
    }
    // Reading resumes at offset 4, so only "new" is returned.
    assertEquals(Collections.singletonList("new"), values(read(reader(false), true, false)));
  }
}
