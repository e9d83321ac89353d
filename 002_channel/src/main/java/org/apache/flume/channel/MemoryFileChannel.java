/*
 * Implements a Flume channel that holds committed events in memory and also writes each one to
 * disk, so events survive a restart. On commit, each thread's puts are Java-serialized as header
 * maps, optionally Snappy-compressed, and appended as blocks to that thread's own mf-<millis>
 * file, while the same events go into that writer's in-memory list. Takers drain sealed subqueues
 * from a bounded FIFO queue. When that queue is empty, the first open writer that is older than
 * the split interval or larger than the byte limit is sealed, and its list becomes a new subqueue.
 * Three semaphores meter the channel: event-count capacity, byte capacity in 100-byte slots, and
 * the number of stored events ready to take. configure must run before start, which replays
 * leftover mf- files in name order before takes begin.
 */
package org.apache.flume.channel;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.flume.ChannelException;
import org.apache.flume.ChannelFullException;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.annotations.InterfaceAudience;
import org.apache.flume.annotations.InterfaceStability;
import org.apache.flume.annotations.Recyclable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.tools.FlumeSendAlarmMgr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

/**
 * MemoryFileChannel keeps events in memory and also writes/reads data
 * into/from disk while transferring events.
 * Each sub-queue will persist into file and named as mf-<time>.
 * If there is already a file, then MemoryFileChannel will replay the subqueue
 * file.
 *
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
@Recyclable
public class MemoryFileChannel extends BasicChannelSemantics {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(MemoryFileChannel.class);
  /**
   * Default event-count capacity, also used when "capacity" cannot be parsed or is not positive.
   */
  private static final Integer defaultCapacity = 50000;
  /**
   * Default bound on how many sealed subqueues the queue can hold at once.
   */
  private static final Integer defaultSubqueueNumber = 2000;
  /**
   * Default size of each transaction's put list and take list.
   */
  private static final Integer defaultTransCapacity = 5000;
  /**
   * Bytes per byte-capacity permit: an event with a 250-byte body needs ceil(250 / 100) = 3
   * permits.
   */
  private static final double byteCapacitySlotSize = 100;
  /**
   * Default byteCapacity in bytes: 80% of the JVM's maximum heap, before the buffer percentage is
   * taken off.
   */
  private static final Long defaultByteCapacity = (long) (Runtime.getRuntime()
      .maxMemory() * .80);
  /**
   * Share of byteCapacity held back from the permits; at 20, only 80% of the configured bytes
   * become permits.
   */
  private static final Integer defaultByteCapacityBufferPercentage = 20;
  /**
   * Seconds to wait on a semaphore before a take returns null or a commit or resize gives up.
   */
  private static final Integer defaultKeepAlive = 3; // Seconds

  /**
   * A writer whose current file holds more than this many written bytes (20 MiB), counted after
   * compression, can be sealed by a taker.
   */
  private static final Integer defaultSubqueueByteCapacity = 20971520; // Bytes
  /**
   * A writer whose file has been open longer than this can be sealed by a taker even if it is
   * small.
   */
  private static final Integer defaultSubqueueIntervalMills = 2000; // Millis
  /**
   * Buffer size (1 MiB) of the file stream under each subqueue file.
   */
  private static final Integer defaultWriterBufferSize = 1048576;

  /**
   * Config key; the value "snappy", in any case, compresses each block, and any other value writes
   * blocks raw.
   */
  private static final String COMPRESSION_TYPE = "compression-type";
  /**
   * Default for "channelfullcount".
   */
  private static final int defaultFullCount = 10;
  /**
   * Directory where mf- files are written and from which start replays them; set in configure.
   */
  private String dataDir;
  private static final String FILE_PREFIX = "mf-";
  private String compressionType;

  /**
   * Full conditions tolerated before a fail alarm. Zero is accepted by configure and turns alarms
   * off, because increaseCountAndSendAlarm only alarms when this is positive.
   */
  private int channelFullCount = 0;
  /**
   * Full conditions since the last commit that put events; shared by every transaction of this
   * channel.
   */
  private int currentChannelFullCount = 0;
  private FlumeSendAlarmMgr sendAlarmMgr = FlumeSendAlarmMgr.getInstance();

  /**
   * Cause id sent with both the fail alarm and the matching normal alarm.
   */
  private static final int CHANNEL_FULL_CAUSE_ID = 39006;
  /**
   * Set once a fail alarm is sent, so the next commit that puts events sends a normal alarm.
   */
  private boolean isSendAlarm = false;

  /**
   * MemoryFileChannel MemoryTransaction.
   */
  private class MemoryTransaction extends BasicTransactionSemantics {

    /**
     * Events taken in this transaction, in take order. On rollback they go back to the front of a
     * subqueue.
     */
    private LinkedBlockingDeque<Event> takeList;
    /**
     * Events put in this transaction. They reach disk and the writer's list only on commit.
     */
    private LinkedBlockingDeque<Event> putList;
    /**
     * Subqueues this transaction drained. Their files are deleted after a commit with takes; on
     * rollback, the last one can go back into the queue.
     */
    private List<FileEventQueue> deleteEventQueues;
    private final ChannelCounter channelCounter;
    /**
     * Byte permits (100-byte slots) the puts need, reserved from bytesRemaining at commit.
     * takeByteCounter is the same sum for takes and is released at commit.
     */
    private int putByteCounter = 0;
    private int takeByteCounter = 0;
    /**
     * Raw body bytes put and taken; these adjust the counter's store size on commit.
     */
    private long putDataSize = 0;
    private long takeDataSize = 0;

    /**
     * Both lists are bounded by transCapacity, so each transaction holds at most that many puts
     * and that many takes.
     */
    public MemoryTransaction(int transCapacity, ChannelCounter counter) {
      putList = new LinkedBlockingDeque<Event>(transCapacity);
      takeList = new LinkedBlockingDeque<Event>(transCapacity);
      deleteEventQueues = new ArrayList<FileEventQueue>();
      channelCounter = counter;
    }

    @Override
    protected void doPut(Event event) throws InterruptedException {
      channelCounter.incrementEventPutAttemptCount();
      // An empty body still counts as 1 byte, so it takes ceil(1 / 100) = 1 slot.
      int eventByteSize = (int) Math.ceil(estimateEventSize(event) / byteCapacitySlotSize);

      // offer fails rather than blocks once transCapacity puts are pending, and that counts as a
      // full condition.
      if (!putList.offer(event)) {
        LOGGER.info("kk putList full");
        increaseCountAndSendAlarm();
        throw new ChannelException("Put queue for MemoryTransaction of " +
            "capacity " + putList.size() + " full, consider " +
            "committing more frequently, increasing capacity or increasing" +
            " thread count");
      }
      putByteCounter += eventByteSize;
      putDataSize += estimateEventSize(event);
    }

    @Override
    protected Event doTake() throws InterruptedException {
      channelCounter.incrementEventTakeAttemptCount();
      if (takeList.remainingCapacity() == 0) {
        throw new ChannelException("Take list for MemoryTransaction, capacity "
            + takeList.size() + " full, consider committing more frequently, "
            + "increasing capacity, or increasing thread count");
      }
      // Each queueStored permit stands for one committed, untaken event. If none arrives within
      // keepAlive seconds, the take returns null instead of blocking.
      if (!queueStored.tryAcquire(keepAlive, TimeUnit.SECONDS)) {
        return null;
      }
      Event event = takeFromSubQueue();
      if (event == null) {
        return null;
      }

      Preconditions.checkNotNull(event, "Queue.poll "
          + "returned NULL despite semaphore " + "signalling existence of entry");
      // takeList has room because its capacity was checked above; otherwise put would block here.
      takeList.put(event);

      int eventByteSize = (int) Math.ceil(estimateEventSize(event) / byteCapacitySlotSize);
      takeByteCounter += eventByteSize;
      takeDataSize += estimateEventSize(event);
      return event;
    }

    /**
     * Returns the next event in FIFO order across subqueues, or null after handing back the
     * queueStored permit that doTake acquired. The head subqueue is only peeked, and it is removed
     * once empty, so a take that leaves events in it keeps it at the head.
     */
    private Event takeFromSubQueue() throws InterruptedException {
      FileEventQueue fileEventQueue = null;
      synchronized (queueLock) {
        fileEventQueue = queue.peek();
      }

      // No sealed subqueue is waiting. Events committed into still-open writers can only be
      // reached by sealing one of them.
      if (fileEventQueue == null) {
        boolean eventExist = false;

        // Only the first matching open writer is sealed; closing it makes its thread open a new
        // file on its next commit. Sealing holds queueLock, as commits do while they write.
        synchronized (queueLock) {
          for (OutputStreamInfo writerInfo : threadMap.values()) {
            // With the default 2000 ms interval, a writer opened 2500 ms ago qualifies. isExpired
            // also restarts that writer's timer whenever it returns true.
            if (!writerInfo.isClosed() && (writerInfo.isExpired() ||
                writerInfo.size() > subqueueByteCapacity)) {
              fileEventQueue = new FileEventQueue(writerInfo.getFileName(),
                  writerInfo.getSubQueue());
              try {
                writerInfo.close();
              } catch (IOException e) {
                // The IOException from closing the file is passed on as an InterruptedException
                // carrying only its message.
                throw new InterruptedException(e.getMessage());
              }
              // queue.put blocks while the queue already holds subqueueNumber subqueues.
              queue.put(fileEventQueue);
              eventExist = true;
              break;
            }
          }
        }

        // Nothing could be sealed, so the permit goes back and the committed event stays takeable
        // later.
        if (!eventExist) {
          queueStored.release(1);
          return null;
        } else {
          LOGGER.debug(
              "Subqueue reached interval time and create a new subqueue");
        }
      }

      // A subqueue left empty by this poll leaves the queue at once. Its file is only scheduled
      // for deletion, so a rollback can still restore it.
      Event e = fileEventQueue.poll();
      long left = fileEventQueue.size();
      if (left == 0) {
        synchronized (queueLock) {
          queue.poll();
        }
        deleteEventQueues.add(fileEventQueue);
      }

      // A null poll means the head subqueue was already empty; after its removal above, the next
      // subqueue is tried once.
      if (e == null) {
        synchronized (queueLock) {
          fileEventQueue = queue.peek();
        }

        if (fileEventQueue == null) {
          queueStored.release(1);
          return null;
        }

        e = fileEventQueue.poll();
      }
      return e;
    }

    /**
     * remainingChange is takes minus puts. With 3 takes and 5 puts it is -2, so 2 count permits
     * and putByteCounter byte permits are reserved before writing. With 5 takes and 2 puts it is
     * 3, and 3 count permits are released after writing.
     */
    @Override
    protected void doCommit() throws InterruptedException {
      int remainingChange = takeList.size() - putList.size();
      if (remainingChange < 0) {
        // A shortfall only counts towards the alarm; the tryAcquire below may still succeed within
        // keepAlive.
        if (bytesRemaining.availablePermits() < putByteCounter) {
          LOGGER.info("bytesRemaining full");
          increaseCountAndSendAlarm();
        }
        if (!bytesRemaining.tryAcquire(putByteCounter, keepAlive,
            TimeUnit.SECONDS)) {
          throw new ChannelException("Cannot commit transaction. Byte capacity"
              + " allocated to store event body " + byteCapacity *
              byteCapacitySlotSize + "reached. Please increase " +
              "heap space/byte capacity allocated to " +
              "the channel as the sinks may not be keeping up with the sources");
        }
        if (capacityRemaining.availablePermits() < -remainingChange) {
          LOGGER.info("bytesRemaining full");
          increaseCountAndSendAlarm();
        }
        if (!capacityRemaining
            .tryAcquire(-remainingChange, keepAlive, TimeUnit.SECONDS)) {
          LOGGER.info("capacityRemaining full");
          increaseCountAndSendAlarm();
          // The byte permits already taken for this commit are returned, so the failed commit
          // leaves bytesRemaining as it was.
          bytesRemaining.release(putByteCounter);
          throw new ChannelFullException("Space for commit to queue couldn't be acquired."
                  + " Sinks are likely not keeping up with sources, or the buffer size is too tight");
        }
      }
      int puts = putList.size();
      int takes = takeList.size();
      // Writing and clearing happen under queueLock, so a taker cannot seal this thread's writer
      // in the middle of a batch.
      synchronized (queueLock) {
        if (puts > 0) {
          saveToFileQueue(putList);
        }
        putList.clear();
        takeList.clear();
      }
      channelCounter.addToChannelStoreSize(putDataSize);
      releaseBytesRemaining(takeByteCounter);
      // The store size is lowered by the taken bytes only when the result stays positive;
      // otherwise it is left as is.
      if (channelCounter.getChannelStoreSize()
          - takeDataSize <= 0L) {
        channelCounter.addToChannelStoreSize(0L);
      } else {
        channelCounter.addToChannelStoreSize(-takeDataSize);
      }
      takeByteCounter = 0;
      putByteCounter = 0;

      // Each written event becomes one takeable permit now that it is on disk and in the writer's
      // list.
      queueStored.release(puts);
      if (remainingChange > 0) {
        releaseCapacityRemaining(remainingChange);
      }
      if (puts > 0) {
        channelCounter.addToEventPutSuccessCount(puts);
        // A commit that puts events ends any full streak and may send the normal alarm.
        initCountAndSendAlarm();
      }
      if (takes > 0) {
        channelCounter.addToEventTakeSuccessCount(takes);
        // Files of subqueues drained in this transaction are deleted only now that the takes are
        // committed.
        for (FileEventQueue fileEventQueue : deleteEventQueues) {
          fileEventQueue.delete();
        }
        deleteEventQueues.clear();
      }

      channelCounter.setChannelSize(getChannelSize());
    }

    /**
     * Clamps the release so free permits never exceed byteCapacity. With byteCapacity 8000, 7990
     * free and 30 to release, only 10 are released.
     */
    private void releaseBytesRemaining(int takeByteCounter) {
      if (bytesRemaining.availablePermits() + takeByteCounter > byteCapacity) {
        bytesRemaining
            .release(byteCapacity - bytesRemaining.availablePermits());
        LOGGER.info("Release more bytes. takeByteCounter=" + takeByteCounter +
            ",byteCapacity=" + byteCapacity);
      } else {
        bytesRemaining.release(takeByteCounter);
      }
    }

    /**
     * Same clamp against lastCapacity. With lastCapacity 100, 98 free and 5 to release, only 2 are
     * released.
     */
    private void releaseCapacityRemaining(int remainingChange) {
      if (capacityRemaining.availablePermits()
          + remainingChange > lastCapacity) {
        capacityRemaining.release(
            lastCapacity - capacityRemaining.availablePermits());
        LOGGER.info("Release more capacity. remainingChange=" + remainingChange
            + ",lastCapacity=" + lastCapacity);
      } else {
        capacityRemaining.release(remainingChange);
      }
    }



    /**
     * Appends the batch to the calling thread's own writer. The writer is created on that thread's
     * first commit, and a new file is opened if a taker sealed the previous one. Each event is
     * removed from putList as it is written, and any failure comes out as an InterruptedException
     * with the original message.
     */
    public void saveToFileQueue(LinkedBlockingDeque<Event> putList)
        throws InterruptedException {
      try {
        Thread currentThread = Thread.currentThread();
        OutputStreamInfo outputStreamInfo = threadMap
            .get(currentThread.getId());
        if (outputStreamInfo == null) {
          outputStreamInfo = new OutputStreamInfo();
          threadMap.put(currentThread.getId(), outputStreamInfo);
          LOGGER.info(
              "Create outputStreamInfo for thread: " + currentThread.getName());
        } else {
          if (outputStreamInfo.isClosed()) {
            outputStreamInfo.reset();
          }
        }

        while (!putList.isEmpty()) {
          Event event = putList.removeFirst();
          outputStreamInfo.add(event);
        }
      } catch (Exception e) {
        throw new InterruptedException(e.getMessage());
      }
    }

    /**
     * When the taken events drained the last subqueue, that subqueue goes back into the queue to
     * hold them; with nothing taken from a subqueue it returns early.
     */
    @Override
    protected void doRollback() {
      int takes = takeList.size();
      LOGGER.info("rollback:" + takes);
      synchronized (queueLock) {
        FileEventQueue fileEventQueue = queue.peek();
        if (fileEventQueue == null) {
          if (deleteEventQueues.isEmpty()) {
            return;
          }
          fileEventQueue = deleteEventQueues.remove(deleteEventQueues.size() - 1);
          queue.add(fileEventQueue);
        }

        if (takes > 0) {
          // All taken events go back to the front of this one subqueue, whichever subqueue each
          // came from.
          fileEventQueue.rollback(takeList);
        }
        putList.clear();
      }
      // Counters are cleared so the same transaction object starts its next round empty.
      putByteCounter = 0;
      takeByteCounter = 0;
      putDataSize = 0;
      takeDataSize = 0;
      // One permit per taken event is returned, matching the permits doTake acquired, since those
      // events are queued again.
      queueStored.release(takes);
      channelCounter.setChannelSize(getChannelSize());
    }

    /**
     * Returns false and counts a full condition when either list of this transaction has reached
     * transCapacity.
     */
    public boolean remainingCapacity() {
      if (takeList.remainingCapacity() == 0 ||
          putList.remainingCapacity() == 0) {
        LOGGER
            .warn("Take/Put list for MemoryTransaction,capacity is full.");
        increaseCountAndSendAlarm();
        return false;
      }
      return true;
    }

	    /**
	     * Counts one full condition. Once the count exceeds channelFullCount, a fail alarm is sent
	     * and the count is held at channelFullCount, so each later full condition alarms again.
	     * With the default of 10, the 11th and every later one alarm until initCountAndSendAlarm
	     * resets the count.
	     */
	    public void increaseCountAndSendAlarm() {
	    	currentChannelFullCount += 1;
	    	LOGGER.debug("currentChannelFullCount:" + currentChannelFullCount + ",channelFullCount:" + channelFullCount);
	    	if((channelFullCount > 0) && currentChannelFullCount > channelFullCount){
	    		sendAlarmMgr.sendChannelFailAlarm(getName(), CHANNEL_FULL_CAUSE_ID);    		
	    		currentChannelFullCount = channelFullCount;
	    		isSendAlarm = true;
	    	}
	    }
	    
	    /**
	     * Runs after a commit with puts: it clears the count and sends the normal alarm only if a
	     * fail alarm went out.
	     */
	    private void initCountAndSendAlarm() {
	    	currentChannelFullCount = 0;
	    	if(isSendAlarm){
	    		sendAlarmMgr.sendChannelNormalAlarm(getName(), CHANNEL_FULL_CAUSE_ID);
	    	}
	    	isSendAlarm = false;
	    }
  }

  /**
   * MemoryFileChannel FileEventQueue.
   *
   */
  public static class FileEventQueue {
    /**
     * A sealed subqueue: the in-memory events of one mf- file, taken from the front, plus the file
     * path that delete removes once the subqueue is drained and committed.
     */
    private String fileName;
    private LinkedList<Event> subQueue;

    public FileEventQueue(String fileName,
        LinkedList<Event> innerEvent) {
      this.fileName = fileName;
      this.subQueue = innerEvent;
    }

    public
    long size() {
      return subQueue.size();
    }

    public
    Event poll() {
      // A missing list reads as empty instead of failing.
      if (subQueue == null) {
        return null;
      }
      return subQueue.poll();
    }

    public
    void rollback(LinkedBlockingDeque<Event> takeList) {
      // Taking from the end and adding at the front restores take order: with A, B, C taken, C
      // goes in first, then B, then A, leaving A, B, C at the head.
      while (!takeList.isEmpty()) {
        Event e = takeList.removeLast();
        subQueue.addFirst(e);
      }
    }

    /**
     * A failed delete only logs a warning, so the file remains and the next start replays its
     * events.
     */
    public synchronized void delete() {
      File file = new File(fileName);
      boolean ret = file.delete();
      if (!ret) {
        LOGGER.warn("Delete file:" + fileName + " is failed");
        return;
      }
      LOGGER.debug("Delete file:" + fileName);
    }
  }

  /**
   * MemoryFileChannel OutputStreamInfo.
   *
   */
  public class OutputStreamInfo {

    /**
     * One thread's open subqueue: the stream to its current mf- file plus the same events kept in
     * memory, which become a FileEventQueue when a taker seals it.
     */
    private ChunkedOutputStream out;
    /**
     * Bytes written to the current file, after any compression; takers compare this with
     * subqueueByteCapacity.
     */
    private long curSize = 0;
    private LinkedList<Event> subQueue;
    private String fileName;
    /**
     * When the current file was opened; isExpired and close restart it.
     */
    private long startMills;

    public OutputStreamInfo() throws IOException {
      reset();
    }

    /**
     * Each event becomes one block, and the stream is flushed after every block rather than once
     * per batch.
     */
    public
    void add(Event e) throws UnsupportedEncodingException, IOException {
      byte[] buf = serializer(e);
      boolean enableCompression = compressionType.equalsIgnoreCase("snappy");
      if (enableCompression) {
        buf = Snappy.compress(buf);
      }
      out.writeBlock(buf);

      subQueue.add(e);
      curSize += buf.length;

      out.flush();
    }

    /**
     * Copies the body into the event's own header map under "body", decoded with the platform
     * charset, then Java-serializes the map. The event's headers are changed in place, and null is
     * returned if serialization fails.
     */
    private byte[] serializer(Event e) {
      Map<String, String> header = e.getHeaders();
      header.put("body", new String(e.getBody()));
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(bos)) {
        try {
          oos.writeObject(header);
          return bos.toByteArray();
        } catch (IOException writeError) {
          LOGGER.error("Serializer error", writeError);
        }
      } catch (IOException ex) {
        LOGGER.error("Unable to open/close the ByteArrayOutputStream bos or ObjectOutputStream oos",
            ex);
      }

      return null;
    }

    public
    long size() {
      return curSize;
    }

    public
    LinkedList<Event> getSubQueue() {
      return subQueue;
    }

    public
    String getFileName() {
      return fileName;
    }

    /**
     * Opens a fresh file and an empty list. The name uses the larger of now and the last name plus
     * one, so with a last name of 1000 and the clock at 1000 the file is mf-1001, and no two
     * writers share one.
     */
    public
    final void reset() throws IOException {
      fileName = new StringBuilder(dataDir)
          .append(File.separator + FILE_PREFIX)
          .append(lastFileMills.updateAndGet(last -> Math.max(last + 1, new Date().getTime())))
          .toString();
      LOGGER.debug("Create file:" + fileName);
      out = new ChunkedOutputStream(new BufferedOutputStream(
          new FileOutputStream(fileName), defaultWriterBufferSize));
      subQueue = new LinkedList<Event>();
      curSize = 0;
      startMills = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns true when the file has been open longer than queueSplitInterval, and restarts the
     * timer in that case, so a second call right after returns false.
     */
    public
    boolean isExpired() {
      if (Calendar.getInstance().getTimeInMillis()
          - startMills > queueSplitInterval) {
        startMills = Calendar.getInstance().getTimeInMillis();
        return true;
      }
      return false;
    }

    /**
     * Setting the stream to null makes isClosed report true, so this thread's next commit calls
     * reset and opens a new file.
     */
    public
    void close() throws IOException {
      startMills = Calendar.getInstance().getTimeInMillis();
      if (out != null) {
        out.close();
        out = null;
      }
    }

    public
    boolean isClosed() {
      if (out == null) {
        return true;
      }
      return false;
    }
  }

  /**
   * Guards queue and the sealing of writers against the writes made during commits.
   */
  private Object queueLock = new Object();
  /**
   * Sealed subqueues in FIFO order, bounded by subqueueNumber.
   */
  private BlockingQueue<FileEventQueue> queue;
  /**
   * Writer for each committing thread, keyed by thread id.
   */
  private ConcurrentHashMap<Long, OutputStreamInfo> threadMap;
  /**
   * The millis of the newest mf- file name, so two writers never share a name.
   */
  private final AtomicLong lastFileMills = new AtomicLong();

  /**
   * Free event slots out of lastCapacity; puts reserve them at commit and takes release them.
   */
  private Semaphore capacityRemaining;
  /**
   * One permit per committed event not yet taken.
   */
  private Semaphore queueStored;
  private volatile Integer transCapacity;
  private volatile int keepAlive;
  private volatile int byteCapacity;
  private volatile int subqueueByteCapacity;
  private volatile int queueSplitInterval;
  /**
   * Byte permits currently backing bytesRemaining; a reconfigure resizes against this value.
   */
  private volatile int lastByteCapacity;
  /**
   * Event permits currently backing capacityRemaining; a reconfigure resizes against this value.
   */
  private volatile int lastCapacity;
  private volatile int byteCapacityBufferPercentage;
  /**
   * Free 100-byte slots out of byteCapacity.
   */
  private Semaphore bytesRemaining;
  private ChannelCounter channelCounter;

  /**
   * apply token.
   */
  public boolean applyToken() {

    // Returns false whenever free byte permits fall below 20% of byteCapacity, for example below
    // 1600 of 8000. The transaction check can then only log and count a full condition, since both
    // of its paths return false.
    int availablePermits = bytesRemaining.availablePermits();
    if (availablePermits < byteCapacity * .20) {
      LOGGER.warn("The available memory is less than 20% of the total.");
      Transaction trans = getTransaction();
      if (MemoryTransaction.class.isInstance(trans)) {
        if (!(((MemoryTransaction) trans).remainingCapacity())) {
          return false;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Reads settings and replaces unparsable or non-positive values with defaults. On the first call
   * it creates the queue and semaphores; on later calls it resizes them to the new values.
   */
  @Override
  public void configure(Context context) {
    channelFullCount = context.getInteger("channelfullcount", defaultFullCount);
    // A negative count throws; zero is allowed.
    if(channelFullCount < 0){
        throw new IllegalArgumentException("channelFullCount is invalid,it must greater than zero");
    }
    
    Integer capacity = null;
    try{
      capacity = context.getInteger("capacity", defaultCapacity);
    } catch(NumberFormatException e) {
      capacity = defaultCapacity;
      LOGGER.warn("Invalid capacity specified, initializing channel to "
              + "default capacity of {}", defaultCapacity);
    }

    if (capacity <= 0) {
      capacity = defaultCapacity;
      LOGGER.warn("Invalid capacity specified, initializing channel to "
              + "default capacity of {}", defaultCapacity);
    }

    Integer subqueueNumber = null;
    try {
      subqueueNumber = context.getInteger("subqueueNumber", defaultSubqueueNumber);
    } catch (NumberFormatException e) {
      subqueueNumber = defaultSubqueueNumber;
      LOGGER.warn("Invalid subqueue number specified, initializing channel to "
              + "default subqueue number of {}", defaultSubqueueNumber);
    }

    if (subqueueNumber <= 0) {
      subqueueNumber = defaultSubqueueNumber;
      LOGGER.warn("Invalid subqueue number specified, initializing channel to "
              + "default subqueue number of {}", defaultSubqueueNumber);
    }

    compressionType = context.getString(COMPRESSION_TYPE, "none");
    try {
      transCapacity = context.getInteger("transactionCapacity",
              defaultTransCapacity);
    } catch (NumberFormatException e) {
      transCapacity = defaultTransCapacity;
      LOGGER.warn("Invalid transation capacity specified, initializing channel"
          + " to default capacity of {}", defaultTransCapacity);
    }

    if (transCapacity <= 0) {
      transCapacity = defaultTransCapacity;
      LOGGER.warn("Invalid transation capacity specified, initializing channel"
          + " to default capacity of {}", defaultTransCapacity);
    }
    // A transaction capacity above the channel capacity throws IllegalStateException.
    Preconditions.checkState(transCapacity <= capacity,
        "Transaction Capacity of Memory file Channel cannot be higher than " +
        "the capacity.");

    try {
      subqueueByteCapacity = context
          .getInteger("subqueueByteCapacity", defaultSubqueueByteCapacity);
    } catch (NumberFormatException e) {
      subqueueByteCapacity = defaultSubqueueByteCapacity;
      LOGGER.warn("Invalid subqueue capacity specified, initializing channel to "
              + "default capacity of {}", defaultSubqueueByteCapacity);
    }

    if (subqueueByteCapacity <= 0) {
      subqueueByteCapacity = defaultSubqueueByteCapacity;
      LOGGER.warn(
          "Invalid subqueue capacity specified, initializing channel to "
              + "default capacity of {}", defaultSubqueueByteCapacity);
    }

    try {
      queueSplitInterval = context
          .getInteger("subqueueInterval", defaultSubqueueIntervalMills);
    } catch (NumberFormatException e) {
      queueSplitInterval = defaultSubqueueIntervalMills;
      LOGGER.warn("Invalid queue split interval specified, initializing channel to "
              + "default capacity of {}", defaultSubqueueIntervalMills);
    }

    if (queueSplitInterval <= 0) {
      queueSplitInterval = defaultSubqueueIntervalMills;
      LOGGER.warn("Invalid squeue split interval specified, initializing channel to "
              + "default capacity of {}", defaultSubqueueIntervalMills);
    }

    try {
      byteCapacityBufferPercentage = context.getInteger(
          "byteCapacityBufferPercentage", defaultByteCapacityBufferPercentage);
    } catch (NumberFormatException e) {
      byteCapacityBufferPercentage = defaultByteCapacityBufferPercentage;
    }

    try {
      // byteCapacity is counted in slots: 1,000,000 bytes with the default 20% buffer gives
      // 1,000,000 × 0.8 / 100 = 8000 permits. A result below 1, such as from a buffer of 100% or
      // more, means no byte limit.
      byteCapacity = (int) (((context.getLong("byteCapacity",
          defaultByteCapacity).longValue() * (1 - byteCapacityBufferPercentage
          * .01)) / byteCapacitySlotSize));
      if (byteCapacity < 1) {
        byteCapacity = Integer.MAX_VALUE;
      }
    } catch (NumberFormatException e) {
      byteCapacity = (int) ((defaultByteCapacity * (1 - byteCapacityBufferPercentage *
          .01)) / byteCapacitySlotSize);
    }

    try {
      keepAlive = context.getInteger("keep-alive",
          defaultKeepAlive);
    } catch (NumberFormatException e) {
      keepAlive = defaultKeepAlive;
    }

    // The default dataDir lies under the user's home, with backslashes turned into forward
    // slashes.
    String homePath = System.getProperty("user.home").replace('\\', '/');
    dataDir = context
        .getString("dataDir", homePath + "/.flume/memoryFileChannel/data")
        .trim();

    // A queue that already exists means this is a reconfigure, so queued subqueues are kept.
    if (queue != null) {
      try {
        resizeQueue(subqueueNumber);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } else {
      synchronized (queueLock) {
        queue = new ArrayBlockingQueue<FileEventQueue>(subqueueNumber);
        queueStored = new Semaphore(0);
      }
    }

    if (capacityRemaining == null) {
      capacityRemaining = new Semaphore(capacity);
      lastCapacity = capacity;
    } else {
      // Growing releases the difference at once. Shrinking must acquire the difference within
      // keepAlive; on timeout, lastCapacity keeps its old value so getChannelSize stays
      // consistent.
      if (capacity > lastCapacity) {
        capacityRemaining.release(capacity - lastCapacity);
        lastCapacity = capacity;
      } else {
        try {
          if (!capacityRemaining.tryAcquire(lastCapacity - capacity, keepAlive,
              TimeUnit.SECONDS)) {
            LOGGER.warn("Couldn't acquire permits to downsize the byte capacity, "
                + "resizing has been aborted");
          } else {
            lastCapacity = capacity;
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }

    if (bytesRemaining == null) {
      bytesRemaining = new Semaphore(byteCapacity);
      lastByteCapacity = byteCapacity;
    } else {
      // Same resize rule as the count capacity, applied to byte permits and lastByteCapacity.
      if (byteCapacity > lastByteCapacity) {
        bytesRemaining.release(byteCapacity - lastByteCapacity);
        lastByteCapacity = byteCapacity;
      } else {
        try {
          if (!bytesRemaining.tryAcquire(lastByteCapacity - byteCapacity,
              keepAlive, TimeUnit.SECONDS)) {
            LOGGER.warn("Couldn't acquire permits to downsize the byte capacity, "
                + "resizing has been aborted");
          } else {
            lastByteCapacity = byteCapacity;
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }

    if (channelCounter == null) {
      channelCounter = new ChannelCounter(getName());
    }

    if (threadMap == null) {
      threadMap = new ConcurrentHashMap<Long, OutputStreamInfo>();
    }
  }

  /**
   * Events held are the permits in use: with capacity 50000 and 49000 free, this gives 1000.
   */
  private int getChannelSize() {
    return lastCapacity - capacityRemaining.availablePermits();
  }

  private int getChannelCapacity() {
    return lastCapacity;
  }

  private int getChannelByteCapacity() {
    return byteCapacity;
  }

  /**
   * Copies the queued subqueues into a new queue with the new bound. addAll throws
   * IllegalStateException if more subqueues are queued than the new bound allows.
   */
  private void resizeQueue(int subqueueNumber) throws InterruptedException {
    int oldSubqueueNumber;
    synchronized (queueLock) {
      oldSubqueueNumber = queue.size() + queue.remainingCapacity();
    }
    if (oldSubqueueNumber == subqueueNumber) {
      return;
    } else {
      if (oldSubqueueNumber > subqueueNumber) {
        synchronized (queueLock) {
          ArrayBlockingQueue<FileEventQueue> newQueue =
              new ArrayBlockingQueue<FileEventQueue>(subqueueNumber);
          newQueue.addAll(queue);
          queue = newQueue;
        }
      } else {
        synchronized (queueLock) {
          ArrayBlockingQueue<FileEventQueue> newQueue =
              new ArrayBlockingQueue<FileEventQueue>(subqueueNumber);
          newQueue.addAll(queue);
          queue = newQueue;
        }
      }
    }
  }

  /**
   * Replays each mf- file into a sealed subqueue before the channel starts. It then reserves byte
   * and count permits for the replayed events, capped at the configured totals, and releases one
   * queueStored permit per event. The compression-type setting must match the one the files were
   * written with.
   */
  @Override
  public synchronized void start() {
    LOGGER.info("start");
    File f = new File(dataDir);
    Preconditions.checkArgument(f.isDirectory() || f.mkdirs(), "LogDir " + f
        + " could not be created");
    LOGGER.info("dataDir=" + dataDir);

    FileFilter subqueueFileFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.getName().startsWith(FILE_PREFIX);
      }
    };

    File[] files = f.listFiles(subqueueFileFilter);
    // mf-<millis> names sort in the order the files were written.
    Arrays.sort(files);
    int size = 0;
    int byteCount = 0;

    for (File file : files) {
      if (file.isFile()) {
        ChunkedInputStream in = null;
        try {
          in = new ChunkedInputStream(
              new BufferedInputStream(new FileInputStream(file)));
          LinkedList<Event> subqueue = new LinkedList<Event>();
          byte[] buf = null;
          // A block that cannot be deserialized is skipped and not counted.
          while ((buf = in.readBlock()) != null) {
            boolean enableCompression = compressionType.equalsIgnoreCase("snappy");
            if (enableCompression) {
              buf = Snappy.uncompress(buf);
            }
            Event event = unserializer(buf);
            if (event == null) {
              continue;
            }
            subqueue.add(event);
            size++;
            // byteCount sums the decompressed block sizes.
            byteCount = byteCount + buf.length;
          }
          FileEventQueue fileEventQueue = new FileEventQueue(
              file.getCanonicalPath(), subqueue);
          LOGGER.info("Replayed file:" + file.getName());
          // queue.put blocks here if there are more files than subqueueNumber allows.
          queue.put(fileEventQueue);

          // Every successfully replayed file sends a normal alarm and clears the alarm flag.
          sendAlarmMgr.sendChannelNormalAlarm(getName(), CHANNEL_FULL_CAUSE_ID);
        	isSendAlarm = false;

        } catch (Exception replayError) {
          LOGGER.error("reply file:" + file.getName() + " failed", replayError);
        }finally{
          try {
            if (null != in) {
              in.close();
            }
          } catch (IOException closeError) {
            LOGGER.error("Close file failed" + file.getName(), closeError);
          }
        }
      }
    }

    // For example, 12,345 replayed bytes need ceil(12345 / 100) = 124 byte permits.
    int eventByteSize = (int) Math
        .ceil(byteCount / byteCapacitySlotSize);
    LOGGER.info("eventByteSize=" + eventByteSize + ",bytesRemaining="
        + bytesRemaining.availablePermits() + ",size=" + size + ",capacity="
        + capacityRemaining.availablePermits());
    if (eventByteSize > 0) {
      try {
        // More replayed data than byteCapacity takes every byte permit instead of waiting for
        // permits that can never exist.
        if (eventByteSize > byteCapacity) {
          if (!bytesRemaining
              .tryAcquire(byteCapacity, keepAlive, TimeUnit.SECONDS)) {
            LOGGER.error("Space for replay. eventByteSize=" + eventByteSize +
                ",byteCapacity=" + getChannelByteCapacity());
          }
        } else if (!bytesRemaining
            .tryAcquire(eventByteSize, keepAlive, TimeUnit.SECONDS)) {
          LOGGER.error("Space for replay. eventByteSize=" + eventByteSize +
              ",byteCapacity=" + getChannelByteCapacity());
        }
      } catch (InterruptedException interrupted) {
        LOGGER.error("Acquire permit interrupted when replaying", interrupted);
      }
    }

    if (size > 0) {
      try {
        // The same cap applies to event count: replaying more events than the capacity takes all
        // count permits.
        if (size > getChannelCapacity()) {
          if (!capacityRemaining
              .tryAcquire(getChannelCapacity(), keepAlive, TimeUnit.SECONDS)) {
            LOGGER.error("Space for replay. putSize=" + size + ",capacity=" +
                getChannelCapacity());
          }
        } else if (!capacityRemaining.tryAcquire(size, keepAlive, TimeUnit.SECONDS)) {
          LOGGER.error("Space for replay. putSize=" + size + ",capacity=" +
              getChannelCapacity());
        }
        LOGGER.info("capacityRemaining permit=" + capacityRemaining.availablePermits());
      } catch (InterruptedException interrupted) {
        LOGGER.error("Acquire permit interrupted when replaying", interrupted);
      }
    }

    channelCounter.start();
    channelCounter.setChannelSize(size);
    // Replayed events become takeable only once their permits exist.
    queueStored.release(size);
    channelCounter.setChannelCapacity(Long.valueOf(getChannelCapacity()));
    channelCounter.addToEventPutSuccessCount(size);
    super.start();
  }

  /**
   * Rebuilds an event from a serialized header map: the "body" entry becomes the body through the
   * platform charset, and the whole map, "body" included, becomes the headers. Returns null if
   * reading fails.
   */
  private Event unserializer(byte[] buf) {
    try {
      try (ByteArrayInputStream bis = new ByteArrayInputStream(buf)) {
        try (ObjectInputStream ois = new ObjectInputStream(bis)) {
          try {
            Map<String, String> eventMap = (Map<String, String>) ois
                .readObject();
            Event event = EventBuilder.withBody(eventMap.get("body").getBytes());
            event.setHeaders(eventMap);
            return event;
          } catch (ClassNotFoundException notFound) {
            LOGGER.info("Class not found : ", notFound);
          }
        }
      }
    } catch (IOException e) {
      LOGGER.info("unserial error : ", e);
    }
    return null;
  }

  /**
   * Closing every writer leaves its file on disk. Those files and the files of undrained subqueues
   * are replayed by the next start.
   */
  @Override
  public synchronized void stop() {
    for (OutputStreamInfo writerInfo : threadMap.values()) {
      try {
        writerInfo.close();
      } catch (IOException closeError) {
        LOGGER.error("Close file failed" + writerInfo.getFileName(), closeError);
      }
    }
    channelCounter.setChannelSize(getChannelSize());
    channelCounter.stop();
    super.stop();
  }

  /**
   * Each transaction gets put and take lists bounded by transCapacity and shares the channel's
   * counter.
   */
  @Override
  protected BasicTransactionSemantics createTransaction() {
    return new MemoryTransaction(transCapacity, channelCounter);
  }

  /**
   * Measures only the body length; headers are not counted towards byte capacity.
   */
  private long estimateEventSize(Event event) {
    byte[] body = event.getBody();
    if (body != null && body.length != 0) {
      return body.length;
    }
    // Each event occupies at least 1 slot, so return 1.
    return 1;
  }

}
