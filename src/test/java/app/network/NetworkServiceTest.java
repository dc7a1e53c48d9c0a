package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

/** The network list: scan results become an OMAvailableNetworksEvent with one network per SSID. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    private final List<OMAvailableNetworksEvent> received = new ArrayList<>();

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        app.events.FreshEventBus.start(context);
        NetworkService.instance = null;
        NetworkService.getInstance(context);
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, new EventListener<OMEvent>() {
            @Override
            public void onEvent(OMEvent event) {
                received.add((OMAvailableNetworksEvent) event);
            }
        });
    }

    /** A scan result as the Wi-Fi shadow reports it (also used by the SDK and screen tests). */
    public static ScanResult ap(String ssid, String bssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    /** The list the scan produced; assessment updates of the earlier list may come in between. */
    private OMAvailableNetworksEvent scan(List<ScanResult> results) throws InterruptedException {
        received.clear();
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(results));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (OMAvailableNetworksEvent event : received) {
                if (event.eventType == OMAvailableNetworksEvent.NetworkEventType.ScanCompleted) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no ScanCompleted list");
    }

    @Test
    public void scanResultsBecomeTheAvailableNetworks() throws Exception {
        OMAvailableNetworksEvent event = scan(Arrays.asList(
                ap("Telekom", "00:11:22:33:44:01", "[ESS]", -50),
                ap("Home", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60),
                ap("Telekom", "00:11:22:33:44:03", "[ESS]", -70),
                ap("", "00:11:22:33:44:04", "[ESS]", -40)));

        assertEquals(OMAvailableNetworksEvent.NetworkEventType.ScanCompleted, event.eventType);
        NetworkCollection networks = event.networks;
        assertEquals(2, networks.getNetworkCount());
        WiFiNetwork telekom = networks.getNetwork("Telekom");
        assertEquals("Open", telekom.security);
        assertEquals("00:11:22:33:44:01", telekom.bssid);
        assertEquals(2, telekom.accessPoints.size());
        assertEquals("WPA2", networks.getNetwork("Home").security);
    }

    @Test
    public void securityIsTheStrongestListedTypeAndEmptyScanClearsTheList() throws Exception {
        NetworkCollection networks = scan(Arrays.asList(
                ap("Corp", "00:11:22:33:44:05", "[WPA2-EAP-CCMP][ESS]", -55),
                ap("Legacy", "00:11:22:33:44:06", "[WEP][ESS]", -65))).networks;
        assertEquals("EAP", networks.getNetwork("Corp").security);
        assertEquals("WEP", networks.getNetwork("Legacy").security);

        OMAvailableNetworksEvent empty = scan(Collections.<ScanResult>emptyList());
        assertEquals(OMAvailableNetworksEvent.NetworkEventType.ScanCompleted, empty.eventType);
        assertNull(empty.networks.getNetwork("Corp"));
        assertTrue(empty.networks.getAllNetworks().isEmpty());
    }

    @Test
    public void aFilteredNetworkAskedForAgainKeepsItsLoadedRecords() {
        NetworkService service = NetworkService.getInstance(RuntimeEnvironment.getApplication());
        WiFiNetwork first = service.getNetwork("Corp", "EAP");
        assertTrue(service.isFiltered(first));
        assertTrue(first.recordsLoaded);

        assertTrue(service.getNetwork("Corp", "EAP").recordsLoaded);
    }

    @Test
    public void joiningOneOfTwoHiddenNetworksLeavesTheOtherInTheColdList() {
        NetworkService service = NetworkService.getInstance(RuntimeEnvironment.getApplication());
        service.getNetwork("HiddenA", "WPA2");
        WiFiNetwork b = service.getNetwork("HiddenB", "WPA2");
        service.networkCollection.setActiveNetwork(ConnectionTrigger.USER_CONN, b, ConnectionEventType.RECEIVED_IP, 0, null);

        List<WiFiNetwork> cold = service.getNetworkCollection().getColdNetworks();
        assertEquals(1, cold.size());
        assertEquals("HiddenA", cold.get(0).ssid);
    }

    @Test
    public void makingAnotherNetworkActiveLeavesTheFirstOnesListEntry() {
        NetworkCollection networks = new NetworkCollection();
        networks.addNetwork(new WiFiNetwork("Telekom", "00:11:22:33:44:01", "[ESS]", -50, 2437, "Open"));
        networks.addNetwork(new WiFiNetwork("Home", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437, "WPA2"));
        networks.setActiveNetwork(ConnectionTrigger.USER_CONN,
                new WiFiNetwork("Telekom", "00:11:22:33:44:01", "[ESS]", -50, 2437, "Open"), ConnectionEventType.RECEIVED_IP, 0, null);
        networks.setActiveNetwork(ConnectionTrigger.USER_CONN,
                new WiFiNetwork("Home", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437, "WPA2"), ConnectionEventType.RECEIVED_IP, 0, null);

        assertEquals("00:11:22:33:44:01", networks.getNetwork("Telekom").bssid);
        assertEquals("Home", networks.activeNetwork.network.ssid);
    }
}
