package wifi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device.events.DeviceInitializer;
import app.device.events.IntentRegistry;
import app.events.EventCenter;
import app.receiver.EventListener;

/** Scan scheduling: WifiHandler scans on request, polls actively and passively, and stops with the screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiHandlerTest {
    private Application context;
    private WifiHandler handler;
    private final List<OMWiFiScanResultEvent> published = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app.events.FreshEventBus.start(context);
        DeviceInitializer.instance = null;
        // a fresh receiver thread: an earlier test's broadcast may have killed the old one after its teardown
        app.device.events.WifiIntentHelper.instance = null;
        IntentRegistry.receiverRegistry.clear();
        WifiUtil.instance = null;
        WifiUtil.lastScanMs = -1000000L;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // scan results are readable only with the location permission
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        app.permission.PermissionManager.instance = null;
        ScanResult ap = new ScanResult();
        ap.SSID = "Telekom";
        ap.BSSID = "00:11:22:33:44:55";
        ap.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        handler = new WifiHandler(context, false);
        handler.registerEvent();
        EventCenter.getInstance().subscribe(OMWiFiScanResultEvent.class, new EventListener<OMEvent>() {
            @Override
            public void onEvent(OMEvent event) {
                published.add((OMWiFiScanResultEvent) event);
            }
        });
    }

    private static void post(OMEvent event) {
        EventCenter.getInstance().broadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The scheduler's clock moves with the looper, the wall clock of WifiUtil's 60 s throttle does
     * not: the last scan is aged by hand by the time the looper is advanced. The throttle wants
     * strictly more than its interval, as a message delivered on a phone always gets: the wall
     * clock is let move on by at least a millisecond too.
     */
    private static void elapse(long ms) {
        WifiUtil.lastScanMs -= ms;
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.yield();
        }
        advance(ms);
    }

    @Test
    public void scanRequestScansAtOnceAndRepeatsAtTheRequestedInterval() {
        post(new OMActiveWiFiScanRequestEvent(90000L));
        long start = WifiUtil.lastScanMs;
        assertTrue(start > -1000000L);
        assertTrue(handler.hasMessages(0));

        elapse(89000L);
        assertEquals(start - 89000L, WifiUtil.lastScanMs);
        elapse(1000L);
        long second = WifiUtil.lastScanMs;
        assertTrue(second > start - 90000L);
        assertTrue(handler.hasMessages(0));

        // back to the default: the scan already posted comes at the old interval, later ones every 60 s
        post(new OMActiveWiFiScanEndRequestEvent());
        assertEquals(0L, handler.scanIntervalMs);
        elapse(90000L);
        long third = WifiUtil.lastScanMs;
        assertTrue(third > second - 90000L);
        elapse(60000L);
        assertTrue(WifiUtil.lastScanMs > third - 60000L);
        // a poll less than 60 s after the last scan is refused by the throttle
        long last = WifiUtil.lastScanMs;
        handler.startWifiScan();
        assertEquals(last, WifiUtil.lastScanMs);
    }

    @Test
    public void screenOnStartsPollingAndPassivePollPublishesTheLastResults() {
        post(new OMScreenEvent(true));
        long scanned = WifiUtil.lastScanMs;
        assertTrue(scanned > -1000000L);
        assertTrue(handler.hasMessages(0));
        assertTrue(handler.hasMessages(1));
        published.clear();

        advance(15000L);
        // the passive poll asks for no scan: it publishes what the last scan left and polls again
        assertEquals(scanned, WifiUtil.lastScanMs);
        assertFalse(published.isEmpty());
        for (OMWiFiScanResultEvent event : published) {
            assertEquals("Telekom", event.scanResults.get(0).SSID);
        }
        assertTrue(handler.hasMessages(1));
    }

    @Test
    public void screenOffOrWifiOffRemovesPendingScans() {
        post(new OMScreenEvent(true));
        post(new OMScreenEvent(false));
        assertFalse(handler.hasMessages(0));
        assertFalse(handler.hasMessages(1));

        post(new OMWiFiStateChangeEvent(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING));
        assertTrue(handler.hasMessages(0));
        post(new OMWiFiStateChangeEvent(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_DISABLING));
        assertFalse(handler.hasMessages(0));
        assertFalse(handler.hasMessages(1));
    }

    @Test
    public void suspendedHandlerIgnoresWifiOnUntilRegisteredAgain() {
        // as SMCConnectionManager.onSuspendState and onResumeState do
        handler.unregisterEvent();
        handler.removeFutureWifiScans();
        post(new OMWiFiStateChangeEvent(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING));
        assertFalse(handler.hasMessages(0));
        assertFalse(handler.hasMessages(1));

        handler.registerEvent();
        post(new OMWiFiStateChangeEvent(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING));
        assertTrue(handler.hasMessages(0));
    }
}
