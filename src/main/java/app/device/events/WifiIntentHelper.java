/*
 * Registers each Wi-Fi broadcast receiver for its single WifiManager action, skipping receivers
 * that the inherited IntentRegistry already reports as registered. Every registration passes the
 * same Handler, so broadcasts for these receivers arrive on one background HandlerThread created
 * in the constructor rather than on the main thread. Callers supply the receiver instances, and
 * each helper object owns its own thread.
 */
package app.device.events;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.device.state.Logger2;

/**
 * Manages the intents with respect to wifi and some network behavior. Ensures that intents are not duplicated.
 */
public class WifiIntentHelper extends IntentRegistry {
    public static WifiIntentHelper instance = null;
    public static String tag = "OM.WifiIntentHelper";
    public Handler handler = null;
    public HandlerThread thread = null;

    /**
     * The thread has to be started before getLooper, which waits until the looper exists; the
     * Handler built on that looper is then shared by every register method.
     */
    public WifiIntentHelper() {
        thread = new HandlerThread("OM.Wifi_BroadcastReceiver");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * A repeat call with the same receiver only logs; the filter covers just network-state
     * changes, which is the action NetworkChangeReceiver checks.
     */
    public void registerNetworkChangeReceiver(Context context, NetworkChangeReceiver receiver) {
        if (isReceiverRegistered(receiver))
            Logger2.debug(tag, "network change intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    /**
     * The remaining methods follow the same pattern: one action per filter, a skip if the receiver
     * is already registered, and otherwise registration on the shared handler.
     */
    public void registerRssiReceiver(Context context, RssiReceiver receiver) {
        if (isReceiverRegistered(receiver))
            Logger2.debug(tag, "RSSI intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    public void registerScanResultReceiver(Context context, ScanResultReceiver receiver) {
        if (isReceiverRegistered(receiver))
            Logger2.info(tag, "scan result intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    public void registerWifiStateReceiver(Context context, WifiScanReceiver receiver) {

        if (isReceiverRegistered(receiver))
            Logger2.debug(tag, "wifi state change intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    /**
     * Supplicant connection changes go to a WifiConnectionReceiver, while supplicant state changes
     * below go to SupplicantStateReceiver; the two actions are registered separately.
     */
    public void registerSupplicantConnectionReceiver(Context context, WifiConnectionReceiver receiver) {
        if (isReceiverRegistered(receiver))
            Logger2.debug(tag, "supplicant connection intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    public void registerSupplicantStateReceiver(Context context, SupplicantStateReceiver receiver) {
        if (isReceiverRegistered(receiver))
            Logger2.debug(tag, "supplicant state intent already registered");
        else {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

}
