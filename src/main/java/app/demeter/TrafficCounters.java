package app.demeter;

import android.content.Context;

import app.usage2.CellUsageCounter;
import app.usage2.WifiUsageCounter;

/**
 * Encapsulates traffic counters for Wifi and Cellular network.
 */
public class TrafficCounters {

    /**
     * Usage counter for WiFi network
     */
    public WifiUsageCounter wifiCounter;

    /**
     * Usage counter for cellular network
     */
    public CellUsageCounter cellCounter;

    /**
     * Constructor
     * @param context Pointer to Context
     */
    public TrafficCounters (Context context) {

        // Both counters are created for the same context as soon as this object exists, so neither
        // field is ever null after construction.
        wifiCounter = new WifiUsageCounter(context);
        cellCounter = new CellUsageCounter(context);
    }

    /**
     * Get session bytes received through WiFi
     * @return bytes
     */
    public long getWifiSessionRx () {
        return wifiCounter.getBytesRx();
    }

    /**
     * Get session bytes transmitted through WiFi
     * @return bytes
     */
    public long getWifiSessionTx () {
        return wifiCounter.getBytesTx();
    }

    /**
     * Reset cell counter
     */
    public void resetCellCounter () {
        // Reset and update calls lock this instance so they never interleave with each other. The
        // getters and direct reads of the counter fields do not take this lock.
        synchronized (this) {
            cellCounter.reset();
        }
    }

    /**
     * Reset wifi counter
     */
    public void resetWiFiCounter () {
        synchronized (this) {
            wifiCounter.reset();
        }
    }


    /**
     * Update cell traffic counter
     */
    public void updateCellTrafficCounter () {
        synchronized (this) {
            cellCounter.updateIncremental();
        }
    }


    /**
     * Update wifi traffic counter
     */
    public void updateWifiTrafficCounter () {
        // update WiFi usage
        synchronized (this) {
            wifiCounter.updateIncremental();
        }
    }
}
