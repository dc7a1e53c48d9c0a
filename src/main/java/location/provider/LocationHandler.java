/*
 * Runs location commands on the service's handler thread, so provider calls and listener dispatch
 * happen on that looper. Message 1 connects the provider, 2 enables updates with a Boolean
 * one-shot flag, 3 removes updates, and 4 passes a Location to the service's listeners. Each case
 * checks for a null provider first.
 */
package location.provider;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @class LocationHandler
 * @extends Handler
 *
 * Dispatch location update to all registered listeners. One-shot listener will be removed
 * after location update been dispatched.
 */
public class LocationHandler extends Handler {
    public LocationHandler(LocationService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    /* defintion of location messages
     */
    private final static int L_INIT = 1;
    /**
     * These codes must match those used by LocationService (1 and 2) and
     * FusedLocationClient.onLocationChanged (4).
     */
    private final static int L_UPDATE = 4;
    private final static int L_ENABLE = 2;
    private final static int L_DISABLE = 3;

    public final LocationService service;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case L_INIT:
                if (LocationService.getProvider(this.service) != null) {
                    LocationService.getProvider(this.service).connect();
                }
                break;
            case L_ENABLE:
                // msg.obj must be a Boolean, as registerListener sends it.
                final boolean oneShot = (Boolean) msg.obj;
                if (LocationService.getProvider(this.service) != null) {
                    // The cast relies on the provider being the FusedLocationClient that
                    // LocationService.initialize creates.
                    FusedLocationClient client = (FusedLocationClient) LocationService.getProvider(this.service);
                    // ALWAYS is sticky: once any listener asks for continuous updates, a later
                    // one-shot request keeps ALWAYS. From NONE or MONO, true gives MONO and false
                    // gives ALWAYS.
                    if (client.mode != LocationProviderBase.ListenMode.ALWAYS) {
                        client.mode = oneShot ? LocationProviderBase.ListenMode.MONO : LocationProviderBase.ListenMode.ALWAYS;
                    }
                    client.requestLocationUpdates();
                }
                break;
            case L_DISABLE:
                if (LocationService.getProvider(this.service) != null) {
                    LocationService.getProvider(this.service).unregisterUpdates();
                }
                break;
            case L_UPDATE: {
                Location l = (Location) msg.obj;
                LocationService.dispatchLocation(this.service, l);
            }
                break;
            default:
                Object[] objects = {"received:", msg.what};
                break;
        }
    }
}
