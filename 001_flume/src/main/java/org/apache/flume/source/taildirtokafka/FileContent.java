/*
 * Holds a record's bytes and the offset reported as its byteoffset header.
 */
package org.apache.flume.source.taildirtokafka;

public class FileContent{

    public long posTmp;

    public byte[] content;

    public FileContent(long posTmp, byte[] content) {
        this.posTmp = posTmp;
        this.content = content;
    }
}
