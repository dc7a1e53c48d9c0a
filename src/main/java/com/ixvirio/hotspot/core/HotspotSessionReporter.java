package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persists and maintains hotspot counter values across 
 * application restarts.
 */
public class HotspotSessionReporter {
    
    /**
     * Snapshot of the totals returned by getUpdatedCounterValues. The Wi-Fi fields hold the stored
     * Wi-Fi totals unchanged when that call did not advance them.
     */
    public class UpdatedCounters {
        public long mMobileRx, mMobileTx, mWifiRx, mWifiTx;
        public UpdatedCounters(long mRx, long mTx, long wRx, long wTx) {
            mMobileRx = mRx;
            mMobileTx = mTx;
            mWifiRx = wRx;
            mWifiTx = wTx;
        }
        
        public long getMobileRx() {
            return mMobileRx;
        }
        
        public long getMobileTx() {
            return mMobileTx;
        }
        
        public long getWifiRx() {
            return mWifiRx;
        }
        
        public long getWifiTx() {
            return mWifiTx;
        }
        
        @Override
        public String toString() {
            // Renders as, for example, "WIFI:(300, 40); MOBILE:(1200, 90)".
            return new StringBuilder()
             .append("WIFI:(").append(mWifiRx).append(", ").append(mWifiTx).append("); ")
             .append("MOBILE:(").append(mMobileRx).append(", ").append(mMobileTx).append(")")
             .toString();
        }

    }

    public static final String TAG = "HotspotSessionReporter";
    /**
     * Static, so every instance in the process shares one lock. It is reentrant, so locked methods
     * can call getUpdatedCounterValues and setSharedPrefLongValue, which lock it again, without
     * blocking themselves. Each lock needs its own unlock.
     */
    public static final Lock updateCountersLock = new ReentrantLock();

    /**
     * All values live in this one preferences file under the keys below. The key strings are what
     * gets persisted, so changing one makes its stored value read back as 0.
     */
    public static final String OFFLOAD_BUNDLE = "offload-bundle";
    public static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    public static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
    public static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
    public static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
    public static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
    public static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
    public static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    public static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
    public static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
    public static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
    public static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
    public static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
    public static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";
    public static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    public static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    public static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
    public static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
    public static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
    public static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
    public static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
    public static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
    public static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
    public static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    public static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    public static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
    public static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
    public static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    public static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    public static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    public static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    public static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    public static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    public static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    public static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    public static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
    public static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
    public static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    public static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    public static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
    public static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";
    public static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    public static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    public static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
    public static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
    
    public Context mContext;
    
    /**
     * While false, the mobile report methods and getSessionUpdateRx and getSessionUpdateTx return
     * 0 without refreshing the counters. Other methods ignore it.
     */
    public boolean mRegistered = false;
    /**
     * Decides whether sessionEnded and updateAggregateTrafficStats add session traffic to the
     * secure totals or the open totals.
     */
    public boolean mWifiDataIsSecure = false; 
    /**
     * Null means the mobile network type is unknown, and mobile deltas then go to the unknown
     * aggregates. updateSessionStartValues and setMobile4G set it.
     */
    public Boolean mMobileDataIs4g = null;
    /**
     * Stays null with the two-argument constructor.
     */
    public AnalyticsReporter mAnalyticsReporter = null;

