/*
 * Wraps the Android WifiManager behind one lazily created instance: it toggles Wi-Fi, rate-limits
 * hardware scans, returns scan results only when location permission is granted, looks up saved
 * configurations by SSID and decides whether Wi-Fi is connected. When isConnected finds a link, it
 * also starts an internet reachability test at most once per 15 seconds. InternetTestCallback
 * turns the result of that test into an online or disconnected connectivity event broadcast on the
 * main thread. The scan and test timestamps are static, so the throttling applies across all
 * instances.
 */
package wifi.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.events.OMConnectivityEvent;

import openmobile.session.amiontest.AmIOnTester;
import app.device.state.StringUtils;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.permission.PermissionManager;
import app.wlan.types.ConnectionStatus2;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {
    public static String TAG = "OM.WifiUtil";
    /**
     * Set only by getsInstance, so the context passed by the first caller is the one kept for all
     * later callers.
     */
    public static WifiUtil instance = null;
    /**
     * Starts at 0, so the first connected check always runs the internet test.
     */
    public static long lastInternetTestMs = 0;

    public static long lastScanMs = 0;
    /**
     * Example: after a scan at time t, a call at t plus 30 seconds returns false without reaching
     * WifiManager.
     */
    public static long scanIntervalMs = 60 * 1000; // 60 seconds
    public AmIOnTester internetTester;
    public InternetTestCallback testCallback;

    public Context context;
    public WifiManager wifiManager;

    public WifiUtil(Context context) {
        this.context = context;

        wifiManager = (WifiManager) (this.context.getSystemService(Context.WIFI_SERVICE));
        internetTester = new AmIOnTester();
        testCallback = new InternetTestCallback();

        // If Wi-Fi is already connected, constructing the object can start an internet test.
        isConnected(); // Initialize state
    }

    public static WifiUtil getsInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtil(context);
        }

        return instance;
    }

    public boolean enableWiFi(boolean enable) {
        boolean result = wifiManager.setWifiEnabled(enable);
        ConnectionLogger.i(TAG, String.format("%s Wi-Fi returned: %s", (enable ? "Enable" : "Disable"), (result ? "success" : "failed - maybe in same state")));
        return result;
    }

    /**
     * Start wifi manager scan for underlying hardware device
     *
     * @return true if the scan was started, false if it failed or the last scan was too recent
     */
    public boolean startScan() {

        // The timestamp is updated before startScan, so a scan that fails or throws still uses up
        // the whole interval.
        if (System.currentTimeMillis() - lastScanMs > scanIntervalMs) {
            lastScanMs = System.currentTimeMillis();
            boolean ret = false;
            try {
                ret = wifiManager.startScan();
            } catch (Exception e) {
                ConnectionLogger.e(TAG, e.getMessage());
            }
            return ret;
        }
        return false;
    }

    public List<ScanResult> getScanResult() {
        // Without location permission, or when the call throws SecurityException, this empty list
        // is returned instead of null.
        List<ScanResult> list = new ArrayList<>();
        PermissionManager permissionManager = PermissionManager.getInstance(context);
        if (permissionManager.hasLocationPermission()) {
            try {
                list = wifiManager.getScanResults();
            } catch (SecurityException se) {
                ConnectionLogger.e(TAG, se.getMessage());
            }
        }
        return list;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isConfigurationExists(WiFiNetwork ap) {
        boolean found = false;
        if (ap == null || StringUtils.isNullOrEmpty(ap.ssid)) return false;
        List<WifiConfiguration> configList = wifiManager
                .getConfiguredNetworks();
        if (configList != null) {
            for (WifiConfiguration config : configList) {
                // Saved SSIDs may be quoted, so the quotes are stripped before comparing with
                // ap.ssid; the first match ends the loop.
                String ssid = WiFiNetwork.stripSsidQuotes(config.SSID);
                if (ssid.equals(ap.ssid)) {
                    found = true;
                    ConnectionLogger.i(TAG, "configuration found: ", ssid);
                    break;
                }
            }
        }
        return found;
    }

    public boolean isConnected() {
        boolean connected = false;

        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        WifiInfo info = wifiManager.getConnectionInfo();

        String connectedSsid = null;
        if (info != null) {
            connectedSsid = info.getSSID();
        }

        // Counts as connected only with a non-empty SSID, a non-zero IP and a supplicant state of
        // ASSOCIATED or COMPLETED.
        if (info != null && info.getSSID() != null && info.getSSID().length() > 0) {
            if (info.getSSID().equals(connectedSsid) && info.getIpAddress() != 0
                    && (info.getSupplicantState() == SupplicantState.ASSOCIATED ||
                    info.getSupplicantState() == SupplicantState.COMPLETED)) {
                connected = true;
            }
        }

        // test the internet connection at most every 15 seconds
        if (connected && System.currentTimeMillis() - lastInternetTestMs > 15000L) {
            // Stamped before the test starts, so a test that is still running is not started a
            // second time within 15 seconds.
            lastInternetTestMs = System.currentTimeMillis();
            internetTester.listener = testCallback;
            ConnectionLogger.i(TAG, "testing internet");
            internetTester.testConnection(context, 2, 20);
        }

        return connected;
    }

    private static class InternetTestCallback implements AmIOnTester.TestCallback {

        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int protocol) {
            // Results for other protocols are ignored; CONNECTED maps to ONLINE and every other
            // status maps to DISCONNECTED.
            if (protocol == 2) {
                OMConnectivityEvent event = status == AmIOnTester.AmIOnStatus.CONNECTED ?
                        new OMConnectivityEvent(ConnectionStatus2.ONLINE, "wifi") :
                        new OMConnectivityEvent(ConnectionStatus2.DISCONNECTED, "wifi");

                EventCenter.getInstance().broadcastOnMainThread(event);
            }
        }
    }
}
