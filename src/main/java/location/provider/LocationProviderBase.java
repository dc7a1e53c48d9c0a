/*
 * Holds state shared by location providers: the listen mode, the update request parameters, and
 * the last fix with its time. Subclasses implement connecting, the settings check and removing
 * updates, and report fixes to the host.
 */
package location.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

/**
 *  @enum ListenMode
 *  describes the current state of a LocationProvider
 */
public abstract class LocationProviderBase {

    enum ListenMode {
        NONE,
        MONO,       // listen once
        ALWAYS,     // listen always
    }

    /**
     * Stays NONE until LocationHandler handles an enable request.
     */
    public ListenMode mode = ListenMode.NONE;
    public float minDisplacement = 100.0f;
    public long intervalMs = 60000;
    /**
     * The 30-minute default in milliseconds; FusedLocationClient uses it as the request's regular
     * interval.
     */
    public long fastestIntervalMs = 30 * 60 * 1000;
    public Location lastLocation;
    public long lastUpdateTime = 0;

    public LocationHost locationHost;

    public LocationProviderBase(Context context, LocationHost h) {
        this.locationHost = h;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    public abstract void connect();
    public abstract boolean checkSettings(ResultCallback<? super LocationSettingsResult> callback);
    public abstract void unregisterUpdates();
}
