/*
 * Tests DorisSink against a database reached over the MySQL JDBC driver. configureSink recreates
 * two tables of four string columns, drops the two late tables, and configures one shared sink
 * over a memory channel with batch size 2 and roll schedule 2. deliver puts lines whose topic
 * header names the target table and calls process once. rows reads back msg and whether
 * create_time and msg_time are empty, and awaitRows polls rows for up to 10 seconds for lines
 * written later.
 */
package org.apache.flume.sink.ezdb.dataprocess;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the MariaDB of bin/start-mariadb.sh, standing in for Doris, with its database ezdb.
 */
public class DorisSinkTest {

  private static final String URL = "jdbc:mysql://localhost:3306/ezdb?useSSL=false&allowPublicKeyRetrieval=true";

  private static DorisSink sink;
  private static Channel channel;

  @BeforeClass
  public static void configureSink() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL, "ezdb", "ezdb");
        Statement statement = connection.createStatement()) {
      for (String table : new String[] {"sink_test_cols", "sink_test_keys"}) {
        statement.execute("DROP TABLE IF EXISTS " + table);
        statement.execute("CREATE TABLE " + table
            + " (level VARCHAR(16), msg VARCHAR(64), create_time VARCHAR(32), msg_time VARCHAR(32))");
      }
      // The late tables start missing, so the first writes to them fail.
      statement.execute("DROP TABLE IF EXISTS sink_test_late_cols, sink_test_late_keys");
    }
    Context context = new Context();
    context.put("ezdb.netAddr", URL);
    context.put("ezdb.userName", "ezdb");
    context.put("ezdb.passwd", "ezdb");
    context.put("ezdb.schema.status", "on");
    // Entries are separated by ';'. A table with ':' lists its columns, and one without takes the
    // JSON keys.
    context.put("sysName.list", "sink_test_cols:level,msg,create_time,msg_time;sink_test_keys;"
        + "sink_test_late_cols:level,msg,create_time,msg_time;sink_test_late_keys");
    context.put("ezdb.batchSize", "2");
    context.put("ezdb.rollschedule", "2");
    sink = new DorisSink();
    Configurables.configure(sink, context);
    channel = new MemoryChannel();
    Configurables.configure(channel, new Context());
    sink.setChannel(channel);
  }

  private static void deliver(String table, String... lines) throws Exception {
    Transaction tx = channel.getTransaction();
    tx.begin();
    for (String line : lines) {
      channel.put(EventBuilder.withBody(line.getBytes(StandardCharsets.UTF_8),
          Collections.singletonMap("topic", table)));
    }
    tx.commit();
    tx.close();
    sink.process();
  }

  private static List<String> rows(String table, String level) throws Exception {
    try (Connection connection = DriverManager.getConnection(URL, "ezdb", "ezdb");
        PreparedStatement statement = connection.prepareStatement(
            "SELECT msg, create_time, msg_time FROM " + table + " WHERE level = ? ORDER BY msg")) {
      statement.setString(1, level);
      List<String> rows = new ArrayList<>();
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          // Keeps only whether the two time columns are empty, because the sink fills them with
          // changing values for the JSON lines.
          rows.add(result.getString(1) + "|" + result.getString(2).isEmpty() + "|" + result.getString(3).isEmpty());
        }
      }
      return rows;
    }
  }

  private static List<String> awaitRows(String table, String level, int count) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    List<String> rows = rows(table, level);
    while (rows.size() < count && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      rows = rows(table, level);
    }
    return rows;
  }

  @Test
  public void aFullBatchOfLinesLandsAtOnceAsRowsOfTheListedColumns() throws Exception {
    // Two lines reach batchSize 2 and land during this process call. The JSON line gets both times
    // and the tab line gets neither.
    deliver("sink_test_cols", "{\"level\":\"BATCH\",\"msg\":\"j1\"}", "level=BATCH\tmsg=t1");
    assertEquals(2, rows("sink_test_cols", "BATCH").size());
    assertEquals("j1|false|false", rows("sink_test_cols", "BATCH").get(0));
    assertEquals("t1|true|true", rows("sink_test_cols", "BATCH").get(1));
  }

  @Test
  public void fewerLinesLandWithinTheRollSchedule() throws Exception {
    // A single line stays below batchSize and lands only after the roll schedule, so the rows are
    // awaited.
    deliver("sink_test_cols", "{\"level\":\"TIMER\",\"msg\":\"j2\",\"create_time\":\"2024-01-02 03:04:05\"}");
    assertEquals(Collections.singletonList("j2|false|false"), awaitRows("sink_test_cols", "TIMER", 1));
  }

  @Test
  public void aTableListedWithoutColumnsTakesTheJsonKeysAsColumns() throws Exception {
    deliver("sink_test_keys", "{\"level\":\"KEYS\",\"msg\":\"k1\"}");
    assertEquals(Collections.singletonList("k1|false|false"), awaitRows("sink_test_keys", "KEYS", 1));
  }

  @Test
  public void aTabLineLandsWithItsEmptyValuesAndWithoutItsSystemName() throws Exception {
    deliver("sink_test_keys", "level=TABS\tmsg=\tcreate_time=c\tmsg_time=m\tsystemName=app");
    // msg is stored empty, and the systemName key is not written as a column.
    assertEquals(Collections.singletonList("|false|false"), awaitRows("sink_test_keys", "TABS", 1));
  }

  @Test
  public void rowsThatTheDatabaseRefusedLandOnceItTakesThem() throws Exception {
    deliver("sink_test_late_cols", "{\"level\":\"LATE\",\"msg\":\"c1\"}", "{\"level\":\"LATE\",\"msg\":\"c2\"}");
    deliver("sink_test_late_keys", "{\"level\":\"LATE\",\"msg\":\"k1\"}");
    deliver("sink_test_keys", "{\"level\":\"LATE\",\"msg\":\"k2\"}");
    // Waits past the roll schedule so the writes to the missing tables fail before the tables are
    // created.
    Thread.sleep(3000);
    try (Connection connection = DriverManager.getConnection(URL, "ezdb", "ezdb");
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE sink_test_late_cols LIKE sink_test_cols");
      statement.execute("CREATE TABLE sink_test_late_keys LIKE sink_test_cols");
    }
    assertEquals(Arrays.asList("c1|false|false", "c2|false|false"), awaitRows("sink_test_late_cols", "LATE", 2));
    assertEquals(Collections.singletonList("k1|false|false"), awaitRows("sink_test_late_keys", "LATE", 1));
    // The table that existed all along got its row regardless of the failures.
    assertEquals(Collections.singletonList("k2|false|false"), rows("sink_test_keys", "LATE"));
  }

  @Test
  public void aLineForATableNotListedIsDroppedAndTheOthersStillLand() throws Exception {
    // This table is not in sysName.list, so its line is dropped while the sink keeps working.
    deliver("sink_test_unlisted", "{\"level\":\"DROP\",\"msg\":\"d1\"}");
    deliver("sink_test_keys", "{\"level\":\"DROP\",\"msg\":\"d2\"}");
    assertEquals(Collections.singletonList("d2|false|false"), awaitRows("sink_test_keys", "DROP", 1));
  }
}
