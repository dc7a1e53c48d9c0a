/*
 * Retries uploading pending logs for one upload id on whatever thread runs it, with no callback.
 * Any exception is logged by its message and swallowed.
 */
package app.log;

import app.device.state.Logger2;

public class UploadRetryTask implements Runnable {
	public final JsonLogUploader uploader;
	public final int uploadId;

	public UploadRetryTask(JsonLogUploader uploader, int uploadId) {
		this.uploader = uploader;
		this.uploadId = uploadId;
	}

	@Override
	public void run() {
		try {
			uploader.uploadPending(uploadId, uploader.logDatabase, null);
		} catch (Exception ex) {
			Logger2.error("SMC.JsonLogUploader", ex.getMessage());
		}
	}
}
