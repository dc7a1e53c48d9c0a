package app.config;

import static com.fendatro.smartconnect.SdkTestState.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.fendatro.smartconnect.SdkTestState;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.network.NetworkService;
import app.wlan.types.ConnectionTrigger;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

/** The client connection history the provisioned SDK keeps of the engine's connection results. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ClientHistoryTest {

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    /** The network as the profile's directory lists it: a GIS hotspot. */
    private static WiFiNetwork asGisHotspot(WiFiNetwork network) {
        network.currentRecord = new NetworkRecord();
        network.currentRecord.authMethod = "GISWISPr";
        network.updateAccessTypes();
        return network;
    }

    @Test
    public void aGisLoginFailingOnAPortalWithoutGatewayMessageBlacklistsTheNetwork() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the activated SDK completes its provisioning
        SdkTestState.startProvisioned(context);
        List<OMRecentConnectionHistoryEvent> recorded = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMRecentConnectionHistoryEvent.class, new app.receiver.EventListener<OMRecentConnectionHistoryEvent>() {
            @Override
            public void onEvent(OMRecentConnectionHistoryEvent event) {
                recorded.add(event);
            }
        });

        // the hotspot is in the scan; its Am-I-On page is walled but carries no gateway message
        String bssid = "00:11:22:33:44:c1";
        ScanResult ap = new ScanResult();
        ap.SSID = "StubGisHistory";
        ap.BSSID = bssid;
        ap.capabilities = "[ESS]";
        ap.level = -45;
        ap.frequency = 2437;
        NetworkService networks = NetworkService.getInstance(context);
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Collections.singletonList(ap)));
        until("scanned", () -> networks.getAssociatedBSSIDs("StubGisHistory").contains(bssid));
        java.util.ArrayList<app.device.state.AmIOnEntry> amIOn = new java.util.ArrayList<>();
        amIOn.add(new app.device.state.AmIOnEntry(StubServer.BASE + "/portal/reset", stubs.server.PortalServices.ONLINE_TEXT, "PremiumWifi"));
        Config.getInstance(context).directoriesConfig.authUrlEntries = amIOn;
        new app.provision.CredentialManager(context).setDefaultCredentials(
                new com.fendatro.smartconnect.credential.SMCCredential("", "user@portal", "secret", ""));
        WiFiNetwork gis = asGisHotspot(networks.getNetwork("StubGisHistory", "Open"));
        gis.authRecords = new auth.AuthRecordList(Collections.singletonList(
                new auth.AuthRecord(gis.currentRecord, "%u", "", "", false, false, false)), false);
        gis.themisStatus = 2;
        assertFalse(networks.isBlackListed(context, gis));

        ConnectionManager engine = ConnectionManager.getInstance(context);
        assertTrue(engine.initiateConnection(ConnectionTrigger.USER_CONN, gis));
        SdkTestState.osJoins(context, "StubGisHistory", bssid);

        // the failed login (no gateway message: 17103) goes to the history, which blacklists the
        // hotspot (the engine itself moved the failed network to its personal record)
        until("history recorded", () -> !recorded.isEmpty());
        assertEquals(17103, recorded.get(0).getConnectionRecord().quality);
        assertTrue(networks.isBlackListed(context, asGisHotspot(new WiFiNetwork("StubGisHistory", bssid, "[ESS]", -45, 2437, "Open"))));
    }
}
