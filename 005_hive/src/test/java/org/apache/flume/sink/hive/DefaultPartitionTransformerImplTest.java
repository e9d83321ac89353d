/*
 * Checks that the default partition transformer turns a date string into the epoch milliseconds of
 * that instant, written as a decimal string. It tests the default read pattern, a pattern set
 * under FROM_FORMAT, and input that does not match, which raises ParseException. Each test gets a
 * freshly configured transformer from transformer().
 */
package org.apache.flume.sink.hive;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.flume.Context;
import org.junit.Test;

public class DefaultPartitionTransformerImplTest {

  private static PartitionTransformer transformer(Context context) {
    PartitionTransformer transformer = new DefaultPartitionTransformerImpl();
    transformer.configure(context);
    return transformer;
  }

  @Test
  public void turnsADateOfTheDefaultFormatIntoEpochMillis() throws ParseException {
    long expected = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05").getTime();
    assertEquals(String.valueOf(expected), transformer(new Context()).transformDateTime("2024-03-05"));
  }

  @Test
  public void readsTheDateInTheConfiguredFromFormat() throws ParseException {
    Context context = new Context();
    context.put(DefaultPartitionTransformerImpl.FROM_FORMAT, "yyyyMMdd HH:mm");
    // Parsing the expected value with another pattern shows that only the instant counts, so
    // "20240305 17:45" and "2024-03-05 17:45" give the same millis.
    long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 17:45").getTime();
    assertEquals(String.valueOf(expected), transformer(context).transformDateTime("20240305 17:45"));
  }

  @Test(expected = ParseException.class)
  public void aDateThatDoesNotParseGivesParseException() throws ParseException {
    transformer(new Context()).transformDateTime("05/03/2024");
  }
}
