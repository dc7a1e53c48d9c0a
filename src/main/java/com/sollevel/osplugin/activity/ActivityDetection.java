/*
 * Starts and stops Google Play services activity recognition and turns each recognition result
 * into an app-wide event. startDetection builds and connects a GoogleApiClient kept in a static
 * field. When that client reports onConnected, updates are requested at the configured interval
 * and delivered through a PendingIntent to the nested ActivityDetectionService. That service
 * converts each result into DetectedActivity2 values and broadcasts an OMActivityUpdateEvent on
 * EventCenter. stopDetection removes the updates using the PendingIntent stored by onConnected,
 * then disconnects the shared client.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.events.OMActivityUpdateEvent;

import app.resources2.DimenIds;
import app.config.ApplicationPrefs;
import app.events.EventCenter;
import app.device.state.DetectedActivity2;
import app.device.state.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetection implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "OM.ActivityDetection";

    public static ActivityDetection instance = null;
    /**
     * Static, so the client built by the latest startDetection is the one that onConnected and
     * stopDetection act on, whichever instance calls them.
     */
    public static GoogleApiClient googleApiClient = null;

    public final Context context;
    /**
     * The resource value is read as seconds and converted to milliseconds; for example, 30 becomes
     * 30000.
     */
    public final int detectionIntervalMs;

    /**
     * Blocks a second client while one is active. It is set only after connect() has been issued
     * and cleared only after a stop that does not throw.
     */
    public boolean detecting;
    /**
     * Set in onConnected; stopDetection passes it back so the same registration is removed.
     */
    public PendingIntent pendingIntent;

    public ActivityDetection(Context context) {
        this.context = context;
        this.detectionIntervalMs = context.getResources()
                .getInteger(DimenIds.activity_detection_interval) * 1000;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Returns true only when detection was not already running and the activated state in
     * preferences equals 2. connect() is asynchronous, so true means a connection was started, not
     * that updates are already arriving. An exception during build or connect is logged and
     * returns false, leaving detecting unchanged.
     */
    public synchronized boolean startDetection() {
        if (!detecting && ApplicationPrefs.getInstance(context).activatedState == 2) {
            try {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(ActivityRecognition.API)
                        .build();
                googleApiClient.connect();
                Logger2.info(TAG, "Starting ActivityDetection!");
                detecting = true;
                return true;
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns false when not detecting or when removal or disconnect throws; in the throwing case
     * detecting stays true, so a later call can try again.
     */
    public synchronized boolean stopDetection() {
        if (detecting) {
            try {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient,
                        pendingIntent);
                googleApiClient.disconnect();
                Logger2.info(TAG, "Stopping ActivityDetection");
                detecting = false;
                return true;
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        }
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.info(TAG, "Connected!!");
        try {
            boolean connected;
            // A failure while reading the connection state is treated as not connected, so no
            // updates are requested.
            try {
                connected = googleApiClient.isConnected();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
                connected = false;
            }
            if (connected) {
                Intent intent = new Intent(context, ActivityDetectionService.class);
                // The same target and request code 0 with FLAG_UPDATE_CURRENT give the same
                // PendingIntent identity on every connection, so a repeat request replaces the
                // earlier registration instead of adding one.
                pendingIntent = PendingIntent
                        .getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient,
                        detectionIntervalMs, pendingIntent);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Handles one delivered intent at a time on the IntentService worker thread; intents without a
     * recognition result are ignored.
     */
    public static class ActivityDetectionService extends IntentService {
        private static final String TAG = "OM.ActivityDetectionService";

        public ActivityDetectionService() {
            super(TAG);
        }

        @Override
        public void onHandleIntent(Intent intent) {
            try {
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity act = result.getMostProbableActivity();
                    List<DetectedActivity> probableActivities = result.getProbableActivities();
                    Logger2.info(TAG, result.toString());
                    DetectedActivity2 mostProbableActivity = new DetectedActivity2(act.getType(),
                            act.getConfidence());
                    List<DetectedActivity2> allProbableActivities = new ArrayList<>();
                    // Copies every probable activity into the app's own type, keeping the order
                    // the result returns.
                    for (int i = 0; i < probableActivities.size(); i++) {
                        DetectedActivity detectedActivity = probableActivities.get(i);
                        allProbableActivities.add(new DetectedActivity2(detectedActivity.getType(),
                                detectedActivity.getConfidence()));
                    }
                    // Converts detection time to wall-clock time by subtracting the time elapsed
                    // since detection from now. Example: now 1,000,000 ms, elapsedRealtime 50,000,
                    // result elapsed 48,000 gives 1,000,000 − 2,000 = 998,000.
                    OMActivityUpdateEvent activityUpdateEvent = new OMActivityUpdateEvent(
                            mostProbableActivity, allProbableActivities, result.getTime(),
                            System.currentTimeMillis() - (SystemClock.elapsedRealtime() -
                                    result.getElapsedRealtimeMillis()));
                    EventCenter.getInstance().broadcast(activityUpdateEvent);
                }
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        }
    }
}
