package app.geofence;

import java.util.TimerTask;

/**
 * A timer task which drops the pending POI of the helper when no location
 * update has arrived before it fires.
 */
public class GeofenceTimeoutTask extends TimerTask {
    public final GeofenceHelper helper;

    public GeofenceTimeoutTask(GeofenceHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // Runs on the Timer's own background thread, not on the thread that delivers events.
        helper.pendingPoi = null;
    }
}
