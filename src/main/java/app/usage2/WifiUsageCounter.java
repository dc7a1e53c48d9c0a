package app.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.fendatro.smartconnect.SolleVel;

import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;

/**
 * Wi-Fi usage counter. Under TRAFFIC_STATS the counters are device totals across all interfaces.
 */
public class WifiUsageCounter extends UsageCounter{

    public long txBytes;
    public long rxBytes;
    public final Context context;

    public WifiUsageCounter(Context context) {
        super();
        this.context = context;

        if(DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.M){
            queryNetworkStats();
        }

        if(source == Source.DEFAULT) {//if not above android M or if failed to get network stats from android api

            //from Android N traffic stats are used, below N the counters are read from /sys/class/net/
            //readSysFiles falls back to traffic stats if it could not read the files.
            if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.N)
                useTrafficStats();
            else
                readSysFiles(true);
        }

        Logger2.info("OM.Demeter.WifiUsageCounter", String.format("WiFi Usages counter RxByte=%d, Txbytes=%d",rxBytes , txBytes ));

            // The baseline comes from the initial reading, so usage before monitoring starts is
            // not counted.
            lastTxByes = txBytes;//sync lastTxBytes to consider difference at usages tracking starts to monitor. 
            lastRxByes = rxBytes;
    }

    public long getBytesRx() {
        return totalRxBytes;
    }

    public long getBytesTx() {
        return totalTxBytes;
    }

    public void reset() {
        lastResetTime = System.currentTimeMillis();
        totalRxBytes = 0;
        totalTxBytes = 0;
    }

    /**
     * When true, unreadable files cause a switch to TrafficStats. When false, the previous values
     * are kept, so the next delta is 0.
     */
    public final void readSysFiles(boolean isCounterResetNeeded) {
        long rxValue = readCounterFile("/sys/class/net/wlan0/statistics/rx_bytes");
        long txValue = readCounterFile("/sys/class/net/wlan0/statistics/tx_bytes");
        if(rxValue != -1 && txValue != -1) {
            rxBytes = rxValue;
            txBytes = txValue;

            source = Source.INTERNAL_FILE;
        }else if(isCounterResetNeeded){
            useTrafficStats();
        }
    }

     @TargetApi(23)
    public final boolean queryNetworkStats() {
         if (SolleVel.getUsageTracker().hasNetworkStatsPermission(context) && SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
             try {

                 NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                 // Network type 1 is Wi-Fi; no subscriber ID applies.
                 NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(1, "", 0, System.currentTimeMillis());

                 rxBytes = bucket.getRxBytes();
                 txBytes = bucket.getTxBytes();
                 source = Source.NETWORK_STATS;
                 return true;
             } catch (Exception e) {
                 return false;
             }
         }
         return false;
     }

    //read total bytes Tx and Rx since the boot time using TrafficStats API
    public final void useTrafficStats(){
        rxBytes = TrafficStats.getTotalRxBytes();
        txBytes = TrafficStats.getTotalTxBytes();
        source = Source.TRAFFIC_STATS;
    }

    //refresh the byte counters from the current source and accumulate usage
    public void updateIncremental() {
        if (source != null) {
            switch (source) {
                case NETWORK_STATS:
                    // On failure rx/tx keep their last values, so updateUsages adds nothing. The
                    // source stays NETWORK_STATS and is retried on the next call.
                    if (!queryNetworkStats()) {
                        Logger2.info("OM.Demeter.WifiUsageCounter", (Object) "Counter source has changed and this counter cannot be updated. Retaining old values");
                    }
                    break;
                case INTERNAL_FILE:
                    readSysFiles(false);
                    break;
                case TRAFFIC_STATS:
                    useTrafficStats();
                    break;
                default:
                    break;
            }
        }

        updateUsages(txBytes, rxBytes);
    }
}
