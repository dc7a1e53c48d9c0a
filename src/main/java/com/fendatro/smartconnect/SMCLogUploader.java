/*
 * Decides whether logs can be uploaded from the current connection state and reports the outcome
 * through the callback. When uploading, it broadcasts a forced log-collection event that carries
 * the callback.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionState;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.ISMCLogUploader;
import com.sollevel.events.OMForceCollectLogsEvent;

import app.config.ApplicationPrefs;
import app.events.EventCenter;

public class SMCLogUploader implements ISMCLogUploader{
	public ISMCConnectionManager mConnectionManager;	
	public ISMCLogUploadCallback mLogUploadCallback;
	public Context mContext;
	
	public SMCLogUploader(ISMCConnectionManager connectionManager, Context context) {
		mConnectionManager = connectionManager;
		mContext = context;
	}
	
	/**
	 * Must be set before uploadLogs, because every branch there calls the callback.
	 */
	public void setLogUploadCallback(ISMCLogUploadCallback logUploadCallback) {
		mLogUploadCallback = logUploadCallback;
	}
	
	@Override
	public void uploadLogs() {
		// No cellular prompt here, so a mobile network goes straight to the upload branch.
		uploadLogs(false);
	}
	
	public void uploadLogs(boolean allowOverCellular) {
		SMCConnectionState connectionState = mConnectionManager.getConnectionState();
		SMCNetwork activeNetwork = connectionState.getActiveNetwork();

		// Upload proceeds only when there is an active network and status code 111; otherwise it
		// falls through to report status 1.
		if (activeNetwork != null &&
				connectionState.getConnectionStatusCode() == 111 ) {
			
			if (activeNetwork instanceof SMCMobileNetwork && allowOverCellular) {  
				mLogUploadCallback.allowOverCellular(this);
			} else {
				mLogUploadCallback.onUploadStatus(0, null);
				
				// An activatedState of 2 gives "connection", and any other value gives
				// "activation".
				String eventName = ApplicationPrefs.getInstance(mContext).activatedState == 2 ? "connection" : "activation";
				
				EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(mLogUploadCallback, eventName, "FORCED"));
			}
		} else {
			mLogUploadCallback.onUploadStatus(1, null);
		}
		
	}
}
