package org.apache.flume.channel;

/**
 * Flume's channel counter with one more counter, channel.store.size: the bytes of the event
 * bodies that the channel holds.
 */
public class ChannelCounter extends org.apache.flume.instrumentation.ChannelCounter {

  private static final String COUNTER_CHANNEL_STORE_SIZE = "channel.store.size";

  public ChannelCounter(String name) {
    super(name, new String[] {COUNTER_CHANNEL_STORE_SIZE});
  }

  public long addToChannelStoreSize(long delta) {
    return addAndGet(COUNTER_CHANNEL_STORE_SIZE, delta);
  }

  public long getChannelStoreSize() {
    return get(COUNTER_CHANNEL_STORE_SIZE);
  }
}
