package app.demeter;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.fendatro.smartconnect.SdkTestState;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import app.connection.ConnectionManager;
import app.device.events.DeviceInitializer;
import app.device.state.AppUtils;
import app.device.state.BatteryStatus;
import app.device.state.BatteryStatusMonitor;
import app.device.state.EventThread;
import app.events.EventCenter;
import app.events.FreshEventBus;
import app.network.NetworkCollection;
import app.receiver.EventListener;
import wifi.network.WiFiNetwork;

/** The perceptron: scan results collected or stopped by battery level, and what a stop queues. */
// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class DemeterPerceptronTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkTestState.reset();
        FreshEventBus.start(context);
        // Singletons of earlier tests hold those tests' contexts and folders.
        app.sqm.SqmDataCollector.instance = null;
        DemeterManager.instance = null;
        BatteryStatusMonitor.batteryStatus = new BatteryStatus();
    }

    @After
    public void tearDown() {
        // The manager and the perceptron it makes run on threads of their own.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DemeterPerceptronController || t instanceof DemeterManager) {
                ((EventThread) t).shutdown();
            }
        }
        // The perceptron asks the connection manager for the session ids.
        if (ConnectionManager.instance != null) {
            ConnectionManager.instance.wifiManager.shutdown();
            ConnectionManager.instance.shutdown();
        }
        DemeterManager.instance = null;
        app.sqm.SqmDataCollector.instance = null;
        BatteryStatusMonitor.batteryStatus = new BatteryStatus();
        SdkTestState.reset();
    }

    private static Intent battery(int percent) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private static NetworkCollection scan(String ssid, String bssid) {
        WiFiNetwork net = new WiFiNetwork(ssid, bssid, "[ESS]", -60, 2437, "Open");
        net.addAccessPoint(bssid, -60, 2437);
        NetworkCollection networks = new NetworkCollection();
        networks.addNetwork(net);
        return networks;
    }

    /** The one queued record, once it is written out in full. */
    private static String written(File queue) {
        File[] files = queue.listFiles();
        try {
            String content = files.length == 1 ? new String(Files.readAllBytes(files[0].toPath()), "UTF-8") : "";
            return content.endsWith("</demeter>") ? content : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void lowBatteryStopsTheCollectionAndQueuesTheScans() throws Exception {
        context.sendStickyBroadcast(battery(80));
        // What SolleVel.initialize and the Wi-Fi handler it starts set up, then what
        // ClientInitializer starts after provisioning.
        BatteryStatusMonitor.init();
        DeviceInitializer.getInstance(context);
        DemeterManager manager = DemeterManager.getInstance(context);
        manager.initialize(true);

        // What SMCConnectionManager.reportNetworks sends after each processed scan.
        EventCenter.getInstance().broadcast(new OMNetworksProcessedEvent(scan("Cafe", "00:11:22:33:44:55"), 3));
        assertTrue(TestWait.until(() -> !manager.cachedWifiNetworks.isEmpty(), 10000));

        // Half an hour later the battery is low.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        context.sendStickyBroadcast(battery(20));
        assertTrue(TestWait.until(() -> BatteryStatusMonitor.batteryStatus.batteryLevel == 20f, 10000));
        EventCenter.getInstance().broadcast(new OMNetworksProcessedEvent(scan("Cafe", "00:11:22:33:44:55"), 3));
        File queue = AppUtils.getSubDirectory(context, DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);
        String[] record = new String[1];
        assertTrue(TestWait.until(() -> (record[0] = written(queue)) != null, 10000));

        String payload = record[0].replaceAll("(?s).*<payload>(.*)</payload>.*", "$1");
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(payload, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        JSONObject inactive = new JSONObject(out.toString("UTF-8")).getJSONObject(DemeterManager.STATE_INACTIVE);
        JSONObject ap = inactive.getJSONArray("scans").getJSONObject(0).getJSONArray("sl").getJSONObject(0);
        assertEquals("Cafe", ap.getString("s"));
    }

    @Test
    public void aBatteryBroadcastGivesTheTemperatureAndVoltageInTheirPlaces() throws Exception {
        int[] read = new int[2];
        BatteryStatusMonitor.batteryStatus = new BatteryStatus() {
            @Override
            public void setTemperature(int temperature) {
                read[0] = temperature;
            }

            @Override
            public void setVoltageLevel(int voltage) {
                read[1] = voltage;
            }
        };
        BatteryStatusMonitor.init();
        DeviceInitializer.getInstance(context);
        context.sendStickyBroadcast(battery(80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));
        assertTrue(TestWait.until(() -> read[1] != 0, 10000));
        assertEquals(312, read[0]);
        assertEquals(4123, read[1]);
    }

    @Test
    public void batteryLevelDecidesWhetherScansAreCollected() {
        DemeterPerceptronController perceptron = new DemeterPerceptronController(context);
        BatteryStatus battery = BatteryStatusMonitor.batteryStatus;
        NetworkSet cafe = new NetworkSet(scan("Cafe", "00:11:22:33:44:55").getAllNetworks());

        // Below 30% on battery nothing is collected, and there is nothing to stop yet.
        battery.batteryLevel = 29.9f;
        perceptron.applyPerceptron(cafe, 3);
        assertNull(perceptron.state);
        // Charging collects at any level.
        battery.charging = true;
        battery.batteryLevel = 10;
        perceptron.applyPerceptron(cafe, 3);
        assertEquals(RecordAction.START, perceptron.state);
        // 30% still collects: the same access points in the same generation are merged, others
        // restart the collection.
        battery.charging = false;
        battery.batteryLevel = 30;
        perceptron.applyPerceptron(cafe, 3);
        assertEquals(RecordAction.MERGE, perceptron.state);
        perceptron.applyPerceptron(new NetworkSet(scan("Bar", "00:11:22:33:44:66").getAllNetworks()), 3);
        assertEquals(RecordAction.RESTART, perceptron.state);
        battery.batteryLevel = 29;
        perceptron.applyPerceptron(cafe, 3);
        assertEquals(RecordAction.STOP, perceptron.state);
    }

    @Test
    public void aRestartBroadcastsTheNewlyObservedNetworksOnly() throws Exception {
        List<OMDemeterPerceptronEvent> sent = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMDemeterPerceptronEvent.class, new EventListener<OMDemeterPerceptronEvent>() {
            @Override
            public void onEvent(OMDemeterPerceptronEvent event) {
                sent.add(event);
            }
        });
        DemeterPerceptronController perceptron = new DemeterPerceptronController(context);
        BatteryStatusMonitor.batteryStatus.charging = true;

        perceptron.applyPerceptron(new NetworkSet(scan("Cafe", "00:11:22:33:44:55").getAllNetworks()), 3);
        // the next scan generation sees another place
        perceptron.applyPerceptron(new NetworkSet(scan("Bar", "00:11:22:33:44:66").getAllNetworks()), 4);

        assertTrue(TestWait.until(() -> sent.size() == 2, 10000));
        assertEquals(RecordAction.RESTART, sent.get(1).perceptron);
        assertEquals(1, sent.get(1).items.size());
        assertEquals("Bar", sent.get(1).items.get(0).ssid);
    }
}
