/*
 * Contract for writing one string value as a named field into an Elasticsearch builder, with the
 * field name given by initialize.
 */
package org.apache.flume.sink.elasticsearch.serializer;

import java.io.IOException;

import org.apache.flume.Context;
import org.apache.flume.conf.Configurable;
import org.elasticsearch.common.xcontent.XContentBuilder;

public interface Serializer extends Configurable {
    public void initialize(Context context, String field);

    public void serializer(XContentBuilder builder, String data) throws IOException;

}
