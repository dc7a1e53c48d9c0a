/*
 * Ties location listeners to a fused location provider. initialize creates the handler thread,
 * LocationHandler and FusedLocationClient only when Play Services reports SUCCESS; until then
 * provider and handler stay null, and registering only stores the listener. registerListener adds
 * an entry and posts an enable message. Fixes come back through dispatchLocation to
 * notifyListeners, which calls every listener and then drops the one-shot entries.
 */
package location.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * location services
 */
public class LocationService implements LocationHost {

    /** Location Provider, backed by the Google Play Services location API.
     */
    public LocationProviderBase provider;
    public Handler handler;

    public LocationService(Context  context) {

        this.context = context;

        this.listeners = new ArrayList<>();
    }

    /**
     * Returns false when initialize has not created a provider; otherwise it returns whatever the
     * provider's settings check returns.
     */
    public boolean requestLocationEnable(ResultCallback<? super LocationSettingsResult> callback) {
        if (this.provider != null) {
            return this.provider.checkSettings(callback);
        }
        return false;
    }

    public void initialize(Context ctx) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        boolean initialized = false;
        if (result == ConnectionResult.SUCCESS) {
            initialized = true;
        } else {
            (new Object[1])[0] = "play services not available";
        }
        if (initialized) {
            HandlerThread thread = new HandlerThread("LS.Location_Handler");
            thread.start();
            // The handler is assigned before the provider, and L_INIT is posted last, because the
            // handler's connect step looks the provider up on the service.
            this.handler = new LocationHandler(this, thread.getLooper());
            this.provider = new FusedLocationClient(ctx, this);
            this.handler.sendEmptyMessage(L_INIT);
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled, checking GPS first;
     * returns false when no LocationManager is available.
     */
    public boolean isAnyProviderEnabled(Context ctx) {
        LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = (lm != null) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps_enabled) {
            return true;
        }

        lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        return (lm != null) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void registerListener(boolean oneShot, LocationChangeListener l) {

        long lastKnownTime = 0;
        if (this.provider != null) {
            lastKnownTime = this.provider.lastUpdateTime;
        }

        long wallTime = System.currentTimeMillis();

        ListenerEntry entry = new ListenerEntry(oneShot, l);
        // The list is guarded because callers add entries on their own thread while
        // notifyListeners iterates on the handler thread.
        synchronized (LOCK) {
            listeners.add(entry);
        }
        // Without a handler the entry is kept, but no updates are requested for it.
        if (this.handler != null) {
            Message msg = Message.obtain(this.handler, L_ENABLE, oneShot);
            handler.sendMessage(msg);
        }
    }

    public final void notifyListeners(Location l) {
        synchronized (LOCK) {
            Iterator<ListenerEntry> entries = this.listeners.iterator();
            while (entries.hasNext()) {
                ListenerEntry listener = entries.next();
                if (listener.listener != null) {
                    listener.listener.onLocationChanged(l);
                }
                // One-shot entries are removed right after their first call, through the iterator
                // so the loop can continue; an entry with a null callback is still removed.
                if (listener.oneShot) {
                    entries.remove();
                }
            }
        }
    }

    public static LocationProviderBase getProvider(LocationService service) {
        return service.provider;
    }

    public static void dispatchLocation(LocationService service, Location location) {
        service.notifyListeners(location);
    }

    private final static int L_INIT = 1;
    private final static int L_ENABLE = 2;

    public Context context;

    // listeners
    public List<ListenerEntry> listeners;

    /**
     * The lock is static, so it is shared by all LocationService instances.
     */
    public final static Object LOCK = new Object();

    private class ListenerEntry {
        ListenerEntry(boolean one, LocationChangeListener l) {
            this.oneShot = one;
            this.listener = l;
        }
        public final boolean oneShot;
        public final LocationChangeListener listener;
    }
}
