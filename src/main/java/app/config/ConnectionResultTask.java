/*
 * Carries one connection result and its 0 or 1 flag onto the thread started by recordInBackground.
 * run passes the flag as the second argument of recordConnectionHistory, where it becomes the
 * signal level.
 */
package app.config;

import com.sollevel.events.OMConnectionResultEvent;

/**
 * Records a connection result on a background thread.
 */
public class ConnectionResultTask implements Runnable {

    public final ClientHistoryRecorder owner;
    public final OMConnectionResultEvent event;
    public final int resultCode;

    public ConnectionResultTask(ClientHistoryRecorder clientHistoryRecorder, OMConnectionResultEvent event, int resultCode) {
        owner = clientHistoryRecorder;
        this.event = event;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        owner.recordConnectionHistory(event, resultCode);
    }
}
