package app.device.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.events.EventCenter;
import app.permission.PermissionManager;
import app.receiver.EventListener;
import app.wlan.types.SupplicantState2;

/** Device monitoring: OS broadcasts become their OM events on the event bus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInitializerTest {
    private Application context;
    private final List<OMEvent> received = new ArrayList<>();
    private final EventListener<OMEvent> listener = new EventListener<OMEvent>() {
        @Override
        public void onEvent(OMEvent event) {
            received.add(event);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app.events.FreshEventBus.start(context);
        DeviceInitializer.instance = null;
        DeviceInitializer.wifiManager = null;
        IntentRegistry.receiverRegistry.clear();
        PermissionManager.instance = null;
    }

    private void listen(Class<? extends OMEvent>... classes) {
        for (Class<? extends OMEvent> c : classes) EventCenter.getInstance().subscribe(c, listener);
    }

    /** Runs the broadcast, the Wi-Fi receivers' own thread and then the main-thread delivery. */
    private void deliver(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void osBroadcastsBecomeTheirEvents() {
        listen(OMScreenEvent.class, OMLocaleEvent.class, OMShutdownEvent.class, OMBatteryStatusEvent.class,
                OMConnectivityEvent.class);
        DeviceInitializer.getInstance(context);
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();

        deliver(new Intent(Intent.ACTION_SCREEN_OFF));
        deliver(new Intent(Intent.ACTION_LOCALE_CHANGED));
        deliver(new Intent(Intent.ACTION_SHUTDOWN));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        deliver(battery);
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(5, received.size());
        assertFalse(((OMScreenEvent) received.get(0)).screenOn);
        assertTrue(received.get(1) instanceof OMLocaleEvent);
        assertTrue(received.get(2) instanceof OMShutdownEvent);
        OMBatteryStatusEvent b = (OMBatteryStatusEvent) received.get(3);
        assertEquals(OMBatteryStatusEvent.UpdateType.STATUS_UPDATE, b.getUpdateType());
        assertTrue(b.isCharging());
        assertEquals(OMConnectivityEvent.ConnectivitySource.OS, ((OMConnectivityEvent) received.get(4)).source);
    }

    @Test
    public void wifiBroadcastsBecomeWifiEventsOnceRegistered() {
        listen(OMWiFiStateChangeEvent.class, OMWiFiRssiEvent.class, OMWiFiSupplicantStateEvent.class);
        DeviceInitializer initializer = DeviceInitializer.getInstance(context);
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -58);
        deliver(rssi);
        assertTrue(received.isEmpty());

        initializer.registerWifiIntents();
        assertTrue(initializer.wifiRegistered);
        deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        deliver(rssi);
        deliver(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));

        assertEquals(3, received.size());
        OMWiFiStateChangeEvent state = (OMWiFiStateChangeEvent) received.get(0);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, state.newState);
        assertEquals(WifiManager.WIFI_STATE_ENABLING, state.previousState);
        assertEquals(-58, ((OMWiFiRssiEvent) received.get(1)).rssi);
        OMWiFiSupplicantStateEvent sup = (OMWiFiSupplicantStateEvent) received.get(2);
        assertEquals(-1, sup.errorCode);
        assertEquals(SupplicantState2.COMPLETED, sup.supplicantState);

        initializer.unregisterWifiIntents();
        assertFalse(initializer.wifiRegistered);
        deliver(rssi);
        assertEquals(3, received.size());
    }

    @Test
    public void scanResultsAreSentOnlyWithLocationPermission() {
        listen(OMWiFiScanResultEvent.class);
        DeviceInitializer initializer = DeviceInitializer.getInstance(context);
        initializer.registerWifiIntents();
        ScanResult ap = new ScanResult();
        ap.SSID = "Telekom";
        ap.BSSID = "00:11:22:33:44:55";
        ap.capabilities = "[ESS]";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));

        deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(received.isEmpty());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(1, received.size());
        List<ScanResult> list = ((OMWiFiScanResultEvent) received.get(0)).scanResults;
        assertEquals("Telekom", list.get(0).SSID);
    }

    @Test
    public void unregisteringStopsScanResultEvents() {
        listen(OMWiFiScanResultEvent.class);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceInitializer initializer = DeviceInitializer.getInstance(context);
        initializer.registerWifiIntents();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(1, received.size());

        initializer.unregisterWifiIntents();
        deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(1, received.size());
    }
}
