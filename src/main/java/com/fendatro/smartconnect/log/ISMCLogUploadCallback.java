package com.fendatro.smartconnect.log;

// Stands in for the SDK's log upload callback: the upload status code with the ticket and transaction ids,
// and the question whether to upload over cellular (answered by calling uploader.uploadLogs()).
public interface ISMCLogUploadCallback
{
  public void onUploadStatus(int status, SMCLogInfo logInfo);

  public void allowOverCellular(ISMCLogUploader uploader);
}
