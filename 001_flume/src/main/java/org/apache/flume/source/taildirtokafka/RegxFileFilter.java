/*
 * Accepts only non-directory files whose whole name matches the given pattern, and a null pattern
 * rejects every file.
 */
package org.apache.flume.source.taildirtokafka;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class RegxFileFilter implements FileFilter {

    private Pattern fileNamePattern;

    public RegxFileFilter(Pattern fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    @Override
    public boolean accept(File f) {
        if (fileNamePattern == null) {
            return false;
        }
        String fileName = f.getName();

        // check that file name matches given pattern
        return !f.isDirectory() && fileNamePattern.matcher(fileName).matches();
    }
}