    public HotspotSessionReporter(Context context, boolean registered) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = null;
    }

    public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter analyticsReporter) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = analyticsReporter;
    }
    
    /**
     * Used for mobile internet traffic.
     * Returns cumulative amount of mobile data received
     * that has been collected from the network driver.
     *
     * @return long bytes of mobile data received
     */
    private long getMobileRxValue() {
        // Every getter returns 0 when its key has never been written.
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The value of the most recent Rx retrieved report.
     * 
     * @return long mobile Rx value at last report
     */
    private long getMobileRxValueLastReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The mobile Rx value recorded at the most recent aggregate report.
     * 
     * @return long mobile Rx value at last aggregate report
     */
    private long getMobileRxValueLastReportedByAggregateReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    /**
     * This is used for mobile internet traffic.
     * The latest retrieved value from the driver.
     * 
     * @return long data received from the driver
     */
    private long getMobileRxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The value of Rx when the most recent session was started.
     * 
     * @return long Rx value at session start.
     */
    private long getMobileSessionStartRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The value of Tx when the most recent session was started.
     * 
     * @return long Tx value at session start.
     */
    private long getMobileSessionStartTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * Returns cumulative amount of mobile data sent
     * that has been collected from the network driver.
     *
     * @return long bytes of mobile data sent
     */
    private long getMobileTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The value of the most recent Tx retrieved report.
     * 
     * @return long mobile Tx value at last report
     */
    private long getMobileTxValueLastReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
    }
    
    /**
     * This is used for mobile internet traffic.
     * The mobile Tx value recorded at the most recent aggregate report.
     * 
     * @return long mobile Tx value at last aggregate report
     */
    private long getMobileTxValueLastReportedByAggregateReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    /**
     * This is used for mobile internet traffic.
     * The latest retrieved value from the driver.
     * 
     * @return long data sent from the driver
     */
    private long getMobileTxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
    }

    /**
     * Returns accumulated open Wi-Fi downstreamed data.
     *
     * @return long bytes of open Wi-Fi data received
     */
    private long getOpenWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
    }

    /**
     * Returns accumulated open Wi-Fi uploaded data.
     *
     * @return long bytes of open Wi-Fi data sent
     */
    private long getOpenWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
    }
    
    private long getSecureWifiConnections() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
    }

    /**
     * Returns accumulated secure Wi-Fi downstreamed data.
     *
     * @return long bytes of secure Wi-Fi data received
     */
    private long getSecureWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_SECURE_WIFI_DATA_RX, 0);
    }

    /**
     * Returns accumulated secure Wi-Fi uploaded data.
     *
     * @return long bytes of secure Wi-Fi data sent
     */
    private long getSecureWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_SECURE_WIFI_DATA_TX, 0);
    }

    /**
     * Returns the number of open wifi connections counted.
     * @return long number of wifi connections
     */
    private long getWifiConnections() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
    }

    /**
     * Used for Wi-Fi internet traffic.
     * Returns cumulative amount of Wi-Fi data received.
     *
     * @return long bytes of Wi-Fi data received
     */
    private long getWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_DATA_RX, 0);
    }

    /**
     * This is used for Wi-Fi internet traffic.
     * The latest retrieved Rx value from the driver.
     * 
     * @return long data received from the driver
     */
    private long getWifiRxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
    }
    
    /**
     * Returns the wifi rx data when the most recent session was started
     * @return long the wifi session start data received
     */
    private long getWifiSessionStartRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
    }
        
    /**
     * Returns the SSID (with BSSID and security) saved when the most
     * recent session was started.
     *
     * @return SSID the session start SSID, or null if none is saved
     */
    private SSID getWifiSessionStartSsid() {
    	SSID ssid = null;
    	String savedSsid = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
    	if (savedSsid != null) {
    		// Stored as "ssid,bssid,security", for example "Net,B1,true". Any other part count,
    		// such as an SSID containing a comma, returns null. A security part of "null" leaves
    		// the security unset.
    		String[] parts = savedSsid.split(",");
    		if (parts.length == 3) {
				ssid = new SSID(parts[0], parts[1]);
				if (parts[2].equals("true"))
				    ssid.setSecurity(true);
				else if (parts[2].equals("false"))
				    ssid.setSecurity(false);
			}
    	}
    	return ssid;
    }

    
    /**
     * Returns the start time of the most recent session.
     * @return long session start time
     */
    private long getWifiSessionStartTime() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
    }
    
    /**
     * Returns the wifi tx data when the most recent session was started
     * @return long the wifi session start data sent
     */
    private long getWifiSessionStartTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
    }

    /**
     * Used for Wi-Fi internet traffic.
     * Returns cumulative amount of Wi-Fi data sent.
     *
     * @return long bytes of Wi-Fi data sent
     */
    private long getWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_DATA_TX, 0);
    }
    
    /**
     * This is used for Wi-Fi internet traffic.
     * The latest retrieved Tx value from the driver.
     * 
     * @return long data sent from the driver
     */
    private long getWifiTxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
    }
    
    /**
     * Acquires the counter update lock.
     */
    private void lockUpdateCounter() {
        // Must be paired with unLockUpdateCounter on the same thread, once per call.
        updateCountersLock.lock();
    }

    /**
     * Clears the aggregated open/secure Wi-Fi traffic, the connection
     * counts and the per-network-type mobile aggregates.
     */
    public void clearAggregateSessionStats() {
        // Only the open and secure Wi-Fi totals, the connection counts and the mobile network-type
        // aggregates are cleared. Totals, trackers, report marks and session start values stay.
        updateCountersLock.lock();
        try {
            setOpenWifiRxValue(0, false);
            setOpenWifiTxValue(0, false);
            setSecureWifiRxValue(0, false);
            setSecureWifiTxValue(0, false);

            setSecureWifiConnections(0, false);
            setWifiConnections(0, false);

            setMobileRxValueAggregateUnknown(0, false);
            setMobileTxValueAggregateUnknown(0, false);
            setMobileRxValueAggregate3G(0, false);
            setMobileTxValueAggregate3G(0, false);
            setMobileRxValueAggregate4G(0, false);
            // The last write commits synchronously, and the writes before it are applied
            // asynchronously.
            setMobileTxValueAggregate4G(0, true);
        } finally  {
            updateCountersLock.unlock();
        }
    }
    
    /**
     * Returns the mobile data received since the last aggregate report
     * and records the new reported value.
     *
     * @return long mobile bytes received since the last aggregate report
     */
    public long getAndUpdateMobileRxSessionDataByAggregateReport() {
        // Returns 0 without refreshing counters or moving the mark. Exceptions here are not caught
        // and reach the caller after the lock is released.
        if (!mRegistered) {
            return 0L;
        }
        long differenceBySaved = 0;
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            long lastLogValue = getMobileRxValue();
            // Difference between the mobile total and the mark left by the last aggregate report.
            // Example: total 12000 and mark 9000 return 3000 and move the mark to 12000. After
            // resetStats the total can fall below the mark, for example total 500 and mark 9000.
            // The whole total, 500, is then returned and becomes the new mark. A zero difference
            // writes nothing.
            differenceBySaved = lastLogValue - getMobileRxValueLastReportedByAggregateReport();
            if (differenceBySaved < 0) {
                differenceBySaved = getMobileRxValue();
                setMobileRxValueLastReportedByAggregateReport(differenceBySaved, true);
            } else if (differenceBySaved > 0) {
                setMobileRxValueLastReportedByAggregateReport(getMobileRxValueLastReportedByAggregateReport() + differenceBySaved, true);
            }
        } finally  {
            updateCountersLock.unlock();
        }

        return differenceBySaved;
    }

    public long getAndUpdateMobileTxSessionDataByAggregateReport() {
        if (!mRegistered) {
            return 0L;
        }
        long differenceBySaved = 0;
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            long lastLogValue = getMobileTxValue();
            differenceBySaved = lastLogValue - getMobileTxValueLastReportedByAggregateReport();
            if (differenceBySaved < 0) {
                differenceBySaved = getMobileTxValue();
                setMobileTxValueLastReportedByAggregateReport(differenceBySaved, true);
            } else if (differenceBySaved > 0) {
                setMobileTxValueLastReportedByAggregateReport(getMobileTxValueLastReportedByAggregateReport() + differenceBySaved, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + e.toString());
            return (long) 0;
        }
        finally  {
            updateCountersLock.unlock();
        }

        return differenceBySaved;
    }

    /**
     * Builds the session end header: start time, SSID, BSSID and the
     * Wi-Fi bytes received and sent during the session.
     * @return String containing session start and end
     */
    public String getSessionEndHeader() {
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);

            // These deltas are not clamped, unlike getSessionUpdateRx and getSessionUpdateTx, and
            // may be negative if the totals were reset below the session start values.
            long sDelta = getWifiRxValue() - getWifiSessionStartRxValue();
            long sessionBits = getWifiTxValue() - getWifiSessionStartTxValue();

            SSID ssid = getWifiSessionStartSsid();

            // Format: start time, SSID, BSSID, bytes received, bytes sent, separated by spaces.
            // "(null)" stands in for a missing SSID. Any exception yields an empty string.
            return "" + (getWifiSessionStartTime()) + " "
                          + ((ssid != null) ? ssid.toString() : "(null)")+ " "
                          + ((ssid != null) ? ssid.getBssid() : "(null)")+ " "
                          + sDelta /* num bytes downstreamed */ + " " 
                          + sessionBits /* num bytes upstreamed */;

		} catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionEndHeader: " + e.toString());
        } finally  {
            updateCountersLock.unlock();
        }
        return "";
    }

    /**
     * Builds the session update header: the Wi-Fi bytes received and
     * sent since the session start.
     * @return String containing session update contents 
     */
    public String getSessionUpdateHeader() {
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);

            long sessionBytes = getWifiRxValue() - getWifiSessionStartRxValue();
            long sessionBits = getWifiTxValue() - getWifiSessionStartTxValue();
            
            // Format: bytes received and bytes sent since the session start, separated by a space.
            // Any exception yields an empty string.
            return "" + sessionBytes /* num bytes downstreamed */ + " " +
                   sessionBits /* num bytes upstreamed */;

		} catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateHeader: " + e.toString());
        } finally  {
            updateCountersLock.unlock();
        }
        return "";
    }

    /**
     * Returns the mobile data received since the last report and adds it
     * to the aggregate of the current mobile network type.
     * @return long mobile data received since last report
     */
    public long getSessionUpdateMobileRx() {
        if (!mRegistered) {
            return 0L;
        }
        long differenceBySaved = 0;
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            long lastLogValue = getMobileRxValue();
            // Same rule as the aggregate report, but against the separate last-report mark, so the
            // two report paths do not consume each other's deltas. Example: total 8000 and last
            // report 7500 give 500.
            differenceBySaved = lastLogValue - getMobileRxValueLastReport();
            if (differenceBySaved < 0) {
                differenceBySaved = getMobileRxValue();
                setMobileRxValueLastReport(differenceBySaved, false);
            } else if (differenceBySaved > 0) {
                setMobileRxValueLastReport(getMobileRxValueLastReport() + differenceBySaved, false);
            }
            // The delta goes to the aggregate of the current network type. Null means unknown,
            // true means 4G and false means 3G. A network type change only affects deltas counted
            // after it.
            if (mMobileDataIs4g == null) {
                setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown() + differenceBySaved, false);
            } else if (mMobileDataIs4g) {
                setMobileRxValueAggregate4G(getMobileRxValueAggregate4G() + differenceBySaved, false);                
            } else {
                setMobileRxValueAggregate3G(getMobileRxValueAggregate3G() + differenceBySaved, true);                
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + e.toString());
            return (long) 0;
        }
        finally  {
            updateCountersLock.unlock();
        }

        return differenceBySaved;
    }

    /**
     * Returns the mobile data sent since the last report and adds it
     * to the aggregate of the current mobile network type.
     * @return long mobile data sent since last report
     */
    @SuppressLint("Unused")
    public long getSessionUpdateMobileTx() {
        if (!mRegistered) {
            return 0L;
        }
        long differenceBySaved = 0;
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            long lastLogValue = getMobileTxValue();
            differenceBySaved = lastLogValue - getMobileTxValueLastReport();
            // A total below the last-report mark, for example after resetStats, makes the whole
            // total count as the delta and become the new mark.
            if (differenceBySaved < 0) {
                differenceBySaved = getMobileTxValue();
                setMobileTxValueLastReport(differenceBySaved, false);
            } else if (differenceBySaved > 0) {
                setMobileTxValueLastReport(getMobileTxValueLastReport() + differenceBySaved, false);
            }
            if (mMobileDataIs4g == null) {
                setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown() + differenceBySaved, false);
            } else if (mMobileDataIs4g) {
                setMobileTxValueAggregate4G(getMobileTxValueAggregate4G() + differenceBySaved, false);                
            } else {
                setMobileTxValueAggregate3G(getMobileTxValueAggregate3G() + differenceBySaved, true);                
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + e.toString());
            return (long) 0;
        }
        finally  {
            updateCountersLock.unlock();
        }

        return differenceBySaved;
    }

    /**
     * Returns the number of bytes downstreamed on the Wi-Fi
     * network since the start of the current Wi-Fi session.
     * @return long bytes downstreamed since session start
     */
    public long getSessionUpdateRx() {
        if (!mRegistered) {
            return 0L;
        }
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            // Negative results, for example when the totals were reset below the session start
            // values, are reported as 0. Callers also use this method only for its side effect of
            // refreshing the counters.
            long delta = getWifiRxValue() - getWifiSessionStartRxValue();
            return (delta >= 0) ? delta : 0L;
        } finally  {
            updateCountersLock.unlock();
        }
    }

    /**
     * Returns the number of bytes upstreamed on the Wi-Fi
     * network since the start of the current Wi-Fi session.
     * @return long bytes upstreamed since session start
     */
    public long getSessionUpdateTx() {
        if (!mRegistered) {
            return 0L;
        }
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            long result = getWifiTxValue() - getWifiSessionStartTxValue();
            return (result >= 0) ? result : 0L;
        } finally  {
            updateCountersLock.unlock();
        }
    }

    /**
     * Refreshes every stored total from the driver counters and returns the new totals. Each total
     * grows by how far its driver counter moved since the stored tracker value. Mobile totals
     * always advance. Wi-Fi totals advance only while Wi-Fi is connected or when forceUpdate is
     * true. All four trackers are rewritten on every call.
     */
    public UpdatedCounters getUpdatedCounterValues(boolean forceUpdate) {
        updateCountersLock.lock();
        try {
            long rx = 0;
            long tx = 0;
            long curRx = 0;
            long curTx = 0;

            TrafficStats trafficStats = new TrafficStats();
            boolean isWifiConnected = CoreUtils.isWifiConnected(mContext, null);
            
            long storedMobileRx = 0;
            long storedMobileTx = 0;
            long storedWifiRx = 0;
            long storedWifiTx = 0;
            long storedMobileTrackerRx = 0;
            long storedMobileTrackerTx = 0;
            long storedWifiTrackerRx = 0;
            long storedWifiTrackerTx = 0;
            long currentMobileRx = 0;
            long currentMobileTx = 0;
            long currentWifiRx = 0;
            long currentWifiTx = 0;

            currentMobileRx = trafficStats.getMobileRxBytes();
            currentMobileTx = trafficStats.getMobileTxBytes();
            currentWifiRx = trafficStats.getWifiRxBytes();
            currentWifiTx = trafficStats.getWifiTxBytes();

            storedMobileRx = getMobileRxValue();
            storedMobileTx = getMobileTxValue();
            storedWifiRx = getWifiRxValue();
            storedWifiTx = getWifiTxValue();
            curRx = storedWifiRx;
            curTx = storedWifiTx;

            storedMobileTrackerRx = getMobileRxValueTracker();
            storedMobileTrackerTx = getMobileTxValueTracker();
            storedWifiTrackerRx = getWifiRxValueTracker();
            storedWifiTrackerTx = getWifiTxValueTracker();

            Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " + currentMobileRx + " " + currentMobileTx + " " + currentWifiRx + " " + currentWifiTx);
            Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " + storedMobileRx + " " + storedMobileTx + " " + storedWifiRx + " " + storedWifiTx);

            // Log and reset any tracker that is ahead of the current counter
            if(currentMobileRx < storedMobileTrackerRx) {
                Hotspot.hotspotLog(TAG, "mobileReceived < mRxt: " + currentMobileRx + " " + storedMobileTrackerRx);
                storedMobileTrackerRx = 0;
            }
            if(currentMobileTx < storedMobileTrackerTx) {
                Hotspot.hotspotLog(TAG, "mobileSent < mTxt: " + currentMobileTx + " " + storedMobileTrackerTx);
                storedMobileTrackerTx = 0;
            }
            if(currentWifiRx < storedWifiTrackerRx) {
                Hotspot.hotspotLog(TAG, "wifiReceived < wRxt: " + currentWifiRx + " " + storedWifiTrackerRx);
                storedWifiTrackerRx = 0;
            }
            if(currentWifiTx < storedWifiTrackerTx) {
                Hotspot.hotspotLog(TAG, "wifiSent < wTxt: " + currentWifiTx + " " + storedWifiTrackerTx);
                storedWifiTrackerTx = 0;
            }
            
            // Example: tracker 5000, driver now 7000, stored total 10000, so the delta is 2000 and
            // the new total is 12000. If the driver reads 1200 after counting from zero again, the
            // tracker was zeroed above, so the delta is the full 1200 instead of a negative value.
            long mobileRxDelta = currentMobileRx - storedMobileTrackerRx;
            long mobileTxDelta = currentMobileTx - storedMobileTrackerTx;
            long wifiRxDelta = currentWifiRx - storedWifiTrackerRx;
            long wifiTxDelta = currentWifiTx - storedWifiTrackerTx;
            
            rx = storedMobileRx + mobileRxDelta;
            tx = storedMobileTx + mobileTxDelta;
            
            // When this is skipped, the Wi-Fi trackers are still moved forward below. The Wi-Fi
            // bytes from this interval are therefore never added to the Wi-Fi totals. The returned
            // Wi-Fi values are then the stored totals.
            if (isWifiConnected || forceUpdate) { 
            	curRx = storedWifiRx + wifiRxDelta;
            	curTx = storedWifiTx + wifiTxDelta;
                setWifiRxValue(curRx, false);
                setWifiTxValue(curTx, true);
            } 
            
            setMobileRxValue(rx, false);
            setMobileTxValue(tx, false);
            // Every tracker is set to the current driver value, so the next call measures its
            // delta from this point. Writing these before the totals would make the same bytes
            // count twice or not at all.
            setMobileRxValueTracker(currentMobileRx, false);
           	setMobileTxValueTracker(currentMobileTx, false);
           	setWifiRxValueTracker(currentWifiRx, false);
            setWifiTxValueTracker(currentWifiTx, true);            
           	// The usage summaries get all four deltas, including the Wi-Fi ones, whether or not
           	// the Wi-Fi totals were advanced above.
           	updateUsageSummaryStats(mobileRxDelta, mobileTxDelta, wifiRxDelta, wifiTxDelta);

            Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " + rx + " " + tx + " " + curRx +  " " + curTx);
            return(new UpdatedCounters(rx, tx, curRx, curTx));

        } finally  {
        	updateCountersLock.unlock();
        }
    }

    /**
     * Ends the Wi-Fi session: adds the session traffic to the open or
     * secure totals, clears the session start SSID and time, and resets
     * the Wi-Fi session start values to the last recorded data.
     * Mobile data is not reset.
     */
    public void sessionEnded() {
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(true);
            // Forced refresh, so the Wi-Fi totals pick up the final session bytes even if Wi-Fi is
            // already reported as disconnected.
            long sessionRx = getWifiRxValue() - getWifiSessionStartRxValue();
            long sessionTx = getWifiTxValue() - getWifiSessionStartTxValue();
            
            // Clearing the saved SSID makes the next updateSessionStartValues call start a new
            // session even for the same network.
            setWifiSessionStartSsid(null, false);
            setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, 0, true);
            if (mWifiDataIsSecure) {
                setSecureWifiTxValue(getSecureWifiTxValue() + sessionTx, true);
                setSecureWifiRxValue(getSecureWifiRxValue() + sessionRx, true);
            } else {
                setOpenWifiTxValue(getOpenWifiTxValue() + sessionTx, false);
                setOpenWifiRxValue(getOpenWifiRxValue() + sessionRx, true);
                
            }

            // The session start values move to the current totals, so the session just closed is
            // not counted again by a later session end or aggregate update.
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sessionEnded: " + e.toString());
        }
        finally  {
            updateCountersLock.unlock();
        }
    }

	/**
	 * Adds the current session traffic to the open or secure totals and
	 * passes the aggregated values to the analytics reporter.
	 *
	 * @param useAggregateReport report only the mobile deltas since the last
	 *        aggregate report instead of the per-network-type aggregates
	 */
    public void updateAggregateTrafficStats(boolean useAggregateReport) {
        updateCountersLock.lock();
        try {
            getUpdatedCounterValues(false);
            // Session traffic is added to the open or secure totals, and the session start values
            // then move to the current totals.
            long sessionRx = getWifiRxValue() - getWifiSessionStartRxValue();
            long sessionTx = getWifiTxValue() - getWifiSessionStartTxValue();
            if (mWifiDataIsSecure) {
                setSecureWifiTxValue(getSecureWifiTxValue() + sessionTx, false);
                setSecureWifiRxValue(getSecureWifiRxValue() + sessionRx, true);
            } else {
                setOpenWifiTxValue(getOpenWifiTxValue() + sessionTx, false);
                setOpenWifiRxValue(getOpenWifiRxValue() + sessionRx, true);
                
            }
            
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);

            // Refresh the session counters
            getSessionUpdateRx();
            getSessionUpdateTx();
            
            // With the two-argument constructor the reporter is null. The exception that follows
            // is caught and logged below, after the Wi-Fi totals above were already written.
            mAnalyticsReporter.setValue("srorx", getOpenWifiRxValue());
            mAnalyticsReporter.setValue("srotx", getOpenWifiTxValue());
            mAnalyticsReporter.setValue("srsrx", getSecureWifiRxValue());
            mAnalyticsReporter.setValue("srstx", getSecureWifiTxValue());
            mAnalyticsReporter.setValue("sroct", getWifiConnections());
            mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());
            // Both branches call the aggregate-report methods, so the aggregate-report marks
            // advance whichever branch is taken.
            if (useAggregateReport) {
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
            } else {
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
    
                mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());
                mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());
                mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());
                mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());
                mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());
                mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + e.toString());
        }
        finally  {
            updateCountersLock.unlock();
        }
    }
    
    /**
     * Updates session start information if it is a new session or if 
     * forceUpdate is true.
     * 
     * Resets Wi-Fi session start values based on last recorded
     * data and timestamp. Mobile data is not reset.
     * 
     * @param startTime The session start time.
     * @param ssid The SSID of the AP we are connecting to, extended with the BSSID and security.
     * @param isSecure Whether or not the connection is secured.
     * @param forceUpdate Force update even if SSID matches.
     * @param is4G Whether this is a 4G Mobile network.
     */
	public void updateSessionStartValues(long startTime, SSID ssid, boolean isSecure, boolean forceUpdate, boolean is4G) {
	    // A null ssid leaves all stored state, flags and counts unchanged.
	    if (ssid == null) {
	        Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
	        return;
	    }
		SSID currentSession = (ssid != null) ? getWifiSessionStartSsid() : null; 
		// Without forceUpdate, the same SSID (compared with SSID.MODE_ALL) keeps the running
		// session. Its start values and connection counts stay as they are. This check runs before
		// the lock is taken.
		if (!forceUpdate && (currentSession != null) && (ssid != null) && (ssid.compareTo(currentSession, SSID.MODE_ALL))) {
			return;
		}

        updateCountersLock.lock();
        try {
            // Runs before the start values are copied, so the session starts from totals that
            // include all traffic up to now.
            getUpdatedCounterValues(true); // Record the latest counter values

            setWifiSessionStartSsid(ssid, false);
            setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, startTime, false);
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);
            mWifiDataIsSecure = isSecure;
            mMobileDataIs4g = is4G;
            // Exactly one connection counter grows by 1 per started session. Secure and open
            // connections are counted apart.
            if (isSecure) {
                setSecureWifiConnections(getSecureWifiConnections() + 1, true);
            } else {
                setWifiConnections(getWifiConnections() + 1, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateSessionStartValues: " + e.toString());

        }
        finally  {
            updateCountersLock.unlock();
        }
    }

    /**
     * The one-argument setters always commit synchronously.
     */
    @Deprecated
    private void setMobileRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueAggregate3G(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueAggregate4G(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueAggregateUnknown(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueLastReport(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReport(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueLastReportedByAggregateReport(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReportedByAggregateReport(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, value, immediate);
    }

    @Deprecated
    private void setMobileRxValueTracker(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueTracker(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, value, immediate);
    }

    @Deprecated
    private void setMobileSessionStartRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, value, immediate);
    }

    @Deprecated
    private void setMobileSessionStartTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, value, immediate);
    }

    @Deprecated
    private void setMobileTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueAggregate3G(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueAggregate4G(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueAggregateUnknown(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueLastReport(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReport(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueLastReportedByAggregateReport(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReportedByAggregateReport(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, value, immediate);
    }

    @Deprecated
    private void setMobileTxValueTracker(long value) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueTracker(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, value, immediate);
    }

    @Deprecated
    private void setOpenWifiRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, value, immediate);
    }

    @Deprecated
    private void setOpenWifiTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, value, true);
    }
	
    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, value, immediate);
    }

    @Deprecated
    private void setSecureWifiConnections(long value) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiConnections(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, value, immediate);
    }

    @Deprecated
    private void setSecureWifiRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, value, immediate);
    }

    @Deprecated
    private void setSecureWifiTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, value, immediate);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefCountValue(String prefString, long value, boolean immediate) {
        // Count values are clamped at 0, so -5 is stored as 0. Start time and usage summary writes
        // go through setSharedPrefLongValue and are not clamped.
        setSharedPrefLongValue(prefString, (value >= 0) ? value : 0, immediate);
    }
    
    /**
     * Sets the wifi session start's ssid, bssid and security,
     * saving the state immediately.
     * 
     * @param ssid SSID of the network starting session
     */
    @Deprecated
    private void setWifiSessionStartSsid(SSID ssid) {
    	setWifiSessionStartSsid(ssid, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartSsid(SSID ssid, boolean immediate) {
        SharedPreferences.Editor editor = 
            mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).edit();        
        String rec = null;
        if (ssid != null) {
        	Boolean secure = ssid.secure();
        	// Written as three comma-separated parts that getWifiSessionStartSsid splits again. A
        	// null security is stored as the text "null".
        	rec = String.format("%s,%s,%s", ssid.getString(), ssid.getBssid(), (secure == null) ? "null" : (secure) ? "true" : "false");
        }
        // A null record means no saved session, and getWifiSessionStartSsid then returns null.
        editor.putString(OFFLOAD_WIFI_SESSION_START_SSID, rec);
        if (immediate) {
            editor.commit(); 
        } else {
            editor.apply();
        }
    }

    @Deprecated
    private void setWifiSessionStartTime(long value) {
        setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTime(long value, boolean immediate) {
        setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, value, immediate);
    }

    @Deprecated
    private void setWifiSessionStartTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, value, immediate);
    }

    @Deprecated
    private void setWifiSessionStartRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, value, true);
    }
	
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, value, immediate);
    }
    
    /**
     * Sets the number of open wifi connections, saving the
     * state immediately.
     * @param value number of wifi connections
     */
    @Deprecated
    private void setWifiConnections(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiConnections(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, value, immediate);
    }

    @Deprecated
    private void setWifiRxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, value, immediate);
    }

    @Deprecated
    private void setWifiRxValueTracker(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValueTracker(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, value, immediate);
    }

    @Deprecated
    private void setWifiTxValue(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, value, true);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValue(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, value, immediate);
    }

    @Deprecated
    private void setWifiTxValueTracker(long value) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, value, true);
    }

    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValueTracker(long value, boolean immediate) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, value, immediate);
    }

    private void unLockUpdateCounter() {
        updateCountersLock.unlock();
    }

    /**
     * Adds the same deltas to the daily, weekly and monthly sums. It runs inside
     * getUpdatedCounterValues and so under the lock. The sums only fall back to 0 through the
     * resetUsageSummary methods.
     */
    private void updateUsageSummaryStats(long mobileRxDelta, long mobileTxDelta, long wifiRxDelta, long wifiTxDelta) {
        long dailyMobileRXOld = getUsageSummaryDailyMobileRX();
        long dailyMobileTXOld = getUsageSummaryDailyMobileTX();
        long dailyWifiRXOld = getUsageSummaryDailyWifiRX();
        long dailyWifiTXOld = getUsageSummaryDailyWifiTX();
        long dailyMobileRXNew = dailyMobileRXOld + mobileRxDelta;
        long dailyMobileTXNew = dailyMobileTXOld + mobileTxDelta;
        long dailyWifiRXNew = dailyWifiRXOld + wifiRxDelta;
        long dailyWifiTXNew = dailyWifiTXOld + wifiTxDelta;

        long weeklyMobileRXOld = getUsageSummaryWeeklyMobileRX();
        long weeklyMobileTXOld = getUsageSummaryWeeklyMobileTX();
        long weeklyWifiRXOld = getUsageSummaryWeeklyWifiRX();
        long weeklyWifiTXOld = getUsageSummaryWeeklyWifiTX();
        long weeklyMobileRXNew = weeklyMobileRXOld + mobileRxDelta;
        long weeklyMobileTXNew = weeklyMobileTXOld + mobileTxDelta;
        long weeklyWifiRXNew = weeklyWifiRXOld + wifiRxDelta;
        long weeklyWifiTXNew = weeklyWifiTXOld + wifiTxDelta;

        long monthlyMobileRXOld = getUsageSummaryMonthlyMobileRX();
        long monthlyMobileTXOld = getUsageSummaryMonthlyMobileTX();
        long monthlyWifiRXOld = getUsageSummaryMonthlyWifiRX();
        long monthlyWifiTXOld = getUsageSummaryMonthlyWifiTX();
        long monthlyMobileRXNew = monthlyMobileRXOld + mobileRxDelta;
        long monthlyMobileTXNew = monthlyMobileTXOld + mobileTxDelta;
        long monthlyWifiRXNew = monthlyWifiRXOld + wifiRxDelta;
        long monthlyWifiTXNew = monthlyWifiTXOld + wifiTxDelta;


        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, dailyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, dailyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, dailyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, dailyWifiTXNew, false);

        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, weeklyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, weeklyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, weeklyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, weeklyWifiTXNew, false);

        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, monthlyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, monthlyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, monthlyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, monthlyWifiTXNew, true);

        	Hotspot.hotspotLog(TAG, "updateUsageSummaryStats dailyWifiTXNew: " + dailyWifiTXNew + ", dailyWifiRXNew: " + dailyWifiRXNew + ", wifiTxDelta: " + wifiTxDelta + ", wifiRxDelta: " + wifiRxDelta);

    }
    
    public long getMobileRxValueAggregate3G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
    }

    public long getMobileRxValueAggregate4G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
    }

    public long getMobileRxValueAggregateUnknown() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
    }

    public long getMobileTxValueAggregate3G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
    }

    public long getMobileTxValueAggregate4G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
    }

    public long getMobileTxValueAggregateUnknown() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
    }

    public long getUsageSummaryDailyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
    }

    public long getUsageSummaryDailyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
    }

    public long getUsageSummaryDailyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
    }

    public long getUsageSummaryDailyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
    }

    public long getUsageSummaryMonthlyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryMonthlyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryMonthlyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
    }

    public long getUsageSummaryMonthlyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
    }

    public long getUsageSummaryWeeklyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryWeeklyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryWeeklyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
    }

    public long getUsageSummaryWeeklyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
        .getLong(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
    }

    /**
     * Takes the shared lock for each single write. When immediate is true it commits
     * synchronously. Otherwise it applies asynchronously. Batches elsewhere apply every write but
     * the last and commit that last one.
     */
    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefLongValue(String prefString, long value, boolean immediate) {
        updateCountersLock.lock();
        try {
            SharedPreferences.Editor editor = 
                mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).edit();
            editor.putLong(prefString, value);
            if (immediate) {
                editor.commit();
            } else {
                editor.apply();
            }
        } finally {
            updateCountersLock.unlock();
        }
    }

    
    /**
     * Saves the latest counter values before shutdown.
     */
    public void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");
        // Not forced, so Wi-Fi totals advance here only while Wi-Fi is connected. The trackers are
        // saved either way.
        getUpdatedCounterValues(false);
    }

    /**
     * Resets the data counters to 0 and sets the tracker values
     * to the current network statistic values.
     */    
    public void resetStats() {
        // Zeroes the totals and moves the trackers to the current driver values, so the next
        // refresh counts only traffic from now on. Example: driver at 50000 and tracker set to
        // 50000, so a later reading of 50300 adds 300. Session start values, report marks and
        // aggregates are left as they are.
        TrafficStats trafficStats = new TrafficStats();
        setWifiRxValue(0, false);
        setWifiTxValue(0, false);
        setMobileRxValue(0, false);
        setMobileTxValue(0, true);

        setWifiRxValueTracker(trafficStats.getWifiRxBytes(), false);
        setWifiTxValueTracker(trafficStats.getWifiTxBytes(), false);
        setMobileRxValueTracker(trafficStats.getMobileRxBytes(), false);
        setMobileTxValueTracker(trafficStats.getMobileTxBytes(), true);
    }
    
    /**
     * Sets Usage Summary Daily data to zero
     */
    public void resetUsageSummaryDaily() {
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
    }

    /**
     * Sets Usage Summary Monthly data to zero
     */
    public void resetUsageSummaryMonthly() {
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
    }

    /**
     * Sets Usage Summary Weekly data to zero
     */
    public void resetUsageSummaryWeekly() {
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
    }
    
    /**
     * Sets whether the Mobile Data Network is 4G or not.
     * Updates the counters prior to setting the new state.
     * @param is4G TRUE if network is 4G here.
     */
    public void setMobile4G(boolean is4G) {
        Hotspot.hotspotLog(TAG, "setMobile4G " + is4G);
        // These refresh the counters before the type changes, so a later mobile report attributes
        // traffic before this point to the old type. While unregistered they return early and no
        // refresh happens.
        getSessionUpdateMobileRx();
        getSessionUpdateMobileTx();
        mMobileDataIs4g = is4G;
    }

    /**
     * Sets the registration state of this class.
     * @param isRegistered TRUE if the class is "registered", FALSE otherwise. While
     * not registered, the session update methods return 0.
     */
	public void setRegistration(boolean isRegistered) {
        mRegistered = isRegistered;
	}
	
	/**
	 * Sets the security type of the network, which decides whether session
	 * traffic is counted as secure or open Wi-Fi traffic.
	 *  
	 * @param isSecure TRUE if the network connection requires authentication, FALSE otherwise.
	 */
	public void setSecurityType(boolean isSecure) {
	    // Applies only to session traffic added after this call. A running session is not split.
	    mWifiDataIsSecure = isSecure;
	}

}
