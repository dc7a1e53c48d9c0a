/*
 * Callback for each location fix LocationService dispatches to registered listeners.
 */
package location.provider;

import android.location.Location;

/**
 * @class LocationChangeListener
 */
public interface LocationChangeListener {
    void onLocationChanged(Location l);

}
