/*
 * Holds one null-safe check that a string has content.
 */
package org.apache.flume.sink.ezdb.doris.util;

public class StringUtil {

    /**
     * 字符串非 null 且非空
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
