/*
 * Read-only contract for a connection preference profile. It covers identity (ID, name, version,
 * description, type), RSSI connect and disconnect thresholds with lag times, QoE and speed-test
 * settings for each bearer, motion and POI geofence settings, blacklist periods and update
 * scheduling. Implementations supply every value; the interface stores and checks nothing.
 */
package com.fendatro.smartconnect;

public abstract interface ISMCPreferenceProfile
{
  /**
   * The AIM settings come as two separate sets, one for cellular and one for Wi-Fi, each with an
   * enabled flag and byte thresholds.
   */
  public abstract SMCAIMParams getAIMForCellular();
  
  public abstract SMCAIMParams getAIMForWiFi();
  
  public abstract int getBlackListPeriod();
  
  public abstract int getBlacklistQoETooLowPeriod();
  
  public abstract int getCellularLatencyPercentage();
  
  public abstract int getDefaultConnectLagTime();
  
  public abstract int getDefaultConnectRSSIThreshold();
  
  public abstract int getDefaultDisconnectRSSIThreshold();
  
  public abstract int getDefaultRSSIDisconnectLagTime();
  
  public abstract String getDescription();
  
  public abstract String getID();
  
  public abstract boolean getIsActiveInterfaceMonitoring();
  
  public abstract boolean getIsMotionTrackingEnabled();
  
  public abstract boolean getIsQoECheckWiFi();
  
  public abstract boolean getIsWiFiPOIEnable();
  
  public abstract int getMaxUpdateInterval();
  
  public abstract int getMinConnectRanking();
  
  public abstract int getMotionFlag();
  
  public abstract String getName();
  
  public abstract int getPOIGeoFenceRadius();
  
  public abstract int getPOIMaxGeoFences();
  
  public abstract boolean getPerformSpeedTestOnBearerChangeFlag();
  
  public abstract int getQoECacheIntervalCellular();
  
  public abstract SMCQoEParams getQoECellularParam();
  
  public abstract int getQoECheckIntervalWiFi();
  
  public abstract SMCQoEParams getQoEWiFiParam();
  
  public abstract int getReconnectionTimeout();
  
  /**
   * The speed-test depth is chosen separately for cellular and Wi-Fi.
   */
  public abstract EnumSpeedTestMode getSpeedTestModeOnCellular();
  
  public abstract EnumSpeedTestMode getSpeedTestModeOnWiFi();
  
  public abstract EnumPreferenceType getType();
  
  public abstract int getUpdateInterval();
  
  public abstract String getUpdateMedia();
  
  public abstract String getVersion();
  
  /**
   * Profile kind returned by getType.
   */
  public static enum EnumPreferenceType
  {
    WIFI_FIRST,
    ALWAYS_BEST_CONNECTED;
    
    private EnumPreferenceType() {}
  }
  
  /**
   * Speed-test depth options, ordered from NONE up to FULL_TEST.
   */
  public static enum EnumSpeedTestMode
  {
    NONE,
    LATENCY_ONLY,
    MINI_TEST,
    FULL_TEST;
    
    private EnumSpeedTestMode() {}
  }
}
