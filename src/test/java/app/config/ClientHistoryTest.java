package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.connection.ConnectionManager;
import app.device.events.WifiIntentHelper;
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

    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
            Thread.sleep(20);
        }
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
        SdkTestState.reset();
        SdkTestState.startStubServer();
        WifiIntentHelper.instance = null;
        app.connection.NetworkTransportHelper.instance = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        openmobile.session.amionhistory.AmIOnHistoryDatabase.instance = null;
        // the activated SDK completes its provisioning
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("sdk-key-1", context, null, false);
        SdkTestState.writeProfilePolicy(context);
        SolleVel.sendProvisionEvent(false);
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
        WifiManager wifi = context.getSystemService(WifiManager.class);
        assertTrue(engine.initiateConnection(ConnectionTrigger.USER_CONN, gis));
        until("association", () -> !wifi.getConfiguredNetworks().isEmpty());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"StubGisHistory\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 10}));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        Intent up = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        up.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        up.putExtra(WifiManager.EXTRA_BSSID, bssid);
        context.sendBroadcast(up);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        until("transport request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }

        // the failed login (no gateway message: 17103) goes to the history, which blacklists the
        // hotspot (the engine itself moved the failed network to its personal record)
        until("history recorded", () -> !recorded.isEmpty());
        assertEquals(17103, recorded.get(0).getConnectionRecord().quality);
        assertTrue(networks.isBlackListed(context, asGisHotspot(new WiFiNetwork("StubGisHistory", bssid, "[ESS]", -45, 2437, "Open"))));
    }
}
