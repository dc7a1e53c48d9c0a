package com.fendatro.smartconnect;

// Stands in for the SDK's log extraction callback: told whether the logs zip was written, and its path (null on failure).
public interface ISMCLoggerCallback
{
  public void onLogExtracted(boolean result, String zipFilePath);
}
