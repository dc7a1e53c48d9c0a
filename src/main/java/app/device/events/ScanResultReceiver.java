/*
 * Forwards Wi-Fi scan results as an OMWiFiScanResultEvent, but only while location permission is
 * held; without it the broadcast is dropped. The results are read from DeviceInitializer's
 * WifiManager rather than from the intent. On Marshmallow releases flagged by DeviceInfoUtil, the
 * scan outcome also switches DeviceInitializer's Wi-Fi intent registration off or back on.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.demeter.RecordUtils;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.permission.PermissionManager;
import app.wlan.types.ConnectivityState;
import app.wlan.types.LinkState;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import java.util.List;

/**
 * Broadcast receiver that listens for wifi scan results.
 *
 */
public class ScanResultReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            Logger2.debug("OM.OSEventReceiver", "sending scan result");

            if(PermissionManager.getInstance(context).hasLocationPermission()){
                DeviceInitializer deviceInitializer = DeviceInitializer.getInstance(context);
                List<ScanResult> scanList = deviceInitializer.getWifiManagerInstance().getScanResults();

                if (scanList != null) {
                    //Removes Wi-Fi intent if location is off
                    if (DeviceInfoUtil.isFaultyMarshmallowReleaseVersion()) {
                        boolean isWifiOn = DeviceInitializer.getInstance(context).wifiRegistered;
                        // An empty list while location services are off and the Wi-Fi intents are
                        // registered counts as Wi-Fi being unavailable. The intents are
                        // unregistered, and a disconnected event with an all-zero BSSID and no
                        // NetworkInfo is sent on the main thread.
                        if (scanList.size() == 0 && !RecordUtils.isLocationEnabled(context) && isWifiOn) {
                            DeviceInitializer.getInstance(context).unregisterWifiIntents();
                            OMWiFiNetworkChangedEvent networkChangedEvent = new OMWiFiNetworkChangedEvent("00:00:00:00:00:00", ConnectivityState.DISCONNECTED,
                                    LinkState.LINK_DISCONNECTED, (NetworkInfo) null);
                            EventCenter.getInstance().broadcastOnMainThread(networkChangedEvent);
                        } else if (scanList.size() != 0 && !isWifiOn)
                        {
                            // When results appear again while the intents are off, the intents are
                            // registered back; the scan event below is still broadcast after
                            // either branch.
                            DeviceInitializer.getInstance(context).registerWifiIntents();
                        }
                    }

                    broadcastEvent(new OMWiFiScanResultEvent(scanList));
                } else {
                    // A null list is logged, and no scan event is sent.
                    Logger2.error("OM.OSEventReceiver", "received null scan list");
                }
            }

        }
    }


}
