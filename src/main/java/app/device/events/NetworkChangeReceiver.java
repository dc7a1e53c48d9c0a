/*
 * Turns Wi-Fi network-state broadcasts into an OMWiFiNetworkChangedEvent that carries a BSSID, a
 * connectivity state and a link state. After the base OsEventReceiver handling, onReceive reads
 * the NetworkInfo extra and maps its coarse and detailed states through NetworkStateMapper. It
 * then hands the event to broadcastEvent. On Android 9 and above the BSSID comes from
 * WifiManager.getConnectionInfo and the WifiInfo is attached to the event; on older releases both
 * the BSSID and the attached NetworkInfo come from the intent extras.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.wlan.types.ConnectivityState;
import app.wlan.types.LinkState;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

public class NetworkChangeReceiver extends OsEventReceiver
{
    public static String tag = "OM.OSWifiNetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Base handling runs before the null check, so it also receives null intents.
        super.onReceive(context, intent);

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            NetworkInfo ni;
            String bssid;

            // Checks if Android version is Pie or above
            if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.P) //Version 9 or 28
            {
                // The system service is looked up through the application context; when it comes
                // back null, nothing is broadcast for this intent.
                WifiManager mWifiManager
                        = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (mWifiManager != null)
                {
                        WifiInfo currentWifiInfo = mWifiManager.getConnectionInfo();

                        ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                        // Without a WifiInfo the BSSID becomes an empty string, and the event
                        // still goes out with a null WifiInfo.
                        if (currentWifiInfo != null) {
                            bssid = currentWifiInfo.getBSSID();
                            Logger2.info(tag, "onNetworkStateChange: ", currentWifiInfo.toString(), "BSSID: ", bssid);
                        } else
                            bssid = "";

                        ConnectivityState cs = NetworkStateMapper.mapNetworkState(ni.getState());
                        LinkState ls = NetworkStateMapper.mapDetailedState(ni.getDetailedState());
                        broadcastEvent(new OMWiFiNetworkChangedEvent(bssid, cs, ls, currentWifiInfo));
                    }
            }
            else // Below Android Version Pie
            {
                ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Below Pie the BSSID is read straight from the intent extra rather than from
                // WifiManager.
                bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                Logger2.info(tag, "onNetworkStateChange: ", ni.toString(), "BSSID: ", bssid);

                ConnectivityState cs = NetworkStateMapper.mapNetworkState(ni.getState());
                LinkState ls = NetworkStateMapper.mapDetailedState(ni.getDetailedState());
                broadcastEvent(new OMWiFiNetworkChangedEvent(bssid, cs, ls, ni));
            }
        }
    }
}
