package com.fendatro.smartconnect.connection;

import app.network.NetworkServiceTest;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.config.ApplicationPrefs;
import app.network.ActiveNetworkInfo;
import app.network.NetworkService;
import wifi.network.WiFiNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connection manager facade the app holds (SolleVel.getConnectionManager) over the engine. */
@RunWith(RobolectricTestRunner.class)
// the SDK is started on its own, without the app's Application class
@Config(application = Application.class)
public class SMCConnectionManagerTest {

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // the app asks for location before it lists networks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    private ISMCConnectionManager start(int activatedState) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("activated_state", activatedState).commit();
        SolleVel.initialize("sdk-key-1", app, null, false);
        return SolleVel.getConnectionManager();
    }

    private static void await(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no callback", ref.get());
    }

    private static SMCWiFiNetwork find(SMCNetworkList list, String ssid) {
        for (SMCWiFiNetwork n : list.getNetworkList()) {
            if (ssid.equals(n.getSsid())) {
                return n;
            }
        }
        return null;
    }

    private List<String> configuredSsids() {
        List<String> out = new ArrayList<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            out.add(c.SSID);
        }
        return out;
    }

    @Test
    public void scanReachesTheNetworksListenerAndUserConnectAndDisconnectDriveTheEngine() throws Exception {
        ISMCConnectionManager cm = start(2);
        AtomicReference<SMCNetworkList> scanned = new AtomicReference<>();
        cm.registerNetworksListener((list, type) -> {
            if (find(list, "Telekom") != null) {
                scanned.set(list);
            }
        });

        shadowOf(wifi).setScanResults(Arrays.asList(
                NetworkServiceTest.ap("Telekom", "00:11:22:33:44:01", "[ESS]", -50),
                NetworkServiceTest.ap("Home", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        await(scanned);

        SMCWiFiNetwork telekom = find(cm.getNetworks(), "Telekom");
        assertNotNull(telekom);
        assertEquals("WPA2", find(scanned.get(), "Home").getSecurity());

        assertTrue(cm.connect(telekom));
        // the engine configures the network on its own thread and associates
        long end = System.currentTimeMillis() + 10000;
        while (!configuredSsids().contains("\"Telekom\"") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(configuredSsids().contains("\"Telekom\""));

        assertTrue(cm.disconnect());
        assertFalse(cm.connect(null));
    }

    @Test
    public void autoConnectAndNetworkKeysAreStoredThroughTheFacade() throws Exception {
        ISMCConnectionManager cm = start(2);

        cm.enableAutoConnect(false);
        assertFalse(cm.isAutoConnectEnabled());
        cm.enableAutoConnect(true);
        assertTrue(cm.isAutoConnectEnabled());

        SMCWiFiNetwork home = new SMCWiFiNetwork();
        home.setSsid("Home");
        home.mSecurity = "WPA2";
        home.setWifiKey("secret-key-1");
        assertTrue(cm.updateNetworkKey(home));
        assertTrue(configuredSsids().contains("\"Home\""));

        assertTrue(cm.deleteNetworkKey(home));
        assertFalse(configuredSsids().contains("\"Home\""));

        // a network without security has no key to store
        SMCWiFiNetwork open = new SMCWiFiNetwork();
        open.setSsid("Open");
        assertFalse(cm.updateNetworkKey(open));
    }

    @Test
    public void retryAndAssessmentNeedAConnectionAndAnActivatedSdk() throws Exception {
        ISMCConnectionManager cm = start(0);
        // nothing associated: no retry
        assertFalse(cm.canRetryConnection());
        assertFalse(cm.retryConnection(1));
        // the network selector's connect is refused before activation
        SMCWiFiNetwork net = new SMCWiFiNetwork();
        net.setSsid("Telekom");
        assertThrows(SMCException.class, () -> cm.onNetworkAssessmentCompleted(net));
    }

    @Test
    public void aQoECheckOnWiFiBeforeProvisioningIsIgnored() throws Exception {
        ISMCConnectionManager cm = start(2);
        // on Wi-Fi, but no profile was provisioned yet: the connection manager has no controller
        ActiveNetworkInfo active = new ActiveNetworkInfo();
        active.network = new WiFiNetwork("Telekom", "00:11:22:33:44:01", "[ESS]", -50, 2412, "OPEN");
        NetworkService.getInstance(app).networkCollection.activeNetwork = active;
        assertTrue(cm.getActiveNetwork() instanceof SMCWiFiNetwork);
        cm.triggerQoECheck();
    }
}
