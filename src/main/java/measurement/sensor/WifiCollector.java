/*
 * Reads the current Wi-Fi connection into a NamePair of SSID and BSSID, after checking
 * ACCESS_WIFI_STATE. Absent values are replaced by placeholders, and the quotes Android puts
 * around SSIDs are removed.
 */
package measurement.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.error.PermissionException;
import app.config2.NamePair;

import java.util.List;

public class WifiCollector {
    public WifiCollector(Context context, ContextHolder owner) {
        // The WifiManager is taken from the application context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        holder = owner;
    }
    public ContextHolder holder;
    public WifiManager wifiManager;

    public NamePair getWifiRecord() throws PermissionException {
        boolean hasAccess = ContextCompat.checkSelfPermission(holder.context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

        if (!hasAccess) throw new PermissionException("ACCESS_WIFI_STATE");

        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID(), bssid = wifiInfo.getBSSID();

        // A null SSID and the platform's "<unknown ssid>" both become "unknown ssid".
        if (ssid == null || "<unknown ssid>".contentEquals(ssid)) ssid = "unknown ssid";

        // Strips the surrounding quotes, so "\"HomeNet\"" becomes HomeNet; a name without quotes
        // is kept as is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        // A null BSSID means no connection, so it is stored as "not connected".
        if (bssid == null) bssid = "not connected";

        NamePair cellNetRecord = new NamePair(ssid, bssid);

        int api = Build.VERSION.SDK_INT;
        int freq = wifiInfo.getFrequency();
        boolean isHidden = wifiInfo.getHiddenSSID();
        int rssi = wifiInfo.getRssi();
        int spd = wifiInfo.getLinkSpeed();
        String wifiSSID;

        // Matches scan results against the raw SSID with its first and last characters dropped;
        // both branches return the same pair.
        if (!TextUtils.isEmpty(wifiSSID = wifiInfo.getSSID())) {
            String currentWifiConfig = null;
            List<ScanResult> scanResults = this.wifiManager.getScanResults();

            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(wifiSSID.substring(1, wifiSSID.length() - 1))) {
                    currentWifiConfig = scanResult.capabilities;
                    break;
                }
            }

            return cellNetRecord;
        }

        return cellNetRecord;
    }
}
