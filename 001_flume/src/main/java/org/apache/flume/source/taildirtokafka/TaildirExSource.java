/*
 * Tails the files listed under the configured file groups and sends their lines to Kafka inside
 * producer transactions. configure reads the paths, the header table, the position file and its
 * backup copy in a backup_jason folder, and the Kafka settings. start builds the producer and a
 * ReliableTaildirExEventReader, schedules an idle-file checker, and, when timeoffset is set,
 * schedules a job that rewrites dated paths and swaps in a new reader. Each process call refreshes
 * the tailed inodes and sends each file's records in batches; only after a transaction commits
 * does it commit the reader and rewrite both position files. process and replaceFileName are
 * synchronized, so a reader swap never lands mid-poll.
 */
package org.apache.flume.source.taildirtokafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Context;
import org.apache.flume.FlumeException;
import org.apache.flume.PollableSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SourceCounter;
import org.apache.flume.source.AbstractSource;
import org.apache.flume.util.DateUtils;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.OutOfOrderSequenceException;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaildirExSource extends AbstractSource implements PollableSource, Configurable {

  private static final Logger LOGGER = LoggerFactory.getLogger(TaildirExSource.class);

  /**
   * Maps group name to path, built from filegroups.<name> keys; oldfilePaths is filled from the
   * same keys and both are passed to DateUtils.replaceFilePath.
   */
  private Map<String, String> filePaths;
  private Map<String, String> oldfilePaths;
  /**
   * Row is the group name, column is the header name, value is the header value, as built by
   * getTable.
   */
  private Table<String, String, String> headerTable;
  private int writePosInitDelay = 5000;
  private int writePosInterval;
  private boolean skipToEnd;
  private boolean byteOffsetHeader;

  private SourceCounter sourceCounter;
  private ReliableTaildirExEventReader reader;
  private ScheduledExecutorService idleFileChecker;
  private ScheduledExecutorService replaceFileDateName;

  /**
   * Serves as both the pause after each poll and the Kafka retry delay. It doubles on each
   * KafkaException up to maxRetryInterval and goes back to 1000 after a good batch: 1000, 2000,
   * 4000, 5000, 5000.
   */
  private int retryInterval = 1000;
  private int maxRetryInterval = 5000;
  private int idleTimeout;
  private int checkIdleInterval = 5000;
  private int lineMaxLength;
  private String positionFilePath;

  /**
   * Rebuilt at the start of each poll and read by toPosInfoJson, so the position file lists only
   * the inodes of the latest poll. idleInodes is filled by the checker thread while the poll
   * thread walks and clears it.
   */
  private List<Long> existingInodes = new CopyOnWriteArrayList<Long>();
  private List<Long> idleInodes = new CopyOnWriteArrayList<Long>();

  private String directory;
  private String positionFileBackupPath;
  private String timeoffset;

  private boolean isMetricLog;
  private boolean hasTimestamp;
  private Long backoffSleepIncrement;
  private Long maxBackOffSleepInterval;

  private static final Gson GSON = new Gson();

  private String topic = null;
  private Integer partitionId = null;
  private int batchSize;
  private List<ProducerRecord<String, byte[]>> outputRecords;
  private Producer<String, byte[]> producer;
  private Properties kafkaProps = new Properties();

  public void setProducer(Producer<String, byte[]> producer) {
    this.producer = producer;
  }

  @Override
  public void configure(Context context) {
    String fileGroups = context.getString(TaildirExSourceConfigurationConstants.FILE_GROUPS);
    Preconditions.checkNotNull(fileGroups, "Missing param: " + TaildirExSourceConfigurationConstants.FILE_GROUPS);

    // Group names are split on whitespace, and a name with no filegroups.<name> key is dropped.
    // For example, "f1 f2" with only filegroups.f1 set yields {f1}.
    filePaths = selectByKeys(context.getSubProperties(TaildirExSourceConfigurationConstants.FILE_GROUPS_PREFIX), fileGroups.split("\\s+"));
    oldfilePaths = selectByKeys(context.getSubProperties(TaildirExSourceConfigurationConstants.FILE_GROUPS_PREFIX), fileGroups.split("\\s+"));

    // Fails configuration when none of the listed groups has a path.
    Preconditions.checkState(!filePaths.isEmpty(),
        "Mapping for tailing files is empty or invalid: '" + TaildirExSourceConfigurationConstants.FILE_GROUPS_PREFIX + "'");

    // Backslashes are turned into forward slashes so the default path can be joined with "/".
    String homePath = System.getProperty("user.home");
    if (homePath == null) {
      homePath = "";
    } else {
      homePath = homePath.replace('\\', '/');
    }
    positionFilePath = context.getString(TaildirExSourceConfigurationConstants.POSITION_FILE,
                        homePath + "/.flume/taildir_position.json");
    // Must run after positionFilePath is set, because it derives the backup path from it.
    getBackupJson();
    headerTable = getTable(context, TaildirExSourceConfigurationConstants.HEADERS_PREFIX);
    skipToEnd = context.getBoolean("skipToEnd", false);
    byteOffsetHeader = context.getBoolean("byteOffsetHeader", false);
    idleTimeout = context.getInteger("idleTimeout", 120000);
    writePosInterval = context.getInteger("writePosInterval", 3000);
    lineMaxLength = context.getInteger("lineMaxLength", 800000);
    hasTimestamp = context.getBoolean(TaildirExSourceConfigurationConstants.HASTIMESTAMP, false);

    if (sourceCounter == null) {
      sourceCounter = new SourceCounter(getName());
    }

    timeoffset = context.getString(TaildirExSourceConfigurationConstants.TIMEOFFSET, "");
    // An empty timeoffset turns off date rewriting. start uses the same test to decide whether to
    // schedule the rewrite job.
    if (!timeoffset.isEmpty()){
      DateUtils.replaceFilePath(timeoffset, filePaths,oldfilePaths);
    }
    isMetricLog = context.getBoolean(TaildirExSourceConfigurationConstants.METRICLOG, false);

    kafkaConfigure(context);

  }

  // 配置参数过多统一放到一个方法中
  private void kafkaConfigure(Context context) {

    kafkaProps = KafkaUtil.getKafkaProperties(context);

    batchSize = context.getInteger(KafkaConstants.PROPERTY_PREFIX + KafkaConstants.BATCH_SIZE,
                      KafkaConstants.DEFAULT_BATCH_SIZE);
    LOGGER.debug("Using batch size: {}", batchSize);
    outputRecords = new ArrayList<>(batchSize);

    topic = context.getString(KafkaConstants.PROPERTY_PREFIX + KafkaConstants.TOPIC, KafkaConstants.DEFAULT_TOPIC);
    // Without a default this stays null when the key is absent, and it is handed as is to the
    // reader for each record.
    partitionId = context.getInteger(KafkaConstants.PROPERTY_PREFIX + KafkaConstants.PARTITION_ID);

  }

  /**
   * Derives the backup position path from the position file. For
   * /home/u/.flume/taildir_position.json it gives
   * /home/u/.flume/backup_jason/taildir_position.json and creates the folder if it is missing.
   */
  private  void getBackupJson() {
    File file = new File(positionFilePath);
    String path = file.getParent();
    String jsonName =  file.getName();
    boolean created = false;
    String pathParent = path + "/backup_jason";
    file = new File(pathParent);
    if (!file.exists()){
      created = file.mkdirs();
    }
    positionFileBackupPath = pathParent + "/" + jsonName;
    if (created){
      LOGGER.info("already mkdir json file backup directory");
    }
  }

  private class ReplaceFileDateNameRunnable implements Runnable {
    @Override
    public void run() {
      try {
        replaceFileName();
      } catch (Throwable t) {
        // As in IdleFileCheckerRunnable: an exception escaping run would stop all later runs.
        LOGGER.error("Uncaught exception in replaceFileDateName thread.", t);
      }
    }
  }

  /**
   * Runs on the scheduler thread, between two polls, and swaps in a new reader built from the
   * updated paths; the old reader is kept if the new one cannot be built, and closed otherwise.
   */
  private synchronized void replaceFileName(){
    // Runs before the builder so the new reader is built from whatever paths
    // DateUtils.replaceFilePath leaves in filePaths. Holding the lock keeps this from overlapping
    // a process call that uses reader.
    DateUtils.replaceFilePath(timeoffset,filePaths,oldfilePaths);
    ReliableTaildirExEventReader oldReader = reader;
    try {
      reader = new ReliableTaildirBuilder.Builder()
              .setFilePaths(filePaths)
              .setHeaderTable(headerTable)
              .setPositionFilePath(positionFilePath)
              .setPositionFileBackupPath(positionFileBackupPath)
              .setSkipToEnd(skipToEnd)
              .setAddByteOffset(byteOffsetHeader)
              .setLineMaxLength(lineMaxLength)
              .setMetricLog(isMetricLog)
              .build();
      oldReader.close();
    } catch (IOException e) {
      throw new FlumeException("Error instantiating ReliableTaildirEventReader.");
    }
  }

  @Override
  public synchronized Status process() {
    Status status = Status.READY;
    try {
      existingInodes.clear();
      // The list is cleared and refilled every poll, so inodes the reader no longer reports drop
      // out of the position file too.
      existingInodes.addAll(reader.updateTailFiles(false));
      for (long inode : existingInodes) {
        TailFileEx tf = reader.getTailFiles().get(inode);
        // Active files are read with backoffWithoutNL true; idle files are read later in
        // closeTailFiles with false.
        if (tf.isNeedTail()) {
          tailFileProcess(tf, true);
        }
      }
      // Idle files are closed inside the same synchronized poll, after the active pass, so the
      // checker thread never closes a file itself.
      closeTailFiles();
      try {
        // This fixed pause follows every poll, successful or not, and lasts up to 5000 ms while
        // Kafka retries are backing off.
        TimeUnit.MILLISECONDS.sleep(retryInterval);
      } catch (InterruptedException e) {
        LOGGER.info("Interrupted while sleeping");
      }
    } catch (IOException e) {
      LOGGER.error("Unable to tail files IOException.");
      status = Status.BACKOFF;
    } catch (InterruptedException e) {
      LOGGER.error("Unable to tail files InterruptedException.");
      status = Status.BACKOFF;
    }
    return status;
  }

  public long getBackOffSleepIncrement() {
    return 0;
  }

  public long getMaxBackOffSleepInterval() {
    return 0;
  }

  @Override
  public void start() {
    LOGGER.info("TaildirSource source starting with directory: {}", filePaths);
    // 初始化kafka producer
    instantiateKafkaProducer();
    try {
      reader = new ReliableTaildirBuilder.Builder()
          .setFilePaths(filePaths)
          .setHeaderTable(headerTable)
          .setPositionFilePath(positionFilePath)
          .setPositionFileBackupPath(positionFileBackupPath)
          .setSkipToEnd(skipToEnd)
          .setAddByteOffset(byteOffsetHeader)
          .setLineMaxLength(lineMaxLength)
          .setMetricLog(isMetricLog)
          .build();
    } catch (IOException e) {
      throw new FlumeException("Error instantiating ReliableTaildirEventReader.");
    }
    idleFileChecker = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setNameFormat("idleFileChecker").build());
    // The first check runs after idleTimeout ms, and later checks run every checkIdleInterval ms.
    idleFileChecker.scheduleWithFixedDelay(new IdleFileCheckerRunnable(),
        idleTimeout, checkIdleInterval, TimeUnit.MILLISECONDS);
    // 定时按时间偏移更新文件路径中的日期
    if (!timeoffset.isEmpty()) {
      replaceFileDateName = Executors.newSingleThreadScheduledExecutor(
              new ThreadFactoryBuilder().setNameFormat("replaceFileDateName").build());
      
      long initialDelay = 0;
      long delay = 0;
      // Only the first dash-separated token sets the period: a value starting "H-" repeats every
      // 3600 s, "D" every 86400 s, "M" every 60 s. Any other token leaves delay at 0, which
      // scheduleWithFixedDelay rejects with IllegalArgumentException.
      String[] parts = timeoffset.split("-");
      if (parts[0].equals("D")) {
        delay = 86400;
      } else if (parts[0].equals("H")) {
        delay = 3600;
      } else if (parts[0].equals("M")) {
        delay = 60;
      }
      // The first run waits the number of seconds DateUtils.timeInterval returns for the same
      // token.
      initialDelay = DateUtils.timeInterval(parts[0]);
      replaceFileDateName.scheduleWithFixedDelay(new ReplaceFileDateNameRunnable(),
              initialDelay, delay, TimeUnit.SECONDS);
    }

    super.start();
    LOGGER.debug("TaildirSource started");
    sourceCounter.start();
  }

  /**
   * initTransactions must succeed once before sendToKafka can call beginTransaction. On any
   * failure the producer is closed and the cause is rethrown, so start fails.
   */
  private void instantiateKafkaProducer()  {
    LOGGER.info("Starting Kafka Producer for: {}", this.getName());
    try {
      producer = KafkaUtil.initProducer(kafkaProps);
      // 初始化事务ID
      producer.initTransactions();
    } catch (Exception ex) {
      if (null != producer) {
        try {
          producer.close();
        } catch (Exception e) {
          LOGGER.error("starting Kafka occur exception:", e);
        }
      }
      throw new RuntimeException(ex);
    }
    LOGGER.info("Topic = {}", topic);
  }

  @Override
  public void stop() {
    try {
      super.stop();
      // The schedulers are stopped before the final writes so no reader swap or idle check runs
      // during them. replaceFileDateName is null when timeoffset is empty, and each service gets
      // one second before shutdownNow.
      ExecutorService[] services = {idleFileChecker, replaceFileDateName};
      for (ExecutorService service : services) {
        if (service != null) {
          service.shutdown();
          if (!service.awaitTermination(1, TimeUnit.SECONDS)) {
            service.shutdownNow();
          }
        }
      }
      // The positions of the last poll go to both files before the reader and producer close. An
      // InterruptedException while awaiting termination skips these steps and goes straight to the
      // counter.
      writePosition(positionFilePath);
      writePosition(positionFileBackupPath);
      reader.close();
      // 关闭producer
      producer.close();
    } catch (InterruptedException e) {
      LOGGER.info("Interrupted while awaiting termination.");
    } catch (IOException e) {
      LOGGER.info("Stop IO failed.");
    }
    sourceCounter.stop();
    LOGGER.info("Taildir source {} stopped. Metrics: {}", getName(), sourceCounter);
  }

  @Override
  public String toString() {
    return String.format("Taildir source: { positionFile: %s, skipToEnd: %s, "
        + "byteOffsetHeader: %s, idleTimeout: %s, writePosInterval: %s }",
        positionFilePath, skipToEnd, byteOffsetHeader, idleTimeout, writePosInterval);
  }

  @VisibleForTesting
  protected SourceCounter getSourceCounter() {
    return sourceCounter;
  }

  /**
   * Only flags files: a file still open whose last update is older than idleTimeout is queued.
   * With idleTimeout 120000 and lastUpdated 1000, it is queued once now passes 121000.
   */
  private class IdleFileCheckerRunnable implements Runnable {
    @Override
    public void run() {
      try {
        long now = System.currentTimeMillis();
        for (TailFileEx tf : reader.getTailFiles().values()) {
          if (tf.getLastUpdated() + idleTimeout < now && tf.getRaf() != null) {
            idleInodes.add(tf.getInode());
          }
        }
      } catch (Throwable t) {
        // Catching Throwable keeps the scheduled task alive, since an escaped exception would
        // cancel every later run.
        LOGGER.error("Uncaught exception in IdleFileChecker thread.");
      }
    }
  }

  /**
   * Reads the rest of each idle tail file and closes it.
   * @throws IOException
   * @throws InterruptedException
   */
  private void closeTailFiles() throws IOException, InterruptedException {
    // The same inode can be queued on several checker runs before it is closed; the raf check
    // skips the ones already closed, and the null check the files of a reader since replaced.
    for (long inode : idleInodes) {
      TailFileEx tf = reader.getTailFiles().get(inode);
      if (tf != null && tf.getRaf() != null) { // when file has not closed yet
        tailFileProcess(tf, false);
        tf.close();
        LOGGER.info("Closed file: " + tf.getPath() + ", inode: " + inode + ", pos: " + tf.getPos());
      }
    }
    // Cleared after the pass, so the next checker run queues again any files it still finds idle.
    idleInodes.clear();

  }


  /**
   * Returns a table (row, column, value) based on agent properties.
   */
  private Table<String, String, String> getTable(Context context, String prefix) {
    Table<String, String, String> table = HashBasedTable.create();
    for (Map.Entry<String, String> e : context.getSubProperties(prefix).entrySet()) {
      String[] parts = e.getKey().split("\\.", 2);
      table.put(parts[0], parts[1], e.getValue());
    }
    return table;
  }

  /**
   * Keeps only the listed keys that exist in the map; a name listed twice just overwrites the same
   * entry.
   */
  private Map<String, String> selectByKeys(Map<String, String> map, String[] keys) {
    Map<String, String> result = Maps.newHashMap();
    for (String key : keys) {
      if (map.containsKey(key)) {
        result.put(key, map.get(key));
      }
    }
    return result;
  }

  /**
   * Reads one file in batches of up to batchSize records. An empty read ends the loop, and so does
   * a batch smaller than batchSize, which marks the end of the data available now. A full batch
   * loops to read again.
   */
  private void tailFileProcess(TailFileEx tf, boolean backoffWithoutNL)
      throws IOException, InterruptedException {
    while (true) {
      reader.setCurrentFile(tf);
      outputRecords = reader.readProducerRecords(
              batchSize, backoffWithoutNL, hasTimestamp, topic, partitionId);
      if (outputRecords.isEmpty()) {
        break;
      }
      sourceCounter.addToEventReceivedCount(outputRecords.size());
      sourceCounter.incrementAppendBatchReceivedCount();
      try {
        // 发送给kafka
        sendToKafka();
        // 提交偏移量
        reader.commit();
        // positionFile文件的写入
        writePosition(positionFilePath);
        writePosition(positionFileBackupPath);
      } catch (ProducerFencedException |
              OutOfOrderSequenceException |
              AuthorizationException e) {
        LOGGER.error("Failed while reading file: " + tf.getPath() + "\n Kafka producer has been closed.", e);
        // These producer errors are not retried: the whole source is stopped and the file loop
        // ends.
        this.stop();
        return;
      } catch (KafkaException e) {
        // 中止事务
        producer.abortTransaction();
        LOGGER.error("Failed while reading file: " + tf.getPath() + "\n Kafka transaction set to abort.", e);
        TimeUnit.MILLISECONDS.sleep(retryInterval);
        retryInterval = retryInterval << 1;
        retryInterval = Math.min(retryInterval, maxRetryInterval);
        continue;
      }
      // Reached only after a committed batch, so the next failure starts its backoff at 1000 ms
      // again.
      retryInterval = 1000;
      sourceCounter.addToEventAcceptedCount(outputRecords.size());
      sourceCounter.incrementAppendBatchAcceptedCount();
      sourceCounter.addToEventAcceptedCount(reader.getReadedSize());
      if (outputRecords.size() < batchSize) {
        break;
      }
    }
  }

  // 发送给kafka
  private void sendToKafka() {
    producer.beginTransaction();
    long startTime = System.nanoTime();
    LOGGER.info("start to send records at " + startTime + ", " + "and the size of records is " + outputRecords.size());
    for (ProducerRecord<String, byte[]> outputRecord : outputRecords) {
      producer.send(outputRecord);
    }
    long endTime = System.nanoTime();
    LOGGER.info("end of sending records at " + endTime);
    producer.commitTransaction();
  }



  /**
   * Builds a JSON array with one object per inode of the latest poll, for example
   * [{"inode":123,"pos":456,"file":"/var/log/a.log"}].
   */
  private String toPosInfoJson() {
    List<Map<String, Object>> posInfos = Lists.newArrayList();
    for (Long inode : existingInodes) {
      TailFileEx tf = reader.getTailFiles().get(inode);
      posInfos.add(ImmutableMap.of("inode", inode, "pos", tf.getPos(), "file", tf.getPath()));
    }
    return GSON.toJson(posInfos);
  }


  /**
   * Overwrites the file each time, since openOutputStream truncates it. When existingInodes is
   * empty, the file is left empty. The writers are closed one by one so a failure closing one does
   * not skip the others.
   */
  private void writePosition(String positionfilepath) {
    BufferedWriter writer = null;
    OutputStreamWriter owriter = null;
    FileOutputStream oStream = null;
    try {
      File file = FileUtils.getFile(positionfilepath);
      if (null == file){
        return ;
      }
      oStream = FileUtils.openOutputStream(file);
      owriter = new OutputStreamWriter(oStream,"UTF-8");
      writer = new BufferedWriter( owriter);
      if (!existingInodes.isEmpty()) {
        String json = toPosInfoJson();
        writer.write(json);
      }
    } catch (IOException e) {
      LOGGER.error("Failed writing positionFile.");
    } finally {
      try {
        if (null != writer) {
          writer.close();
        }
      } catch (Exception e) {
        LOGGER.error("Failed close BufferedWriter writer");
      }
      try {
        if (null != owriter) {
          owriter.close();
        }
      } catch (Exception e) {
        LOGGER.error("Failed close OutputStreamWriter owriter");
      }
      try {
        if (null != oStream) {
          oStream.close();
        }
      } catch (Exception e) {
        LOGGER.error("Failed close FileOutputStream oStream");
      }
    }
  }

}
