package app.hotspot;

import android.location.Location;

/**
 * Receives the location fixes a search waits for.
 */
public interface LocationObserver {

    void onLocationChanged(Location location);
}
