package app.geofence;

import java.util.HashSet;
import java.util.Set;

/**
 * One stored geofence: its id, centre and the POIs (Wi-Fi networks) seen inside it.
 */
public class GeofenceRegion {
    public final String id;
    public final double latitude;
    public final double longitude;
    public final Set<GeofencePoi> pois = new HashSet<>();

    public GeofenceRegion(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
