package org.apache.flume.source.taildirtokafka;

/**
 * Taildir Source Configuration Constants.
 */
public class TaildirExSourceConfigurationConstants {
  /**
   * Mapping for tailing file groups.
   */
  public static final String FILE_GROUPS = "filegroups";
  /**
   * The trailing dot makes "filegroups.f1" appear as sub-property key "f1".
   */
  public static final String FILE_GROUPS_PREFIX = FILE_GROUPS + ".";

  /**
   * Keys take the form headers.<group>.<name>.
   */
  public static final String HEADERS_PREFIX = "headers.";

  /**
   * Path of position file.
   */
  public static final String POSITION_FILE = "positionFile";

  /**
   * File'date and time offset.
   */
  public static final String TIMEOFFSET = "timeoffset";


  public static final String METRICLOG = "isMetricLog";

  public static final String HASTIMESTAMP = "hasTimestamp";


}
