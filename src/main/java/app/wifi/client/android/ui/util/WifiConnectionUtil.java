package app.wifi.client.android.ui.util;

import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

/**
 * Reads the SDK's connection status codes for the network list.
 */
public final class WifiConnectionUtil {

    /** Set while a scan runs; the list clears it when scan results arrive. */
    public static volatile boolean scanInProgress;

    /** Link connected (102) or online (111), the codes the list treats as an established connection. */
    public static boolean isConnected(int connectionStatus) {
        return connectionStatus == 102 || connectionStatus == 111;
    }

    /**
     * On the way to a connection: connecting (101), obtaining or received IP (103, 104), checking
     * connectivity (105), logging in (108) or waiting for a captcha (115).
     */
    public static boolean isConnecting(SMCWiFiNetwork network) {
        switch (network.getConnectionStatus()) {
            case 101:
            case 103:
            case 104:
            case 105:
            case 108:
            case 115:
                return true;
            default:
                return false;
        }
    }
}
