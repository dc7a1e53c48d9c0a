package com.sollevel.events;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;

/**
 * Event requesting a log collection, passing the upload callback
 * along with the request.
 * 
 */
public class OMForceCollectLogsEvent extends OMEvent {
	public ISMCLogUploadCallback callback;
	public String logSessionId;
	public String reason;
	
	/**
	 * The callback travels with the request; none of the arguments is checked for null.
	 */
	public OMForceCollectLogsEvent(ISMCLogUploadCallback callback, String logSessionId, String reason) {
		this.callback = callback;
		this.logSessionId = logSessionId;
		this.reason = reason;
	}
}
