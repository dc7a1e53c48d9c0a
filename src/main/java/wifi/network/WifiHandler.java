package wifi.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import app.device.events.DeviceInitializer;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;

import java.util.List;

/**
 * This class handles all the wifi scanning. This is done via a scheduling
 * active and passive scans (there are 2 scans defined here).
 */
public class WifiHandler extends Handler
{
    public static String TAG = "OM.WifiHandler";
    private static final int POLLING_ACTIVE_SCAN = 0;
    private static final int POLLING_PASSIVE_SCAN = 1;

    /**
     * 60000 ms. The two below are 15000 ms each.
     */
    private static final int SCAN_POLLING_DELAY = 1 * 60 * 1000;
    private static final int PASSIVE_SCAN_POLLING_DELAY = 15 * 1000;
    private static final int USB_SCAN_POLLING_DELAY = 15 * 1000;
    public Context context = null;

    /**
     * When true, active polling defaults to 15 s, no passive polls are scheduled, and active
     * polling keeps running while the screen is off or wifi is disabled.
     */
    public boolean activeScanMode;
    /**
     * 0 means use the default intervals. A positive value from a scan request event sets the
     * repeat delay for active polling.
     */
    public long scanIntervalMs;

    public ScreenListener screenListener;
    public ScanRequestListener scanRequestListener;
    public ScanEndListener scanEndListener;
    private WifiStateListener wifiStateListener;

