/*
 * Holds processed object keys in a concurrent set and the read position in a private tracker
 * object, writing nothing outside the process. The tracker is created on first request and kept
 * until close or resetPositionTracker drops it, after which the next request starts again from
 * position zero. init must run before the key methods, since it creates the set.
 */
package org.apache.flume.source.s3;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flume.Context;
import org.apache.flume.serialization.PositionTracker;

/**
 * Keeps the processed object keys and the read position in memory; both are lost with the JVM.
 */
public class InMemoryMetadataBackingStore extends MetadataBackingStore {

  private Set<String> objectKeys;
  private PositionTracker positionTracker;

  InMemoryMetadataBackingStore(String name) {
    super(name);
  }

  public static class Builder implements MetadataBackingStore.Builder {
    @Override
    public MetadataBackingStore build(String name, Context context) {
      return new InMemoryMetadataBackingStore(name);
    }
  }

  @Override
  void init() {
    objectKeys = ConcurrentHashMap.newKeySet();
  }

  @Override
  void remove(String objectKey) {
    objectKeys.remove(objectKey);
  }

  @Override
  void add(String objectKey) {
    objectKeys.add(objectKey);
  }

  @Override
  boolean contains(String objectKey) {
    return objectKeys.contains(objectKey);
  }

  @Override
  void close() {
    // Unlike resetPositionTracker, which leaves the keys in place, close empties the keys as well.
    objectKeys.clear();
    positionTracker = null;
  }

  @Override
  PositionTracker getPositionTracker(String trackerId) {
    if (positionTracker == null) {
      positionTracker = new InMemoryPositionTracker(trackerId);
    }
    return positionTracker;
  }

  @Override
  void resetPositionTracker() {
    positionTracker = null;
  }

  private static class InMemoryPositionTracker implements PositionTracker {
    private final String target;
    /**
     * Volatile, so a position stored by one thread is seen by another thread that reads it; it
     * starts at zero.
     */
    private volatile long position;

    InMemoryPositionTracker(String target) {
      this.target = target;
    }

    @Override
    public void storePosition(long position) {
      this.position = position;
    }

    @Override
    public long getPosition() {
      return position;
    }

    @Override
    public String getTarget() {
      return target;
    }

    @Override
    public void close() {
    }
  }
}
