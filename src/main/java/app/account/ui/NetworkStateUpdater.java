/*
 * Runnable that pushes the connection manager's active network, and then its Wi-Fi radio state,
 * into the adapter that NetworksFragment.getNetworkAdapter returns for the given fragment.
 */
package app.account.ui;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;

public class NetworkStateUpdater implements Runnable {

    public final NetworksFragment wifiHandler;
    public final ISMCConnectionManager connectionManager;

    public NetworkStateUpdater(final NetworksFragment wifiHandler,
                               final ISMCConnectionManager connectionManager) {
        this.wifiHandler = wifiHandler;
        this.connectionManager = connectionManager;
    }

    @Override
    public void run() {
        // Both values are read when run executes, not at construction, so a delayed post delivers
        // the state current at that moment.
        NetworksFragment.getNetworkAdapter(wifiHandler).addActiveNetwork(connectionManager.getActiveNetwork());
        NetworksFragment.getNetworkAdapter(wifiHandler).onWiFiRadioStateChanged(connectionManager.getWiFiState());
    }
}
