/*
 * Pairs one cellular test result with the time it was recorded. Either a latency-only result or a
 * full speed-test result can be stored in the same field. Latency is read from either kind, while
 * the download and upload rates are 0.0 unless the stored stats are a speed test.
 */
package com.fendatro.smartconnect;

import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

public class SMCCellularQoERecord
{
  public final SMCLatencyTestStats mTestStats;
  public final long mTimeStamp;
  
  public SMCCellularQoERecord(SMCLatencyTestStats testStats, long timeStamp)
  {
    this.mTestStats = testStats;
    this.mTimeStamp = timeStamp;
  }
  
  /**
   * Storing a speed-test result in the latency-typed field compiles only because SMCSpeedTestStats
   * is a subtype of SMCLatencyTestStats.
   */
  public SMCCellularQoERecord(SMCSpeedTestStats testStats, long timeStamp)
  {
    this.mTestStats = testStats;
    this.mTimeStamp = timeStamp;
  }
  
  public double getDownloadRate()
  {
    // Example: a record built from latency-only stats returns 0.0 here, so a zero rate does not
    // show whether a download was measured.
    if ((this.mTestStats instanceof SMCSpeedTestStats)) {
      return ((SMCSpeedTestStats)this.mTestStats).getAverageDownloadRate();
    }
    return 0.0D;
  }
  
  public float getLatency()
  {
    return this.mTestStats.getLatency();
  }
  
  public SMCLatencyTestStats getTestStats()
  {
    return this.mTestStats;
  }
  
  public long getTimeStamp()
  {
    return this.mTimeStamp;
  }
  
  public double getUploadRate()
  {
    if ((this.mTestStats instanceof SMCSpeedTestStats)) {
      // Same rule as the download rate: latency-only records give 0.0.
      return ((SMCSpeedTestStats)this.mTestStats).getAverageUploadRate();
    }
    return 0.0D;
  }
}
