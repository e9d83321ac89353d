/*
 * Collects the settings for a ReliableTaildirExEventReader through chained setters, each returning
 * the same Builder, and passes them to the reader's constructor in build(). Setters may be called
 * in any order but must come before build(). Fields left unset keep Java defaults of false, zero
 * or null. The reader constructor rejects a null filePaths or positionFilePath with a
 * NullPointerException, and a null headerTable also fails there when it is logged.
 */
package org.apache.flume.source.taildirtokafka;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.Map;

public class ReliableTaildirBuilder {
    public static class Builder {

        private boolean addByteOffset;
        /**
         * Maps a file group name to a path whose last segment is a regex for file names.
         */
        private Map<String, String> filePaths;
        /**
         * Rows are file groups, and each row's column-value pairs become the headers of that
         * group's records.
         */
        private Table<String, String, String> headerTable;
        private int lineMaxLength;
        private String positionFilePath;
        private String positionFileBackupPath;
        private boolean skipToEnd;
        private boolean isMetricLog;


        /**
         * Each call builds a new reader, whose constructor scans the directories and reads the
         * position file, so this can throw IOException.
         */
        public ReliableTaildirExEventReader build() throws IOException {
            return new ReliableTaildirExEventReader(filePaths, headerTable, positionFilePath, positionFileBackupPath, skipToEnd,
                    addByteOffset, lineMaxLength, isMetricLog);
        }

        public Builder setAddByteOffset(boolean addByteOffset) {
            this.addByteOffset = addByteOffset;
            return this;
        }

        public Builder setFilePaths(Map<String, String> filePaths) {
            this.filePaths = filePaths;
            return this;
        }

        public Builder setHeaderTable(Table<String, String, String> headerTable) {
            this.headerTable = headerTable;
            return this;
        }

        public Builder setLineMaxLength(int lineMaxLength) {
            this.lineMaxLength = lineMaxLength;
            return this;
        }

        public Builder setPositionFilePath(String positionFilePath) {
            this.positionFilePath = positionFilePath;
            return this;
        }

        public Builder setPositionFileBackupPath(String positionFileBackupPath) {
            this.positionFileBackupPath = positionFileBackupPath;
            return this;
        }

        public Builder setSkipToEnd(boolean skipToEnd) {
            this.skipToEnd = skipToEnd;
            return this;
        }

        public Builder setMetricLog(boolean isMetricLog) {
            this.isMetricLog = isMetricLog;
            return this;
        }

        public boolean isAddByteOffset() {
            return addByteOffset;
        }

        public Map<String, String> getFilePaths() {
            return filePaths;
        }

        public Table<String, String, String> getHeaderTable() {
            return headerTable;
        }

        public int getLineMaxLength() {
            return lineMaxLength;
        }

        public String getPositionFilePath() {
            return positionFilePath;
        }

        public String getPositionFileBackupPath() {
            return positionFileBackupPath;
        }

        public boolean isSkipToEnd() {
            return skipToEnd;
        }

        public boolean getMetricLog() {
            return isMetricLog;
        }


    }
}
