/*
 * Tails the files that match per-group name regexes and turns their records into Kafka
 * ProducerRecords, with read positions that advance only on commit. The constructor splits each
 * group's path into a directory and a pattern, calls updateTailFiles to index the matching files
 * by inode, and then applies saved positions from a JSON position file. A caller must pick a file
 * with setCurrentFile before readProducerRecords. That method reads a batch, may filter metric
 * lines and append a timestamp, and marks the read uncommitted. commit() then moves the file's
 * saved position to where reading stopped, while another read without a commit first rewinds to
 * the last committed position.
 */
package org.apache.flume.source.taildirtokafka;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.apache.flume.client.avro.ReliableEventReader;
import org.apache.flume.tools.PlatformDetect;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.nio.ch.FileKey;

/**
 * A {@link ReliableEventReader} which reads log data from files matching
 * the configured file patterns. Provides the
 * {@link #readProducerRecords(int, boolean, boolean, String, Integer) readProducerRecords()}
 * method which is transactional. Clients can
 * {@link #commit() commit()} a read provided by the reader object.
 * This class does not provide
 * any file rotation/cleanup mechanisms i.e. it assumes that the log files are
 * generated in the monitored directory via an external mechanism such as
 * a logging framework.
 */
public final class ReliableTaildirExEventReader implements ReliableEventReader {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ReliableTaildirExEventReader.class);
    // acceptedSize: Accumulated number of bytes accepted by the reader,
    private long acceptedSize = 0L;
    /**
     * When true, each record gets a byteoffset header holding its FileContent.posTmp.
     */
    private boolean addByteOffset;
    /**
     * Starts true so the first read does not rewind. readProducerRecords sets it to false after a
     * non-empty read, and commit sets it back to true.
     */
    private boolean committed = true;
    /**
     * The file that reads and commits act on, set through setCurrentFile. readProducerRecords
     * throws IllegalStateException while it is null.
     */
    private TailFileEx currentFile = null;

    private final Table<String, String, String> headerTable;
    private int lineMaxLength;
    // file_id -> tailFileEx
    private Map<Long, TailFileEx> tailFiles = Maps.newHashMap();
    /**
     * The row is the file group, the column is the parent directory, and the value is the compiled
     * file-name pattern.
     */
    private final Table<String, File, Pattern> tailFileTable;
    /**
     * Time of the last updateTailFiles scan. commit passes it to setLastUpdated, and
     * updateTailFileEx compares getLastUpdated() against a file's modification time to decide
     * whether it changed.
     */
    private long updateTime;
    /**
     * When true, only records containing "flume current metrics:" are kept, each reduced to its
     * fourth '|' field.
     */
    private boolean isMetricLog;


    /**
     * @param filePaths file group -> file path whose name part is a regex
     * @param headerTable file group -> header key -> header value table
     */
    public ReliableTaildirExEventReader(
            Map<String, String> filePaths,
            Table<String, String, String> headerTable,
            String positionFilePath,
            String positionFileBackupPath,
            boolean skipToEnd,
            boolean addByteOffset,
            int lineMaxLength,
            boolean isMetricLog)
            throws IOException {
        Preconditions.checkNotNull(filePaths);
        Preconditions.checkNotNull(positionFilePath);

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Initializing {} with directory={}, metaDir={}",
                    new Object[] {
                            ReliableTaildirExEventReader.class.getSimpleName(), filePaths });
        }

        Table<String, File, Pattern> tmpTailFileTable = HashBasedTable.create();

        // Each path is split into its parent directory and a name regex. For example,
        // /var/log/app-.*\.log gives the directory /var/log and the pattern app-.*\.log. A bare
        // name has no parent, so it fails checkNotNull.
        for(Map.Entry<String, String> e: filePaths.entrySet()){
            File f = new File(e.getValue());
            File parentDir = f.getParentFile();
            Preconditions.checkNotNull(parentDir);
            Preconditions.checkState(parentDir.exists(),
                    "Directory does not exist: " + parentDir.getAbsolutePath());
            Pattern fileNamePattern = Pattern.compile(f.getName());
            tmpTailFileTable.put(e.getKey(), parentDir, fileNamePattern);
        }
        LOGGER.info("tailFileTable: " + tmpTailFileTable.toString());
        LOGGER.info("headerTable: " + headerTable.toString());
        tailFileTable = tmpTailFileTable;
        this.headerTable = headerTable;
        this.addByteOffset = addByteOffset;
        this.lineMaxLength = lineMaxLength;
        this.isMetricLog = isMetricLog;
        // Files must be indexed before positions are loaded, because loadPositionFile only updates
        // inodes already in tailFiles. Saved entries for files not found in this scan are ignored.
        updateTailFiles(skipToEnd);

        LOGGER.info("Updating position from position file: " + positionFilePath);
        loadPositionFile(tailFiles, positionFilePath, positionFileBackupPath);
    }




    /**
     * Load a position file which has the last read position of each file.
     * If the position file exists, update tailFiles mapping.
     */
    private void loadPositionFile(Map<Long, TailFileEx> tailFiles, String filePath,
                                  String fileBackupPath) throws IOException {
        FileInputStream fs = null;
        InputStreamReader ir = null;
        BufferedReader fr =  null;
        JsonReader jr = null;
        try {
            fs = new FileInputStream(filePath);
            ir = new InputStreamReader(fs, "UTF-8");
            fr = new BufferedReader(ir);
            jr = new JsonReader(fr);
            // Expects an array of objects such as {"inode":123,"pos":456,"file":"/var/log/a.log"}.
            jr.beginArray();

            while (jr.hasNext()) {
                Long inode = null;
                Long pos = null;
                String path = null;
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if ("inode".equals(name)) {
                        inode = jr.nextLong();
                    } else if ("pos".equals(name)) {
                        pos = jr.nextLong();
                    } else if ("file".equals(name)) {
                        path = jr.nextString();
                    }
                }
                jr.endObject();

                // A missing field throws NullPointerException, which the IOException handler does
                // not catch, so it escapes the constructor after the finally block closes the
                // readers.
                for (Object v : Arrays.asList(inode, pos, path)) {
                    Preconditions.checkNotNull(v, "Detected missing value in position file. " +
                            "inode: " + inode + ", pos: " + pos + ", path: " + path);
                }
                TailFileEx tf = tailFiles.get(inode);
                // An entry is stored back only when its inode is already tracked and updatePos
                // returns true.
                if (tf != null && inode != null && pos != null && tf.updatePos(path, inode, pos)) {
                    tailFiles.put(inode, tf);
                }
            }
            jr.endArray();
        }catch (FileNotFoundException e) {
            // A missing position file leaves every file at the start position chosen in
            // updateTailFiles.
            LOGGER.info("File not found: " + filePath +
                    ", not updating position");
        }catch (IOException e) {
            // Malformed JSON or a read error hands over to rewritejson, which may restore the file
            // from its backup.
            LOGGER.error("Failed loading positionFile: " + filePath);
            rewritejson(fileBackupPath, filePath);
        } finally {
            try {
                if(null != jr) jr.close();
            } catch (Exception e) {
                LOGGER.error("Failed close JsonReader jr");
            }

            try {
                if(null != fr) fr.close();
            } catch (Exception e) {
                LOGGER.error("Failed close BufferedReader fr");
            }

            try {
                if(null != ir) ir.close();
            } catch (Exception e) {
                LOGGER.error("Failed close InputStreamReader ir");
            }

            try {
                if(null != fs) fs.close();
            } catch (Exception e) {
                LOGGER.error("Failed close FileInputStream fs");
            }
        }
    }

    /**
     * When the backup exists and is non-empty, this deletes the position file, copies the backup
     * in its place and then throws IOException, so construction of the reader fails. With no
     * usable backup it returns without doing anything, and the positions applied before the error
     * stay in effect.
     */
    private void rewritejson(String fileBackupPath, String filePath) throws IOException {
        File jsonBackupFile = new File(fileBackupPath);
        InputStream is = null;
        OutputStream os = null;
        if (jsonBackupFile.exists() && jsonBackupFile.length() != 0) {
            File jsonFile = new File(filePath);
            if (jsonFile.exists()) {
                boolean deletedok = jsonFile.delete();
                if (deletedok) {
                    LOGGER.info("corrupted file is deleted " + filePath);
                }
            }
            try {
                is = new FileInputStream(jsonBackupFile);
                // FileUtils.openOutputStream creates any missing parent directories of the target.
                os = FileUtils.openOutputStream(jsonFile);
                int length;
                byte[] buffer = new byte[1024];
                // Copies the backup in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                LOGGER.info("copy file successful " + filePath);
            } catch (IOException e2) {
                LOGGER.error("replace json from backup json fail...", e2);
            } finally {
                // The nested finally closes the input stream even if closing the output stream
                // throws.
                try {
                    if (null != os) os.close();
                } finally {
                    try {
                        if (null != is) is.close();
                    } catch (Exception e) {
                        LOGGER.error("close FileInputStream fail...");
                    }
                }
            }
            throw new IOException();
        }
    }

    @Override
    public void close() throws IOException {
        // Files with no open handle are skipped, and the first failing close stops the loop and
        // propagates.
        for(TailFileEx tf: tailFiles.values()){
            if(tf.getRaf() != null) tf.getRaf().close();
        }
    }

    @Override
    public void commit() throws IOException {
        // Does nothing without a pending read or before a file is set. Otherwise, the line read
        // position reached by the last read becomes the saved position.
        if(!committed && currentFile != null){
            long pos = currentFile.getLineReadPos();
            currentFile.setPos(pos);
            currentFile.setLastUpdated(updateTime);
            committed = true;
        }
    }
    protected long getReadedSize(){
        return acceptedSize;
    }

    protected Map<Long, TailFileEx> getTailFiles(){ return tailFiles; }


    @Override
    public Event readEvent() throws IOException {
        // 不使用了
        return null;
    }

    @Override
    public List<Event> readEvents(int numEvents) throws IOException {
        // 不使用了
        return null;
    }

    public List<ProducerRecord<String, byte[]>> readProducerRecords(int batchSize,
                                                        boolean backoffWithoutNL,
                                                        boolean hasTimestamp,
                                                        String topic,
                                                        Integer partitionId) throws IOException {
        if (currentFile == null) {
            throw new IllegalStateException("current file does not exist. ");
        }
        // An earlier batch that was never committed is read again, because the file position is
        // moved back to the last committed pos before reading.
        if (!committed) {
            LOGGER.info("Last read was never committed - resetting position");
            long lastPos = currentFile.getPos();
            currentFile.updateFilePos(lastPos);
        }
        List<FileContent> records = currentFile.readRecords(batchSize, backoffWithoutNL);
        List<FileContent> selectedContents = new ArrayList<>();
        if (records.isEmpty()) {
            // An empty read returns before committed is touched, so a pending uncommitted read is
            // still rewound on the next call.
            return Lists.newLinkedList();
        } else if (isMetricLog) {

            String regex = "flume current metrics:";
            // The pattern is compiled on every call. The .* on both sides makes matches() act as a
            // contains test, though . does not cross a line terminator inside a record.
            Pattern pattern = Pattern.compile(".*" + regex + ".*");

            for (FileContent record : records) {
                String recordStr = new String(record.content, Charsets.UTF_8);

                Matcher matcher = pattern.matcher(recordStr);

                if (matcher.matches()) {
                    // For example, "a|b|c|flume current metrics: {x: 1}" splits into four fields.
                    // Field 3 loses the marker and every space, giving {x:1}, which replaces the
                    // record's content in place. Records with fewer than four fields or an empty
                    // fourth field are dropped.
                    String[] fields = recordStr.split("\\|");
                    if (fields.length > 3 && fields[3] != null && !fields[3].equals("")) {
                        String metrics = fields[3].replace(regex, "").replace(" ", "");
                        record.content = metrics.getBytes("utf-8");
                        selectedContents.add(record);
                    }
                }
            }
        }else {
            selectedContents = records;
        }


        List<FileContent> contentWithTimeStamp = new ArrayList<>();
        if (hasTimestamp) {
            for (FileContent fileContent : selectedContents) {
                // Text is appended rather than parsed, so content X becomes X,"SourceTimestamp":
                // followed by the current epoch milliseconds, and the FileContent is changed in
                // place.
                String withTimestamp = new String(fileContent.content, "utf-8") + ",\"SourceTimestamp\":" + System.currentTimeMillis();
                fileContent.content = withTimestamp.getBytes("utf-8");
                contentWithTimeStamp.add(fileContent);
            }
        } else {
            contentWithTimeStamp = selectedContents;
        }

        // Marking the read uncommitted only after a non-empty batch is what makes the next call
        // rewind unless commit() runs first.
        acceptedSize = 0L;
        committed = false;

        List<ProducerRecord<String, byte[]>> outputRecords = new ArrayList<>(batchSize);

        for (FileContent content : contentWithTimeStamp) {
            outputRecords.add(generateProducerRecord(content, topic, partitionId));
        }
        return outputRecords;
    }



    /**
     * Builds one record with a null key. A non-empty kafka.producer.topic or
     * kafka.producer.partition.id header of the current file overrides the passed topic or
     * partition. With no partition, the Kafka producer's partitioner picks one.
     */
    private ProducerRecord<String, byte[]> generateProducerRecord(FileContent fileContent, String topic, Integer partitionId){
        ProducerRecord<String, byte[]> record;
        Map<String, String> headers = currentFile.getHeaders();

        String currentTopic = headers.get(KafkaConstants.PROPERTY_PREFIX + KafkaConstants.TOPIC);
        topic = isExists(currentTopic) ? currentTopic : topic;

        String currentPartitionId = headers.get(KafkaConstants.PROPERTY_PREFIX + KafkaConstants.PARTITION_ID);
        // A partition.id header that is not an integer throws NumberFormatException here.
        partitionId =  isExists(currentPartitionId) ? Integer.valueOf(currentPartitionId) : partitionId;

        if(addByteOffset == true){
            // The record's posTmp is added as byteoffset before the Kafka headers are built from
            // this map.
            headers.put("byteoffset", String.valueOf(fileContent.posTmp));
        }

        if(partitionId != null ){
            record = new ProducerRecord<String, byte[]>(topic, partitionId, null, fileContent.content, KafkaUtil.generateKafkaHeaders(headers));
        }else {
            record = new ProducerRecord<String, byte[]>(topic, null, null, fileContent.content, KafkaUtil.generateKafkaHeaders(headers));
        }
        return record;
    }

    /**
     * True only for a non-null, non-empty string, so a value made of spaces counts as present.
     */
    private Boolean isExists(String field){
        return (field== null || field.isEmpty()) ? false : true;
    }

    protected void setCurrentFile(TailFileEx currentFile) {
        this.currentFile = currentFile;
    }

    /**
     * Rescans every group's directory, creating or refreshing a TailFileEx for each matching file.
     * It returns the inode of each match in scan order, and a file matched by two groups is listed
     * once per group.
     */
    protected List<Long> updateTailFiles(boolean skipToEnd)
            throws IOException {
        updateTime = System.currentTimeMillis();
        List<Long> updatedInodes = Lists.newArrayList();
        for (Table.Cell<String, File, Pattern> cell: tailFileTable.cellSet()){
            Map<String, String> headers = headerTable.row(cell.getRowKey());
            File parentDir = cell.getColumnKey();
            Pattern fileNamePattern = cell.getValue();

            for(File f: getMatchFiles(parentDir, fileNamePattern)){
                updatedInodes.add(updateTailFileEx(skipToEnd, headers, f));
            }
        }
        return updatedInodes;
    }

    private long updateTailFileEx(boolean skipToEnd, Map<String, String> headers, File f)
            throws IOException {
        // Entries are keyed by inode, so a renamed file keeps its entry and position, while a file
        // with a new inode gets a fresh entry.
        long inode = getInode(f);
        TailFileEx tf = tailFiles.get(inode);
        if (tf == null) {
            // A newly seen file starts at its end when skipToEnd is set, so a 4096-byte file is
            // read from 4096, and otherwise from 0.
            long startPos = skipToEnd ? f.length() : 0;
            tf = openFile(f, headers, inode, startPos);
        } else {
            // Only files modified after their recorded last update are flagged for tailing, and
            // every other known file gets needTail false.
            boolean updated = tf.getLastUpdated() < f.lastModified();
            if (updated) {
                if (tf.getRaf() == null) {
                    // A file whose handle is closed is reopened at its saved position.
                    tf = openFile(f, headers, inode, tf.getPos());
                }
                // A file shorter than its saved position, such as pos 5000 on a 1200-byte file, is
                // treated as truncated, and reading restarts at 0.
                if (f.length() < tf.getPos()) {
                    LOGGER.info("Pos " + tf.getPos() + " is larger than file size! "
                            + "Restarting from pos 0, file: "
                            + tf.getPath() + ", inode: " + inode);
                    tf.updatePos(tf.getPath(), inode, 0);
                }
            }
            tf.setNeedTail(updated);
        }
        tailFiles.put(inode, tf);
        return inode;
    }

    private long getInode(File file) throws IOException {
        // On Windows, the hash code of the FileKey built from an open descriptor is used as the
        // key. Elsewhere the unix:ino attribute is read.
        if (PlatformDetect.isWindows()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                FileDescriptor fd = fis.getFD();
                FileKey fileKey = FileKey.create(fd);
                return fileKey.hashCode();
            }
        } else {
            return (long) Files.getAttribute(file.toPath(), "unix:ino");
        }
    }

    private List<File> getMatchFiles(File parentDir, Pattern fileNamePattern){
        RegxFileFilter filter = new RegxFileFilter(fileNamePattern);
        List<File> matchFiles = Lists.newArrayList();

        // listFiles returns null when the directory cannot be listed, and that case and having no
        // matches both give an empty list.
        File[] files = parentDir.listFiles(filter);
        if(files != null && files.length > 0) {
            for (File f : Arrays.asList(files)) {
                matchFiles.add(f);
            }
        }
        return matchFiles;
    }

    /**
     * A missing file is only logged. An IOException from TailFileEx is rethrown as the unchecked
     * FlumeException.
     */
    private TailFileEx openFile(File file, Map<String, String> headers, long inode, long pos) {
        try {
            if (!file.exists()) {
                LOGGER.error("source file is empty");
            }
            LOGGER.info("Opening file: " + file + ", inode: " + inode + ", pos: " + pos);
            return new TailFileEx(file, headers, inode, pos, lineMaxLength);
        } catch (IOException e) {
            throw new FlumeException("Failed opening file: " + file);
        }
    }

}
