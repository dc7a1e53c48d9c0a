/*
 * Sends one hotspot location update through the shared OMDSHotspot.mDSHotspot when run, pairing
 * coordinates from the held hotspot with the SSID of the current Wi-Fi connection. It reads the
 * static OMDSHotspot.context both for the Wi-Fi service and for the GPS-provider check, so that
 * context must be set before run is called. Any exception is caught and logged instead of reaching
 * the thread, including a coordinate string that doesn't parse as a double.
 */
package app.location2;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;

import app.device.state.Logger2;
import app.device.state.StringUtils;

public class HotspotLocationUpdater implements Runnable {

    public final OMDSHotspot hotspot;

    public HotspotLocationUpdater(final OMDSHotspot hotspot) {
        this.hotspot = hotspot;
    }


    @Override
    public void run() {
        try {
            WifiManager wifi = (WifiManager) OMDSHotspot.context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            // A null WifiManager means no update is sent at all, only a log line.
            if (wifi != null) {
                // Real coordinates are sent only when the GPS provider is enabled and both strings
                // are non-empty. Otherwise the fixed values in the else branch are sent, still
                // with the current SSID.
                if (OMDSHotspot.isGPSProviderEnabled(OMDSHotspot.context) &&
                        !StringUtils.isNullOrEmpty(hotspot.locationProvider)
                        && !StringUtils.isNullOrEmpty(hotspot.locationDetail)) {

                    // Make hotspotLocationUpdate call
                    OMDSHotspot.mDSHotspot.hotspotLocationUpdate(
                            Double.parseDouble(hotspot.locationProvider), // latitude
                            Double.parseDouble(hotspot.locationDetail),  // longitude
                            hotspot.altitude,
                            hotspot.accuracy,
                            null,
                            new SSID(wifi.getConnectionInfo()),
                            null
                    );

                    Logger2.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: latitude, longitude, altitude and SSID");
                } else {
                    // Make hotspotLocationUpdate call
                    OMDSHotspot.mDSHotspot.hotspotLocationUpdate(
                            100.0, // latitude
                            1000.0,  // longitude
                            -10000000, // altitude
                            0.0f, // accuracy
                            null,
                            new SSID(wifi.getConnectionInfo()),
                            null
                    );

                    Logger2.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: Latitude, longitude and altitude not found");
                }
            } else {
                Logger2.i("OM.DS.OMDSHotspot", "hotspotLocationUpdate: SSID not available");

            }
        }catch(Exception e) {
            Logger2.e("OM.DS.OMDSHotspot", "Exception:", e.getMessage());
        }
    }

}
