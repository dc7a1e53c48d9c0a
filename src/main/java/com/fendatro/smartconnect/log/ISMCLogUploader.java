package com.fendatro.smartconnect.log;

// Stands in for the SDK's log uploader interface (implemented by SMCLogUploader).
public interface ISMCLogUploader
{
  public void uploadLogs();
}
