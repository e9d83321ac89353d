/*
 * Turns a date-time string written in a configurable pattern (by default `yyyy-MM-dd`) into epoch
 * milliseconds, returned as a decimal string. `configure` must run first, because it sets the
 * input pattern.
 */
package org.apache.flume.sink.hive;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.flume.Context;

public class DefaultPartitionTransformerImpl implements PartitionTransformer {

  public static final String FROM_FORMAT = "transformer.fromFormat";

  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

  private String fromFormatStr;

  private static final String TO_FORMAT_STR = "yyyy-MM-dd HH:mm:ss.SSS";

  @Override
  public String transformDateTime(String dateTimeStr) throws ParseException {
    DateFormat fromFormat = new SimpleDateFormat(fromFormatStr);
    DateFormat toFormat = new SimpleDateFormat(TO_FORMAT_STR);
    Date date = fromFormat.parse(dateTimeStr);
    // Formats the parsed Date into the pattern `Timestamp.valueOf` accepts, then returns its
    // `getTime()` value. Both steps use the JVM's default time zone.
    return String.valueOf((Timestamp.valueOf(toFormat.format(date))).getTime());
  }

  @Override
  public void configure(Context context) {
    fromFormatStr = context.getString(FROM_FORMAT, DEFAULT_DATE_FORMAT);
  }
}
