/*
 * Broadcast receiver that reacts to Wi-Fi state changes read from the EXTRA_WIFI_STATE extra,
 * working with the SDK's shared connection manager and the adapter from NetworksFragment. On
 * ENABLED it registers the adapter as networks, connection-status and Wi-Fi-state listener, and
 * pushes the current radio state immediately and again after 2000 ms. It also schedules a network
 * scan, guarded by the shared ScanGuard.scanStarted flag. On DISABLED it only pushes the state;
 * the two transitional states do nothing.
 */
package app.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.ISMCConnectionManager;

import app.wifi.client.main.core.state.ScanGuard;

public class WifiStateReceiver extends BroadcastReceiver {

    public final NetworksFragment wifiHandler;

    public WifiStateReceiver(NetworksFragment wifiHandler) {
        this.wifiHandler = wifiHandler;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // A missing extra defaults to WIFI_STATE_UNKNOWN, which matches no case, so only the
            // SDK check below runs.
            final int extraWifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            // If the SDK check or any call in the switch throws SMCException, the stack trace is
            // printed and the remaining steps are skipped.
            SolleVel.checkSdkInitialization();
            final ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            switch (extraWifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    connectionManager.registerNetworksListener(NetworksFragment.getNetworkAdapter(wifiHandler));
                    connectionManager
                            .registerConnectionStatusListener(NetworksFragment.getNetworkAdapter(wifiHandler));
                    connectionManager.registerWifiStateListener(NetworksFragment.getNetworkAdapter(wifiHandler));
                    NetworksFragment.getNetworkAdapter(wifiHandler)
                            .onWiFiRadioStateChanged(connectionManager.getWiFiState());
                    // The second push after 2000 ms picks up a radio state that may have changed
                    // since the broadcast arrived.
                    new Handler().postDelayed(() ->
                                    NetworksFragment.getNetworkAdapter(wifiHandler)
                                            .onWiFiRadioStateChanged(
                                                    connectionManager.getWiFiState()),
                            2000L);
                    // Start the network scan only once
                    if (!ScanGuard.scanStarted) {
                        // The scan is delayed 2200 ms, so it is scheduled just after the delayed
                        // state push.
                        new Handler().postDelayed(() ->
                                connectionManager.startScanForNetworks(),
                                2200);
                        // The flag is set when the scan is scheduled, not when it runs, so another
                        // ENABLED broadcast within the 2200 ms delay does not schedule a second
                        // scan.
                        ScanGuard.scanStarted = true;
                    }
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    NetworksFragment.getNetworkAdapter(wifiHandler)
                            .onWiFiRadioStateChanged(connectionManager.getWiFiState());
                    break;

                case WifiManager.WIFI_STATE_DISABLING:
                    break;
            }
        } catch (SMCException e) {
            e.printStackTrace();
        }
    }
}
