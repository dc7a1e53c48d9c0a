/*
 * Callbacks that report upload progress and the end of an upload test, including an error flag.
 */
package com.fendatro.smartconnect.connection.speedtest;

public interface UploadListenerInterface {
	void onUploadProgress(long uploadProgress, long uploadedBytes, int uploadBarUpdateCount);
	public void onUploadTestComplete(long currentTotalUpload, long totalUploadSize, boolean error);

}
