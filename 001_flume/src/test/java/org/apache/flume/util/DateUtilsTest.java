/*
 * Checks DateUtils in two ways. replaceFilePath must fill the ${yyyyMMdd} pattern of a group path
 * with the date shifted by a D-1 offset, leaving paths without a pattern and the template map
 * unchanged. timeInterval for M must return between 1 and 60 seconds.
 */
package org.apache.flume.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DateUtilsTest {

  @Test
  public void replacesThePatternInAGroupPathWithTheOffsetTime() {
    Map<String, String> oldFilePaths = new HashMap<>();
    oldFilePaths.put("g1", "/var/log/app-${yyyyMMdd}\\.log");
    oldFilePaths.put("g2", "/var/log/plain\\.log");
    Map<String, String> filePaths = new HashMap<>(oldFilePaths);

    // filePaths receives the replaced paths, and oldFilePaths serves as the source template.
    DateUtils.replaceFilePath("D-1", filePaths, oldFilePaths);

    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    String day = new SimpleDateFormat("yyyyMMdd").format(yesterday.getTime());
    assertEquals("/var/log/app-" + day + "\\.log", filePaths.get("g1"));
    assertEquals("/var/log/plain\\.log", filePaths.get("g2"));
    // The template keeps its pattern after the call.
    assertEquals("/var/log/app-${yyyyMMdd}\\.log", oldFilePaths.get("g1"));
  }

  @Test
  public void theFirstReplacementWaitsUntilTheNextPeriodStarts() {
    long seconds = DateUtils.timeInterval("M");
    assertTrue(String.valueOf(seconds), seconds > 0 && seconds <= 60);
  }
}
