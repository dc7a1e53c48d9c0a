package app.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;

import app.config.ApplicationPrefs;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;

/**
 * Cellular usage counter. It prefers NetworkStats totals and falls back to the TrafficStats mobile
 * counters.
 */
public class CellUsageCounter extends UsageCounter{

    public long rxBytes;
    public long txBytes;
    public ApplicationPrefs store;
    public final Context context;

    public long prefRxBytes, prefTxBytes;

    public CellUsageCounter(Context context) {
        super();
        this.context = context;
        store = ApplicationPrefs.getInstance(context);

        //restore cell rx, tx counters saved in prefs
        prefRxBytes = store.prefs.getLong("cellular_rx",0);
        prefTxBytes = store.prefs.getLong("cellular_tx",0);

        // Both saved values must be positive to be reused. The source is then NETWORK_STATS
        // without a query, so the first updateIncremental measures usage since the save.
        if(prefRxBytes > 0 && prefTxBytes > 0) {

            rxBytes = prefRxBytes;
            txBytes = prefTxBytes;

            source = Source.NETWORK_STATS;
        }
        else {
            // NetworkStatsManager needs API 23. Below that, or if the query fails, the source
            // stays DEFAULT and TrafficStats is used.
            if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
                queryNetworkStats();
            }

            if (source == Source.DEFAULT) {
                useTrafficStats();
            }
        }

        Logger2.info("OM.Demeter.CellUsageCounter", String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d",rxBytes , txBytes ));

        // Only positive readings become the baseline. Otherwise it stays -1 and the first update
        // only sets it.
        if(txBytes > 0 && rxBytes > 0) {
            lastTxByes = txBytes;//base line for the next incremental update
            lastRxByes = rxBytes;
        }
    }
	
	/* Saves the current counters to prefs (or clears them) and resets the accumulated totals.
	 */
    public void reset() {
        //save counters to prefs
        if(source== Source.NETWORK_STATS){
            // Saving the NetworkStats totals lets a later construction resume from them.
            store.setCellRxCounter(rxBytes);
            store.setCellTxCounter(txBytes);
        }else if(prefRxBytes > 0 || prefTxBytes > 0) {
            // Stale saved values are zeroed so the constructor, which needs both to be above 0,
            // does not reuse them.
            store.setCellRxCounter(0);
            store.setCellTxCounter(0);
        }

        Logger2.info("OM.Demeter.CellUsageCounter", String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d",rxBytes , txBytes ));


        lastResetTime = System.currentTimeMillis();
        totalRxBytes = 0;
        totalTxBytes = 0;
    }

    /**
     * Persists the latest rx counter when it comes from NetworkStats, then returns the total
     * accumulated since the last reset.
     */
    public long updateBytesRx(){
        if(source== Source.NETWORK_STATS){
            store.setCellRxCounter(rxBytes);
        }
        return totalRxBytes;
    }

    public long updateBytesTx(){
        if(source== Source.NETWORK_STATS){
            store.setCellTxCounter(txBytes);
        }
        return totalTxBytes;
    }

     /* Refreshes the byte counters from the current source and accumulates usage.
     */
    public void updateIncremental(){
        if(source == null) return;

        switch(source){

            case DEFAULT://not expected, the constructor always selects a source.
                break;
            case NETWORK_STATS:
                // NetworkStats totals count from time 0 and TrafficStats counts from boot. The old
                // baseline must not be used for a delta against the new source.
                if(!queryNetworkStats()){
                    //NetworkStats query failed, fall back to TrafficStats.
                    Logger2.info("OM.Demeter.CellUsageCounter", (Object) "Counter source has changed and this counter cannot be updated, initialize again");
                    useTrafficStats();
                    //Rebase the last counters on the TrafficStats values so the next delta is computed from them.
                    if(txBytes > 0 && rxBytes > 0) {
                        lastTxByes = txBytes;
                        lastRxByes = rxBytes;
                    }else{
                        // No usable TrafficStats reading, so the next updateUsages only sets a
                        // baseline.
                        lastTxByes =  lastRxByes = -1;
                    }
                    // Cleared so a later construction does not resume as NETWORK_STATS.
                    store.setCellRxCounter(0);
                    store.setCellTxCounter(0);
                    source = Source.TRAFFIC_STATS;
                }
                break;
            case TRAFFIC_STATS:
                useTrafficStats();
                break;
        }

        // Right after a fallback the baseline equals the current values, so this adds 0.
        updateUsages(txBytes, rxBytes);
    }

    /** Use NetworkStats API to read byte counter for Cell interface.
     * return true if read bytes counter, else false
     */
    @TargetApi(23)
    public final boolean queryNetworkStats(){
        // Without both permissions this returns false and leaves the counters untouched.
        if(SolleVel.getUsageTracker().hasNetworkStatsPermission(context) && SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
            try {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

                String subscriberId = "";
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    subscriberId = telephonyManager.getSubscriberId();
                }

                Logger2.debug("OM.Demeter.CellUsageCounter", "subscriberId " + subscriberId);

                // Network type 0 is mobile. The range from 0 to now gives totals since time 0 for
                // the given subscriber.
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(0, subscriberId, 0, System.currentTimeMillis());

                rxBytes = bucket.getRxBytes();
                txBytes = bucket.getTxBytes();

                Logger2.debug("OM.Demeter.CellUsageCounter", String.format("Cell Usages counter RxByte=%d, Txbytes=%d",rxBytes , txBytes ));
                source = Source.NETWORK_STATS;

                return true;
            } catch (Exception e) {
                Logger2.error("OM.Demeter.CellUsageCounter", e.getMessage());
                return false;
            }
        }
        return false;
    }

    //read mobile bytes Tx and Rx since the boot time using TrafficStats API
    public final void useTrafficStats(){
        // These can return -1 when unsupported; updateUsages never takes a non-positive reading as
        // baseline.
        rxBytes = TrafficStats.getMobileRxBytes();
        txBytes = TrafficStats.getMobileTxBytes();

        source = Source.TRAFFIC_STATS;
    }
}
