/*
 * Builds Kafka producer settings from a Flume context, creates the producer from them, and turns a
 * map of event headers into Kafka record headers. getKafkaProperties supplies the input for
 * initProducer. generateKafkaHeaders stands alone, and no method keeps state.
 */
package org.apache.flume.source.taildirtokafka;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.flume.Context;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;

public class KafkaUtil {

    /**
     * The defaults of KafkaConstants, then every kafka.producer.* setting over them with the
     * prefix stripped; bootstrap.servers comes from the context alone.
     */
    public static Properties getKafkaProperties(Context context) {
        Properties kafkaProps = new Properties();
        kafkaProps.put(KafkaConstants.KEY_SERIALIZER_KEY, KafkaConstants.DEFAULT_KEY_SERIALIZER);
        kafkaProps.put(KafkaConstants.MESSAGE_SERIALIZER_KEY, KafkaConstants.DEFAULT_MESSAGE_SERIALIZER);
        kafkaProps.put(KafkaConstants.REQUIRED_ACKS_KEY, KafkaConstants.DEFAULT_REQUIRED_ACKS);
        // The boolean default is stored in its String form, like a setting read from the context.
        kafkaProps.put(KafkaConstants.ENABLE_IDEMPOTENCE, String.valueOf(KafkaConstants.DEFAULT_ENABLE_IDEMPOTENCE));
        kafkaProps.put(KafkaConstants.TRANSACTIONAL_ID, KafkaConstants.DEFAULT_TRANSACTIONAL_ID);
        kafkaProps.put(KafkaConstants.SECURITY_PROTOCOL, KafkaConstants.DEFAULT_SECURITY_PROTOCOL);
        kafkaProps.put(KafkaConstants.KERBEROS_SERVICE_NAME, KafkaConstants.DEFAULT_KERBEROS_SERVICE_NAME);
        // This runs after the defaults, so a context value with the same key replaces a default
        // above. For example, a configured value for REQUIRED_ACKS_KEY wins over
        // DEFAULT_REQUIRED_ACKS.
        kafkaProps.putAll(context.getSubProperties(KafkaConstants.PROPERTY_PREFIX));
        return kafkaProps;
    }

    /**
     * Each call creates a new producer, which the caller must close.
     */
    public static KafkaProducer<String, byte[]> initProducer(Properties kafkaProps) {
        return new KafkaProducer<>(kafkaProps);
    }

    public static List<Header> generateKafkaHeaders(Map<String, String> headers) {
        List<Header> kafkaHeaders = new ArrayList<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Keeps the map's iteration order. Each value is encoded as UTF-8, so a null value
            // fails on getBytes.
            kafkaHeaders.add(new RecordHeader(header.getKey(), header.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        return kafkaHeaders;
    }
}
