/*
 * Receives geofence transition intents from Google Play services and rebroadcasts them on
 * EventCenter as OMGeofenceEvent. onHandleIntent parses the GeofencingEvent and collects the
 * request IDs of the triggering geofences. Enter and dwell transitions go to onEnteredGeofences;
 * exit transitions go to onExitedGeofences. Errors the event reports go to onError, which does
 * nothing here, and any thrown exception is logged and swallowed.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.events.EventCenter;
import app.geofence.GeofenceTransition;
import app.device.state.Logger2;

public class GeofenceReceiver extends IntentService {

    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }

    /**
     * Callback method when an error occurs
     * @param errorCode error code
     */
    public void onError(int errorCode) {
    }

    /**
     * Callback method when triggering geofence entry
     * @param geofences array of geofence ID
     */
    public void onEnteredGeofences(String[] geofences) {
        // A null array broadcasts nothing.
        if (geofences != null) {
            OMGeofenceEvent event = new OMGeofenceEvent(geofences, GeofenceTransition.ENTRY);
            EventCenter.getInstance().broadcast(event);
        }
    }

    /**
     * Callback method when triggering geofence exit
     * @param geofences array of geofence ID
     */
    public void onExitedGeofences(String[] geofences) {
        if (geofences != null) {
            OMGeofenceEvent event = new OMGeofenceEvent(geofences, GeofenceTransition.EXIT);
            EventCenter.getInstance().broadcast(event);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // A null event is ignored without logging.
            if (null != geofencingEvent) {
                if (geofencingEvent.hasError()) {
                    onError(geofencingEvent.getErrorCode());
                } else {
                    int transition = geofencingEvent.getGeofenceTransition();
                    String[] geofenceIDs;
                    // Only the three known transition values are handled; any other value falls to
                    // default and broadcasts nothing.
                    switch (transition) {
                        case Geofence.GEOFENCE_TRANSITION_DWELL:
                        case Geofence.GEOFENCE_TRANSITION_ENTER:
                        case Geofence.GEOFENCE_TRANSITION_EXIT:
                            // The array is sized to the triggering list, so index i holds the
                            // request ID of the i-th triggering geofence.
                            geofenceIDs =
                                    new String[geofencingEvent.getTriggeringGeofences().size()];
                            for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size();
                                 i++) {
                                Geofence currentGeofence =
                                        geofencingEvent.getTriggeringGeofences().get(i);
                                geofenceIDs[i] = currentGeofence.getRequestId();
                            }
                            // Dwell is reported as an entry, so listeners receive ENTRY for both
                            // and cannot tell them apart.
                            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                                    transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                                onEnteredGeofences(geofenceIDs);
                            } else {
                                onExitedGeofences(geofenceIDs);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("OM.AbsGeofenceService", e.getMessage());
        }
    }
}
