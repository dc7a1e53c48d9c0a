/*
 * Runs a forced log collection for the session named by the event, then uploads pending logs with
 * the event's callback. An activation session bumps the activation count, collects with
 * RecordUtils.logTag and then clears it. A connection session bumps the connection counter,
 * collects with the current transaction id and then resets it.
 */
package app.log;

import com.sollevel.events.OMForceCollectLogsEvent;

import app.demeter.RecordUtils;
import logging.connection.ConnectionLogger;

/**
 * {@code ForceCollectTask} collects logs synchronously.
 */
public class ForceCollectTask implements Runnable {
	
	public final JsonLogManager manager;
	public final OMForceCollectLogsEvent event;
	
	public ForceCollectTask(JsonLogManager manager, OMForceCollectLogsEvent event) {
		this.manager = manager;
		this.event = event;
	}

	@Override
	public void run() {
		switch(event.logSessionId) {
		case "activation":	
			RecordUtils.incrementActivationCount();
			JsonLogCollector.getInstance(manager.context).collectActivationLogsInSync(RecordUtils.logTag, event.reason);
			RecordUtils.logTag = "";
			break;
		case "connection":
			ConnectionLogger.incrementCounter();
			JsonLogCollector.getInstance(manager.context).collectConnectionLogsInSync(ConnectionLogger.transactionId, "", "", null, false);
			ConnectionLogger.resetTransactionId();
			break;
		}
		
		// Runs for every session id, including unmatched ones that collected nothing.
		manager.uploader.uploadPending(2, manager.uploader.logDatabase, event.callback);
	}
}
