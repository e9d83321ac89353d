/*
 * Contract for rewriting a partition date-time string into another string form, configured through
 * a Flume `Context`.
 */
package org.apache.flume.sink.hive;

import java.text.ParseException;

import org.apache.flume.conf.Configurable;

public interface PartitionTransformer extends Configurable {

  public String transformDateTime(String dateTimeStr) throws ParseException;
}
