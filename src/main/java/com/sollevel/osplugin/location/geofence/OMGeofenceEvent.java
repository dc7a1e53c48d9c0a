/*
 * Event carrying the request IDs of the geofences that triggered together and whether the
 * transition counts as entry or exit; the array is stored as passed.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

import app.geofence.GeofenceTransition;

public class OMGeofenceEvent extends OMEvent {
    public final String[] geofenceIds;
    public final GeofenceTransition transitionType;

    public OMGeofenceEvent(String[] geofenceIds, GeofenceTransition transitionType) {
        this.geofenceIds = geofenceIds;
        this.transitionType = transitionType;
    }
}
