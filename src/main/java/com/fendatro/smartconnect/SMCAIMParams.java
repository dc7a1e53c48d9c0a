/*
 * Holds an enabled flag plus outbound and inbound byte thresholds set by the constructor; the
 * fields are public, so they can still be changed directly.
 */
package com.fendatro.smartconnect;

public class SMCAIMParams
{
  public int mInBytesThreshold = 0;
  public boolean mIsEnabled;
  public int mOutBytesThreshold = 0;
  
  /**
   * The argument order is outbound then inbound, the reverse of the field order above.
   */
  public SMCAIMParams(boolean isEnabled, int outBytesThreshold, int inBytesThreshold)
  {
    this.mIsEnabled = isEnabled;
    this.mOutBytesThreshold = outBytesThreshold;
    this.mInBytesThreshold = inBytesThreshold;
  }
  
  public int getInBytesThreshold()
  {
    return this.mInBytesThreshold;
  }
  
  public int getOutBytesThreshold()
  {
    return this.mOutBytesThreshold;
  }
  
  public boolean isEnabled()
  {
    return this.mIsEnabled;
  }
}
