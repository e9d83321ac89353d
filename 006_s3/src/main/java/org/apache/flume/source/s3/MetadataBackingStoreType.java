/*
 * Pairs each backing-store kind with the Builder class that constructs it; getBuilderClass returns
 * the class itself, not an instance.
 */
package org.apache.flume.source.s3;

public enum MetadataBackingStoreType {
  FILE(FileBasedMetadataBackingStore.Builder.class),
  MEMORY(InMemoryMetadataBackingStore.Builder.class);

  private final Class<? extends MetadataBackingStore.Builder> builderClass;

  MetadataBackingStoreType(Class<? extends MetadataBackingStore.Builder> builderClass) {
    this.builderClass = builderClass;
  }

  public Class<? extends MetadataBackingStore.Builder> getBuilderClass() {
    return builderClass;
  }
}
