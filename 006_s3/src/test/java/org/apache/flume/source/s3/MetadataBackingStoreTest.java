/*
 * Runs the same add, remove, contains and position checks against the memory and file stores. Both
 * are built through their registered builder classes, with metadataDir pointing at a temporary
 * folder. The memory test checks that resetting the tracker restarts the position at zero. The
 * file test checks that a fresh store of the same name sees the saved keys and position, and that
 * a store of another name sees none.
 */
package org.apache.flume.source.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.flume.Context;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataBackingStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private MetadataBackingStore build(MetadataBackingStoreType type, String name) throws Exception {
    Context context = new Context();
    context.put(FileBasedMetadataBackingStore.METADATA_DIR, folder.getRoot().getPath());
    MetadataBackingStore store = type.getBuilderClass().newInstance().build(name, context);
    store.init();
    return store;
  }

  private void keepsKeysAndPosition(MetadataBackingStore store) throws IOException {
    store.add("bucket/a.log");
    store.add("bucket/b.log");
    store.remove("bucket/b.log");
    assertTrue(store.contains("bucket/a.log"));
    assertFalse(store.contains("bucket/b.log"));
    // Both calls use the same id and get one shared tracker, so the stored 42 is read back through
    // the second call.
    store.getPositionTracker("bucket/c.log").storePosition(42);
    assertEquals(42, store.getPositionTracker("bucket/c.log").getPosition());
  }

  @Test
  public void memoryStoreKeepsKeysAndPositionUntilReset() throws Exception {
    MetadataBackingStore store = build(MetadataBackingStoreType.MEMORY, "s1");
    keepsKeysAndPosition(store);
    store.resetPositionTracker();
    assertEquals(0, store.getPositionTracker("bucket/c.log").getPosition());
  }

  @Test
  public void fileStoreKeepsKeysAndPositionAcrossANewBuild() throws Exception {
    MetadataBackingStore store = build(MetadataBackingStoreType.FILE, "s1");
    keepsKeysAndPosition(store);
    // The first store's tracker is closed before a second store of the same name opens the same
    // position file.
    store.close();

    MetadataBackingStore again = build(MetadataBackingStoreType.FILE, "s1");
    assertTrue(again.contains("bucket/a.log"));
    assertFalse(again.contains("bucket/b.log"));
    assertEquals(42, again.getPositionTracker("bucket/c.log").getPosition());
    assertFalse(build(MetadataBackingStoreType.FILE, "other").contains("bucket/a.log"));

    again.resetPositionTracker();
    assertEquals(0, build(MetadataBackingStoreType.FILE, "s1").getPositionTracker("bucket/c.log").getPosition());
  }
}
