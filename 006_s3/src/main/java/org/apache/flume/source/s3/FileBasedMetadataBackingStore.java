/*
 * Persists which S3 object keys have been processed and where reading stands, so that a later
 * store of the same name resumes from there. Keys live in a concurrent in-memory set that init
 * loads from the keys file, and every add or remove rewrites the whole file from that set. The
 * position tracker is opened lazily from the position file on first request and reused until close
 * or resetPositionTracker drops it. init must run before add, remove or contains, since it creates
 * the set.
 */
package org.apache.flume.source.s3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flume.Context;
import org.apache.flume.FlumeException;
import org.apache.flume.serialization.DurablePositionTracker;
import org.apache.flume.serialization.PositionTracker;

/**
 * Keeps the processed object keys in the text file <metadataDir>/<name>.keys, one a line, and the
 * read position in <metadataDir>/<name>.position through Flume's DurablePositionTracker, so a new
 * store of the same name takes both up again.
 */
public class FileBasedMetadataBackingStore extends MetadataBackingStore {

  public static final String METADATA_DIR = "metadataDir";

  private final File keysFile;
  private final File positionFile;
  private Set<String> objectKeys;
  private PositionTracker positionTracker;

  FileBasedMetadataBackingStore(String name, File metadataDir) {
    super(name);
    keysFile = new File(metadataDir, name + ".keys");
    positionFile = new File(metadataDir, name + ".position");
  }

  public static class Builder implements MetadataBackingStore.Builder {
    @Override
    public MetadataBackingStore build(String name, Context context) {
      // Backslashes become forward slashes so the home path joins "/.flume/s3-metadata" in one
      // separator style; a metadataDir setting replaces this default.
      String homePath = System.getProperty("user.home").replace('\\', '/');
      String metadataDir = context.getString(METADATA_DIR, homePath + "/.flume/s3-metadata");
      return new FileBasedMetadataBackingStore(name, new File(metadataDir));
    }
  }

  @Override
  void init() {
    objectKeys = ConcurrentHashMap.newKeySet();
    try {
      // The directory is created before any read or write, so a first run with no directory does
      // not fail; a missing keys file leaves the set empty.
      Files.createDirectories(keysFile.getParentFile().toPath());
      if (keysFile.exists()) {
        objectKeys.addAll(Files.readAllLines(keysFile.toPath(), StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new FlumeException("Unable to load " + keysFile, e);
    }
  }

  @Override
  void remove(String objectKey) {
    objectKeys.remove(objectKey);
    writeKeys();
  }

  @Override
  void add(String objectKey) {
    objectKeys.add(objectKey);
    writeKeys();
  }

  @Override
  boolean contains(String objectKey) {
    return objectKeys.contains(objectKey);
  }

  @Override
  void close() throws IOException {
    if (positionTracker != null) {
      positionTracker.close();
      positionTracker = null;
    }
  }

  @Override
  PositionTracker getPositionTracker(String trackerId) {
    if (positionTracker == null) {
      try {
        // The id passed on the first call fixes the tracker; later calls return this same instance
        // whatever id they pass.
        positionTracker = DurablePositionTracker.getInstance(positionFile, trackerId);
      } catch (IOException e) {
        throw new FlumeException("Unable to open " + positionFile, e);
      }
    }
    return positionTracker;
  }

  @Override
  void resetPositionTracker() {
    try {
      close();
    } catch (IOException e) {
      throw new FlumeException("Unable to close " + positionFile, e);
    }
    positionFile.delete();
  }

  private synchronized void writeKeys() {
    try {
      Files.write(keysFile.toPath(), objectKeys, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new FlumeException("Unable to write " + keysFile, e);
    }
  }
}
