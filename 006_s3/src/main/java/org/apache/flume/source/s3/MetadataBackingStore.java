/*
 * Declares an abstract store that keeps a set of object keys (add, remove, contains) and hands out
 * position trackers by id, with a Builder that makes a named store from a Context; subclasses
 * supply the storage.
 */
package org.apache.flume.source.s3;

import java.io.IOException;

import org.apache.flume.Context;
import org.apache.flume.serialization.PositionTracker;

abstract class MetadataBackingStore {
  private final String name;

  protected MetadataBackingStore(String name) {
    this.name = name;
  }

  public interface Builder {
    MetadataBackingStore build(String name, Context context);
  }

  abstract void init();
  abstract void remove(String objectKey);
  abstract void add(String objectKey);
  abstract boolean contains(String objectKey);
  abstract void close() throws IOException;
  abstract PositionTracker getPositionTracker(String trackerId);
  abstract void resetPositionTracker();

  String getName() {
    return name;
  }
}
