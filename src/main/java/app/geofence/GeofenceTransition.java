package app.geofence;

/**
 * A Geofence transition expressed in terms of a geofence being entered or a geofence being exited.
 */
public enum GeofenceTransition {
    /**
     * Only ENTRY and EXIT change GeofenceHelper's set of active geofences.
     */
    ENTRY, EXIT
}
