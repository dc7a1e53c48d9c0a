package e.l.v.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollevel.events.OMLocationEvent;

import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.permission.PermissionListener;
import app.permission.PermissionManager;

/**
 * Use this class to access location related
 * functionality. This class is a singleton and should be
 * obtained by calling getInstance().
 */
public class LocationHelper
{
    // Maximum age of a cached location fix that is re-sent
    // instead of requesting a new location, in milliseconds.
    private static final int LAST_LOCATION_TIMEOUT = 1000 * 60 * 2;

    /**
     * Created lazily by getInstance. The context passed on the first call is the one kept.
     */
    public static LocationHelper instance = null;

    /**
     * One thread, started at class load, and shared by every helper. A start failure is only
     * logged.
     */
    public static HandlerThread handlerThread = new HandlerThread("OM.Location_handler");
    static {
        try {
            handlerThread.start();
        } catch (Exception e) {
            Logger2.error("OM.LocationHelper", "Exception: ", e.getMessage());
        }
    }

    public PermissionCallback fallbackListener;
    // note the use of the handler is to avoid having the callers
    // block whilst location communication with e.g. Google Play
    // warms up and such.
    public Handler handler = new LocationHandler(this, handlerThread.getLooper());
    public Context context;
    public LocationService service;

    /**
     * Creates a new LocationHelper instance.
     *
     * @param context The context of calling application.
     */
    public LocationHelper(Context context)
    {
        this.context = context;

        // The backend is chosen once per helper and never switched later.
        boolean useGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (!useGooglePlay) {
            Logger2.info("OM.LocationHelper", "play services not available");
        }

        if (useGooglePlay) {
            // use Google Play services where they are available
            service = new GooglePlayLocationService(context);
            // Only the Google Play client needs an explicit connect; it runs on the handler
            // thread.
            handler.sendEmptyMessage(1); // "connect"
        } else {
            // otherwise rely on the platform service
            service = new LegacyLocationService(context);
        }
    }

    /**
     * Registers to receive location updates. The updates are sent to the
     * caller asynchronously. The caller needs to listen for
     * OMLocationEvents in order to receive the location update.
     *
     * @param monoMode True to immediately receive one update. After this the updates will
     * be stopped.
     * @param isForced True to always force get new location
     */
    public void register(boolean monoMode, boolean isForced)
    {
        if (PermissionManager.getInstance(context).hasLocationPermission()) {
            // fixTimeMillis is 0 before any fix, so the first call always requests a new location.
            long lastFixTimeMillis = service.fixTimeMillis;
            // check to see if we have a current location fix within a timeout interval
            if (((System.currentTimeMillis() - lastFixTimeMillis) > LAST_LOCATION_TIMEOUT) || isForced) {
                // monoMode is autoboxed into obj, which LocationHandler casts back to Boolean.
                Message msg = Message.obtain(handler, 2, monoMode);
                handler.sendMessage(msg); // "register"
            } else {
            	  // otherwise just send the last location as a "proxy" location event
                String lastLatitude = service.latitude;
                String lastLongitude = service.longitude;
                String lastProvider = service.provider;
                float lastAccuracy = service.accuracy;
                long lastElapsedRealtimeNanos = service.elapsedRealtimeNanos;
                double lastAltitude = service.altitude;
                float lastBearing = service.bearing;
                float lastSpeed = service.speed;

                // save location to the diagnostics accumulator
                Accumulator curGeoLocAccm = new Accumulator("locationInfo");
                curGeoLocAccm.addChild(new LeafAccumulator("latitude", lastLatitude));
                curGeoLocAccm.addChild(new LeafAccumulator("longitude", lastLongitude));
                curGeoLocAccm.addChild(new LeafAccumulator("locationSource", lastProvider));
                AccumulatorManager.getInstance().replaceAccumulator("locationInfo", curGeoLocAccm);

                // limit the exposure of these values into the debug log
                Logger2.logFiltered(1, "OM.LocationHelper", String.format("Sending last known location : Lat:%s, Long:%s, Provider:%s",
                		                                                      AppUtils.addEncDelimiter(lastLatitude),
                		                                                      AppUtils.addEncDelimiter(lastLongitude),
                		                                                      lastProvider));
                // The original fix time is reused, so receivers can tell the cached event's age.
                OMLocationEvent locationEvent = new OMLocationEvent(
                    lastLatitude, lastLongitude, lastProvider, lastFixTimeMillis, lastAccuracy,
                    lastElapsedRealtimeNanos, lastAltitude, lastBearing, lastSpeed);
                EventCenter.getInstance().broadcast(locationEvent);
            }
        } else {
            // without the location permission only create and register the permission callback once
            if (fallbackListener == null) {
                // Created at most once, however often register is called without permission.
                fallbackListener = new PermissionCallback();
                PermissionManager.getInstance(context).addPendingRequest(Manifest.permission.ACCESS_FINE_LOCATION, fallbackListener);
            }
        }
    }

    /**
     * Returns the location service implementation used by the helper.
     *
     * @param helper The LocationHelper the service belongs to.
     * @return The {@code LocationService} instance.
     */
    public static LocationService getService(LocationHelper helper)
    {
        return helper.service;
    }

    /**
     * Gets the singleton instance of the LocationHelper.
     *
     * @param context The current application context.
     * @return The LocationHelper.
     */
    public static LocationHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /**
     * Gets the last known location without waiting for an update.
     *
     * @return The last location. Can be null if no location exists.
     */
    public Location getLastLocation()
    {
        try {
            // Exceptions are reported as null, the same value as "no location".
            return service.getLastLocation();
        } catch (Exception e) {
            Logger2.error("OM.LocationHelper", e.getMessage());
            return null; // since this operation returns a location *and*
            // returns null if a location isn't available at the time of
            // call we have to communicate errors here too.
        }
    }

    /**
     * Unregisters receiving location updates. This will cancel the currently
     * registered location updates, however new updates can be requested any time by calling register().
     */
    public void unregister()
    {
        Logger2.info("OM.LocationHelper", "unregister");
        // Asynchronous; the actual removal runs on the handler thread.
        handler.sendEmptyMessage(3); // "unregister"
    }

    /**
     * Private permission callback whose purpose is to react to changes in the
     * ACCESS_FINE_LOCATION permission.
     */
    private class PermissionCallback implements PermissionListener
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onPermissionResponse(String permissionString, int code) {
            if (permissionString.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Code 0 triggers a mono, non-forced register, which may answer from the cached
                // fix.
                if (code == 0) {
                    register(true, false);
                }
            }
        }
    }
}