    /**
     * Handler() binds to the calling thread's Looper, so this must be constructed on a thread that
     * has one.
     */
    public WifiHandler(Context context, boolean activeScan)
    {
        super();
        this.context = context;
        this.activeScanMode = activeScan;
        scanIntervalMs = 0;
        screenListener = new ScreenListener();
        scanRequestListener = new ScanRequestListener();
        scanEndListener = new ScanEndListener();
        // Subscribed right away. registerEvent subscribes it again and unregisterEvent removes it
        // along with the other listeners.
        wifiStateListener = new WifiStateListener();
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class,
                wifiStateListener);
        DeviceInitializer.getInstance(context).registerWifiIntents();
    }

    private class ScanEndListener extends EventListener<OMActiveWiFiScanEndRequestEvent>
    {
        @Override
        public void onEvent(OMActiveWiFiScanEndRequestEvent event)
        {
            // Locks this listener object, not the WifiHandler, so it does not serialize with
            // startPeriodicWifiScan.
            synchronized (this)
            {
                ConnectionLogger.info(TAG,
                        new Object[]{"received scan request end"});
                // Once the scan end request is received we revert
                // back to the default interval
                scanIntervalMs = 0;
            }
        }
    }

    private class ScanRequestListener extends EventListener<OMActiveWiFiScanRequestEvent>
    {
        @Override
        public void onEvent(OMActiveWiFiScanRequestEvent event)
        {
            synchronized (this)
            {
                if (event != null)
                {
                    // scheduleActiveScan scans immediately and repeats only when the delay is
                    // positive. For example, 5000 repeats every 5 s.
                    scanIntervalMs = event.scanDelay;

                    scheduleActiveScan(WifiHandler.this, scanIntervalMs);
                    ConnectionLogger.debug(TAG,
                            "received scan request for interval: ", scanIntervalMs,
                            " ms");
                }
            }
        }
    }

    private class ScreenListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent screenEvent)
        {
            // Throws ClassCastException if any other event type is delivered.
            OMScreenEvent sEvent = (OMScreenEvent) screenEvent;
            if (sEvent != null)
            {
                boolean mScreenOn = sEvent.screenOn;
                toggleScanOnScreen(mScreenOn);
            }
        }
    }

    private class WifiStateListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent changeEvent)
        {
            OMWiFiStateChangeEvent cEvent = (OMWiFiStateChangeEvent) changeEvent;
            if (cEvent != null)
            {
                // Intermediate states such as enabling or disabling leave scanning as it is.
                if (cEvent.newState == WifiManager.WIFI_STATE_ENABLED)
                {
                    toggleScanOnWifiState(true);
                }
                else if (cEvent.newState == WifiManager.WIFI_STATE_DISABLED)
                {
                    toggleScanOnWifiState(false);
                }
            }
        }
    }

    private void toggleScanOnScreen(boolean screenOn)
    {
        if (screenOn)
        {
            startPeriodicWifiScan();
        }
        else
        {
            removeFutureWifiScans();
        }
    }

    private void toggleScanOnWifiState(boolean wifiEnabled)
    {
        if (wifiEnabled)
        {
            startPeriodicWifiScan();
        }
        else
        {
            removeFutureWifiScans();
        }
    }

    /* This method cancels if any scanning request in queue and schedules a new active
     * and a new passive scan.
     */
    public void startPeriodicWifiScan()
    {
        synchronized (this)
        {
            // only scan if Wifi is enabled
            WifiUtil wifiUtil = WifiUtil.getsInstance(context);
            // With wifi off nothing changes, and pending messages stay queued. Otherwise stale
            // messages are removed first, so the fresh passive poll is not skipped by the
            // hasMessages check and gets its full 15 s. The first active repeat uses the default
            // delay even if scanIntervalMs is set; runScan then switches to the interval.
            if (wifiUtil.isWifiEnabled())
            {
                // remove all pending scans
                removeFutureWifiScans();

                // startWifiScan
                startWifiScan();

                // now schedule a new SCAN
                scheduleNextActiveScan();

                // schedule passive as well
                schedulePassiveScan();
            }
        }
    }

    public void registerEvent()
    {
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
        EventCenter.getInstance().subscribe(
                OMActiveWiFiScanRequestEvent.class, scanRequestListener);
        EventCenter.getInstance().subscribe(
                OMActiveWiFiScanEndRequestEvent.class, scanEndListener);
        EventCenter.getInstance().unsubscribe(wifiStateListener);
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class,
                wifiStateListener);
    }

    /*
     * Called when the wifi is disabled or the screen goes off
     */
    public void removeFutureWifiScans()
    {
        // In active scan mode the active polling survives, and only passive polls are removed.
        if (activeScanMode == false)
        {
            removeActiveScans();
        }
        removePassiveScans();
    }

    public void unregisterEvent()
    {
        EventCenter.getInstance().unsubscribe(screenListener);
        EventCenter.getInstance().unsubscribe(scanRequestListener);
        EventCenter.getInstance().unsubscribe(scanEndListener);
        EventCenter.getInstance().unsubscribe(wifiStateListener);
    }

    /**
     * Scans immediately and, if a scan interval is set, schedules the next
     * active scan after that interval.
     */
    public static void scheduleActiveScan(WifiHandler self, long scanIntervalMillisecs)
    {
        // create an immediate scan
        self.startWifiScan();

        // if looping, repost with the requested interval
        if (self.hasScanInterval())
        {
            // always remove any previous active scan
            self.removeActiveScans();
            self.removeActiveScans();
            // now create a polling active scan
            self.sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, scanIntervalMillisecs);
        }
    }

    private long getScanInterval(){ return scanIntervalMs; }

    /**
     * Schedule an active scan using the default delay for the scan mode.
     */
    public final void scheduleNextActiveScan()
    {
        // 60 s by default, 15 s in active scan mode.
        long pollInterval = SCAN_POLLING_DELAY;
        if (activeScanMode)
        {
            pollInterval = USB_SCAN_POLLING_DELAY;
        }

        postActiveScan(pollInterval);
    }

    /**
     * Removing first keeps at most one pending active scan message.
     */
    public final void postActiveScan(long pollInterval)
    {
        // always remove any previous active scan
        removeActiveScans();
        sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, pollInterval);
    }

    public final boolean hasScanInterval()
    {
        // Zero or negative values count as no interval.
        return scanIntervalMs > 0L;
    }

    public final void removeActiveScans()
    {
        if (hasMessages(POLLING_ACTIVE_SCAN))
        {
            ConnectionLogger.info(TAG,
                    new Object[]{"removing active scan message"});
            removeMessages(POLLING_ACTIVE_SCAN);
        }
    }

    public final void schedulePassiveScan()
    {
        // A passive poll that is already pending keeps its original due time.
        if (activeScanMode == false && hasMessages(POLLING_PASSIVE_SCAN) == false)
        {
            sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN,
                    PASSIVE_SCAN_POLLING_DELAY);
        }
    }

    public final void removePassiveScans()
    {
        if (hasMessages(POLLING_PASSIVE_SCAN))
        {
            ConnectionLogger.info(TAG,
                    new Object[]{"removing passive scan message"});
            removeMessages(POLLING_PASSIVE_SCAN);
        }
    }

    // requests a scan if wifi is enabled
    public final void startWifiScan()
    {
        WifiUtil wifiUtil = WifiUtil.getsInstance(context);
        if (wifiUtil.isWifiEnabled())
        {
            // A refused scan is only logged and not retried.
            boolean success = wifiUtil.startScan();
            if (!success)
            {
                ConnectionLogger.error(TAG, "scan request FAILED");
            }
            else
            {
                ConnectionLogger.debug(TAG, "scan request succeeded");
            }
        }
        else
        {
            ConnectionLogger.info(TAG, new Object[]{"wifi is disabled"});
        }
    }

    /**
     * Handle the POLLING_ACTIVE_SCAN and POLLING_PASSIVE_SCAN messages by scanning
     */
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch (msg.what)
        {
            case POLLING_ACTIVE_SCAN:
            {
                ConnectionLogger.verbose(TAG, "POLLING_ACTIVE_SCAN");
                runScan(true);
            }
            break;

            case POLLING_PASSIVE_SCAN:
            {
                ConnectionLogger.verbose(TAG, "POLLING_PASSIVE_SCAN");
                runScan(false);
            }
            break;
        }
    }

    /**
     * With wifi disabled, nothing is scanned and nothing is reposted. Polling then stops until
     * startPeriodicWifiScan runs again on a wifi-enabled or screen-on event.
     */
    public final void runScan(boolean activeRequest)
    {
        WifiUtil wifiUtil = WifiUtil.getsInstance(context);
        if (wifiUtil.isWifiEnabled())
        {
            // Overwritten on every path below before use.
            long handleScanMessageIn = SCAN_POLLING_DELAY;
            if (activeRequest)
            {
                // remove any previous active scans
                removeActiveScans();
                startWifiScan();

                // A requested interval takes priority over the mode defaults.
                if (hasScanInterval())
                {
                    // if looping, repost the scan with new interval
                    handleScanMessageIn = getScanInterval();
                    postActiveScan(handleScanMessageIn);
                }
                else
                {
                    if (activeScanMode == false)
                    {
                        // In passive scan mode, we do a scan every 60 seconds
                        handleScanMessageIn = SCAN_POLLING_DELAY;
                    }
                    else
                    {
                        // In active scan mode, we do a scan every 15 seconds
                        handleScanMessageIn = PASSIVE_SCAN_POLLING_DELAY;
                    }
                    postActiveScan(handleScanMessageIn);
                }
            }
            else
            {
                // remove any previous passive scans
                removePassiveScans();

                // get the new scan result
                List<ScanResult> scanResult = WifiUtil.getsInstance(context).getScanResult();
                // notify engine that scan is complete
                if (scanResult != null)
                {
                    // Passive polls never request a scan; they publish whatever results the last
                    // scan left. A null list is not broadcast.
                    OMWiFiScanResultEvent scanResultEvent = new OMWiFiScanResultEvent(scanResult);
                    EventCenter.getInstance().broadcast(scanResultEvent);
                }

                // schedule the next passive scan
                if (activeScanMode == false)
                {
                    // Passive polling repeats every 15 s, but only while not in active scan mode.
                    if (hasMessages(POLLING_PASSIVE_SCAN) == false)
                    {
                        sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN,
                                PASSIVE_SCAN_POLLING_DELAY);
                    }
                }
            }
        }
    }
}
