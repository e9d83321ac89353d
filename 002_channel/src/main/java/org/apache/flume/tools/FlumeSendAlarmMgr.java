package org.apache.flume.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the channel alarms, one instance per JVM. The code names no alarm server, so each alarm
 * goes to the log: an error line for a fail alarm, an info line for the return to normal.
 */
public class FlumeSendAlarmMgr {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlumeSendAlarmMgr.class);
  private static final FlumeSendAlarmMgr INSTANCE = new FlumeSendAlarmMgr();

  private FlumeSendAlarmMgr() {
  }

  public static FlumeSendAlarmMgr getInstance() {
    return INSTANCE;
  }

  public void sendChannelFailAlarm(String channelName, int causeId) {
    LOGGER.error("Channel fail alarm: channel={}, causeId={}", channelName, causeId);
  }

  public void sendChannelNormalAlarm(String channelName, int causeId) {
    LOGGER.info("Channel normal alarm: channel={}, causeId={}", channelName, causeId);
  }
}
