/*
 * Reads newline-ended records from one file through a RandomAccessFile and an 8 KiB buffer,
 * tagging each record with the byte offset where it starts. readRecords seeks to lineReadPos,
 * empties the buffer and calls readLine up to batchSize times. readLine advances lineReadPos over
 * every byte it consumes and restores it when it returns null. updatePos moves both positions only
 * for a matching path and inode, and close releases the handle once.
 */
package org.apache.flume.source.taildirtokafka;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

/**
 * One tailed file: its open handle, the committed position (pos) and the read position
 * (lineReadPos), which runs ahead of pos until the reader commits.
 */
public class TailFileEx {

    private static final int BUFFER_SIZE = 8192;

    private RandomAccessFile raf;
    private final String path;
    private final long inode;
    private long pos;
    private long lineReadPos;
    private long lastUpdated;
    private boolean needTail;
    private final Map<String, String> headers;
    private final int lineMaxLength;

    /**
     * The buffer is shared by successive readLine calls within one readRecords. The bytes from
     * bufferPos to bufferLen are read but not yet consumed.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferPos;
    private int bufferLen;

    public TailFileEx(File file, Map<String, String> headers, long inode, long pos, int lineMaxLength)
            throws IOException {
        this.raf = new RandomAccessFile(file, "r");
        this.path = file.getAbsolutePath();
        this.inode = inode;
        this.pos = pos;
        this.lineReadPos = pos;
        this.lastUpdated = 0L;
        this.needTail = true;
        this.headers = headers;
        this.lineMaxLength = lineMaxLength;
    }

    /**
     * Reads up to batchSize lines from the read position. A last line without "\n" is returned
     * only when backoffWithoutNL is false; otherwise it is left for a later read.
     */
    public List<FileContent> readRecords(int batchSize, boolean backoffWithoutNL) throws IOException {
        List<FileContent> records = Lists.newLinkedList();
        // The buffer can hold bytes past a position that updateFilePos has since moved back.
        // Seeking and discarding it makes reading restart exactly at lineReadPos.
        raf.seek(lineReadPos);
        bufferPos = 0;
        bufferLen = 0;
        for (int i = 0; i < batchSize; i++) {
            FileContent record = readLine(backoffWithoutNL);
            if (record == null) {
                break;
            }
            records.add(record);
        }
        return records;
    }

    private FileContent readLine(boolean backoffWithoutNL) throws IOException {
        long start = lineReadPos;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        boolean newLine = false;
        while (!newLine) {
            if (bufferPos >= bufferLen) {
                // read returns -1 at end of file. That value is normalised to 0 so the buffer
                // counts as empty.
                bufferLen = raf.read(buffer);
                bufferPos = 0;
                if (bufferLen <= 0) {
                    bufferLen = 0;
                    break;
                }
            }
            int end = bufferPos;
            while (end < bufferLen && buffer[end] != '\n') {
                end++;
            }
            // Bytes past lineMaxLength are consumed but not kept.
            int keep = (int) Math.min(end - bufferPos, Math.max(0, lineMaxLength - line.size()));
            line.write(buffer, bufferPos, keep);
            // Counts every consumed byte, including the cut-off ones, so lineReadPos stays a true
            // file offset.
            lineReadPos += end - bufferPos;
            newLine = end < bufferLen;
            // When a newline was found, it is skipped in the buffer here, and lineReadPos steps
            // over it below.
            bufferPos = newLine ? end + 1 : end;
        }
        // Counts the line's bytes before the newline, not the kept ones. A 43-byte line with
        // lineMaxLength 40 gives length 43 but content of 40 bytes.
        long length = lineReadPos - start;
        if (newLine) {
            lineReadPos++;
        } else if (length == 0 || backoffWithoutNL) {
            // Restoring start makes the next read retry the same bytes, once a partial line has
            // its newline or an empty read finds new data.
            lineReadPos = start;
            return null;
        }
        byte[] content = line.toByteArray();
        // Drops one trailing '\r' only from a line that was not cut off. For example, "one\r\n"
        // gives length 4 and content "one\r", which becomes "one".
        if (content.length == length && length > 0 && content[content.length - 1] == '\r') {
            content = Arrays.copyOf(content, content.length - 1);
        }
        return new FileContent(start, content);
    }

    /**
     * Moves the read position, e.g. back to the committed position after an uncommitted read.
     */
    public void updateFilePos(long pos) {
        this.lineReadPos = pos;
    }

    /**
     * Returns false for another file, when the path or inode differ. On a match, both positions
     * move, so reading resumes from the committed position.
     */
    public boolean updatePos(String path, long inode, long pos) {
        if (this.inode == inode && this.path.equals(path)) {
            this.pos = pos;
            this.lineReadPos = pos;
            return true;
        }
        return false;
    }

    /**
     * Closing twice does nothing, and getRaf returns null afterwards.
     */
    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    public RandomAccessFile getRaf() {
        return raf;
    }

    public String getPath() {
        return path;
    }

    public long getInode() {
        return inode;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public long getLineReadPos() {
        return lineReadPos;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isNeedTail() {
        return needTail;
    }

    public void setNeedTail(boolean needTail) {
        this.needTail = needTail;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
