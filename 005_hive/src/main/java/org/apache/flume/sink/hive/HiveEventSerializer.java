package org.apache.flume.sink.hive;

import java.io.IOException;
import java.util.Collection;

import org.apache.flume.Event;
import org.apache.flume.conf.Configurable;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.hcatalog.streaming.HiveEndPoint;
import org.apache.hive.hcatalog.streaming.RecordWriter;
import org.apache.hive.hcatalog.streaming.StreamingException;
import org.apache.hive.hcatalog.streaming.TransactionBatch;

/**
 * Extends Configurable, so implementations get their settings through configure; both write
 * methods append records to an open TransactionBatch.
 */
public interface HiveEventSerializer extends Configurable {
  /**
   * Write the event to the TransactionBatch
   */
  public void write(TransactionBatch txnBatch, Event e)
          throws StreamingException, IOException, InterruptedException;

  /**
   * Batch write events to the TransactionBatch
   */
  public void write(TransactionBatch txnBatch, Collection<byte[]> events)
          throws StreamingException, IOException, InterruptedException;

  /**
   * Get a RecordWriter that can be used to communicate with Hive's Streaming API.
   * @param endPoint to connect to
   * @return RecordWriter
   * @throws StreamingException failed to create RecordWriter
   */
  public RecordWriter createRecordWriter(HiveEndPoint endPoint, HiveConf hiveConf)
          throws StreamingException, IOException, ClassNotFoundException;

  /**
   * Declares a plain Exception, so callers must handle any failure from converting eventDate.
   */
  public String getTimeString(String eventDate) throws Exception;
}
