package app.themis.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.network.NetworkService;
import app.network.NetworkServiceTest;
import app.receiver.EventListener;
import app.sqm2.ClientUtil;
import themis.NetworkResponse;
import themis.ThemisApResponse;

/**
 * Themis probes as the SDK runs them: NetworkService's Themis handler loads the probe manager when the
 * connection policies are loaded; find-AP answers that ask for a probe are queued, and once the delay
 * passes while the engine is idle the probe goes to the connection engine, which starts it.
 */
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ThemisProbeTest {
    private Context context;
    private ConnectionManager engine;
    private ThemisProbeManager probes;
    private final List<OMThemisProbeEvent> started = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // singletons of an earlier test hold that test's application and listeners
        ApplicationPrefs.instance = null;
        Config.instance = null;
        ConnectionManager.instance = null;
        NetworkService.instance = null;
        app.connection.NetworkTransportHelper.instance = null;
        app.device.events.DeviceInitializer.instance = null;
        app.device.events.WifiIntentHelper.instance = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        app.events.FreshEventBus.start(context);
        ClientUtil.appContext = context;
        engine = ConnectionManager.getInstance(context);
        NetworkService service = NetworkService.getInstance(context);
        // the open hotspot is in sight
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(new ArrayList<>(Collections.singletonList(
                NetworkServiceTest.ap("Telekom_FON", "aa:bb:cc:00:00:01", "[ESS]", -50)))));
        assertTrue(TestWait.until(() -> !service.getAssociatedBSSIDs("Telekom_FON").isEmpty(), 10000));
        // as CMPolicyManager.initialize ends
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
        assertTrue("no probe manager", TestWait.until(() -> service.postProcessor.probe != null, 10000));
        probes = service.postProcessor.probe;
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new EventListener<OMThemisProbeEvent>() {
            @Override
            public void onEvent(OMThemisProbeEvent event) {
                if (event.state == OMThemisProbeEvent.ProbeState.STARTED) {
                    started.add(event);
                }
            }
        });
    }

    @After
    public void tearDown() {
        if (NetworkService.instance != null && NetworkService.instance.postProcessor != null) {
            NetworkService.instance.postProcessor.uninitialize();
        }
        ConnectionManager.instance = null;
        NetworkService.instance = null;
        Config.instance = null;
    }

    /** A find-AP answer for one access point; predictedBytes 1 asks for a probe. */
    private static OMThemisFindAPResponseEvent answer(String ssid, String bssid, int predictedBytes) {
        ThemisApResponse ap = new ThemisApResponse(ThemisApResponse.ProbeType.DNS);
        ap.label = ssid;
        ap.capabilities.add(bssid);
        NetworkResponse gis = new NetworkResponse();
        gis.type = "GIS";
        gis.predictedSuccess = 90;
        gis.predictedBytes = predictedBytes;
        ap.networks.add(gis);
        ArrayList<ThemisApResponse> list = new ArrayList<>();
        list.add(ap);
        return new OMThemisFindAPResponseEvent(null, list, 200, 0, 0, 0, 0);
    }

    @Test
    public void aProbeAskedForIsQueuedAndAfterItsDelayHandedToTheEngine() throws Exception {
        EventCenter.getInstance().broadcast(answer("Telekom_FON", "aabbcc000001", 1));
        assertTrue("not queued", TestWait.until(() -> probes.probeQueue.containsKey("Telekom_FON") && probes.hasDelayedEvent(), 10000));
        assertTrue(started.isEmpty());

        // the back-off delay (a Fibonacci number of minutes, at most 34) passes
        shadowOf(probes.getLooper()).idleFor(Duration.ofMinutes(35));

        assertTrue("probe not started", TestWait.until(() -> !started.isEmpty(), 10000));
        assertEquals("Telekom_FON", started.get(0).result.label);
        assertEquals("Telekom_FON", started.get(0).network.ssid);
        assertEquals(engine.themisProbingState, engine.getCurrentState());
    }

    @Test
    public void onlyProbeRequestsAreQueuedAndAnUnseenNetworkIsDropped() throws Exception {
        EventCenter.getInstance().broadcast(answer("Telekom_FON", "aabbcc000001", 0));
        EventCenter.getInstance().broadcast(answer("Elsewhere", "aabbcc0000ff", 1));
        assertTrue(TestWait.until(() -> probes.probeQueue.containsKey("Elsewhere"), 10000));
        assertFalse(probes.probeQueue.containsKey("Telekom_FON"));

        probes.sendProbes();

        assertTrue(probes.probeQueue.isEmpty());
        assertEquals(engine.disconnectedState, engine.getCurrentState());
        assertTrue(started.isEmpty());
    }

    @Test
    public void aProbeWhoseBssidsWereNeverSeenIsDropped() throws Exception {
        EventCenter.getInstance().broadcast(answer("Telekom_FON", "aabbcc0000ee", 1));
        assertTrue(TestWait.until(() -> probes.probeQueue.containsKey("Telekom_FON"), 10000));

        probes.sendProbes();

        assertTrue(probes.probeQueue.isEmpty());
        shadowOf(engine.getLooper()).idle();
        assertEquals(engine.disconnectedState, engine.getCurrentState());
        assertTrue(started.isEmpty());
    }
}
