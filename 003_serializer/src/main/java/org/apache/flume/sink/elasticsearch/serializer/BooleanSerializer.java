/*
 * Writes a string into an Elasticsearch document as a boolean under a field name given at
 * initialization; configure reads nothing, so initialize must run before serializer.
 */
package org.apache.flume.sink.elasticsearch.serializer;

import java.io.IOException;

import org.apache.flume.Context;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class BooleanSerializer implements Serializer{
    /**
     * Key for every value written; it stays null until initialize sets it.
     */
    private String field;
    @Override
    public void configure(Context context) {
    }
    @Override
    public void initialize(Context context, String field) {

        this.field = field;
    }
    @Override
    public void serializer(XContentBuilder builder, String data) throws IOException {
        // null, empty, "false", "off", "no" and "0" (case-insensitive) map to false; anything else to true
        builder.field(field, null != data && !"false".equalsIgnoreCase(data)
                && !"off".equalsIgnoreCase(data) && !"no".equalsIgnoreCase(data)
                && !"0".equalsIgnoreCase(data) && !"".equalsIgnoreCase(data));
    }
}
