/*
 * Checks that BooleanSerializer writes a string as a JSON boolean field named "enabled". "yes" and
 * "1" give true. null, the empty string, "false", "FALSE", "off", "No" and "0" give false.
 */
package org.apache.flume.sink.elasticsearch.serializer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.flume.Context;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.junit.Test;

public class BooleanSerializerTest {

  /**
   * Wraps the single field in one object, so the whole output is {"enabled":...}.
   */
  private static String serialize(String data) throws IOException {
    Serializer serializer = new BooleanSerializer();
    serializer.configure(new Context());
    serializer.initialize(new Context(), "enabled");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XContentBuilder builder = XContentFactory.jsonBuilder(out);
    builder.startObject();
    serializer.serializer(builder, data);
    builder.endObject();
    builder.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void writesTheStringAsABooleanField() throws IOException {
    assertEquals("{\"enabled\":true}", serialize("yes"));
    assertEquals("{\"enabled\":true}", serialize("1"));
  }

  @Test
  public void writesFalseForNullEmptyAndTheFalseWords() throws IOException {
    for (String data : new String[] {null, "", "false", "FALSE", "off", "No", "0"}) {
      // The input serves as the assertion message, so a failure names its case, with "null" for
      // null.
      assertEquals(String.valueOf(data), "{\"enabled\":false}", serialize(data));
    }
  }
}
