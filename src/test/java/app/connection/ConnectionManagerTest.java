package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.device.events.WifiIntentHelper;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import app.statemachine2.State;
import app.wlan.types.ConnectionTrigger;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

/**
 * The connection engine through ConnectionManager.getInstance as the SDK facade reaches it, on
 * Robolectric's Wi-Fi and connectivity shadows; the OS side (association, link up, transport) is
 * played by the test, the Am-I-On pages and the portal by the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {stubs.server.ShadowDynCredNative.class,
        stubs.server.ShadowSpapNative.class})
public class ConnectionManagerTest {
    private Context context;
    private ConnectionManager manager;

    @Before
    public void setUp() throws Exception {
        com.fendatro.smartconnect.SdkTestState.startStubServer();
        context = RuntimeEnvironment.getApplication();
        // singletons of an earlier test hold that test's application and listeners
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        EventCenter.instance = null;
        ConnectionManager.instance = null;
        NetworkTransportHelper.instance = null;
        app.device.events.DeviceInitializer.instance = null;
        WifiIntentHelper.instance = null;
        app.network.NetworkService.instance = null;
        app.config.Config.instance = null;
        app.config.ApplicationPrefs.instance = null;
        app.config.UserPrefs.instance = null;
        app.config.Config.profileDir = null;
        app.config.Config.updateDir = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        openmobile.session.amionhistory.AmIOnHistoryDatabase.instance = null;
        // what SolleVel.initialize sets up before the engine starts
        EventCenter.getInstance().initialize(context);
        ClientUtil.appContext = context;
        manager = ConnectionManager.getInstance(context);
        amIOn("/engine/amion", stubs.server.EngineServices.ONLINE_TEXT);
    }

    // the Am-I-On check of the profile's directory settings
    private void amIOn(String path, String expected) {
        java.util.ArrayList<app.device.state.AmIOnEntry> entries = new java.util.ArrayList<>();
        entries.add(new app.device.state.AmIOnEntry(StubServer.BASE + path, expected, "PremiumWifi"));
        app.config.Config.getInstance(context).directoriesConfig.authUrlEntries = entries;
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private void await(State state) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (manager.getCurrentState() != state && System.currentTimeMillis() < end) idle();
        assertEquals("after " + manager.mPreviousState, state, manager.getCurrentState());
    }

    // the engine asked the OS to join the network
    private void awaitAssociation(String ssid) throws InterruptedException {
        await(manager.connectingState);
        long end = System.currentTimeMillis() + 15000;
        while (configured(ssid) == null && System.currentTimeMillis() < end) idle();
        idle();
    }

    // the OS reports the link up with an address
    private void osConnected(String ssid, String bssid) throws Exception {
        com.fendatro.smartconnect.SdkTestState.osConnected(context, ssid, bssid);
        idle();
    }

    // the platform grants the requested Wi-Fi transport
    private void transportAvailable() throws InterruptedException {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(100);
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) idle();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        idle();
    }

    private final java.util.List<com.sollevel.events.OMConnectionResultEvent> results =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    private void recordResults() {
        EventCenter.getInstance().subscribe(com.sollevel.events.OMConnectionResultEvent.class,
                new app.receiver.EventListener<com.sollevel.events.OMConnectionResultEvent>() {
                    @Override
                    public void onEvent(com.sollevel.events.OMConnectionResultEvent event) {
                        results.add(event);
                    }
                });
    }

    private void osDisconnected(String bssid) throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
        context.sendBroadcast(intent);
        idle();
    }

    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private WiFiNetwork joinOpen(String ssid, String bssid) throws Exception {
        WiFiNetwork network = new WiFiNetwork(ssid, bssid, "[ESS]", -50, 2437, "Open");
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        awaitAssociation(ssid);
        assertTrue(manager.isWifiActive());
        osConnected(ssid, bssid);
        await(manager.transportRequestState);
        transportAvailable();
        return network;
    }

    @Test
    public void connectsToAnOpenNetworkThroughTheAmIOnCheckAndDisconnects() throws Exception {
        recordResults();
        joinOpen("StubOpen", "00:11:22:33:44:55");
        await(manager.wifiConnectedState);
        assertTrue(manager.isOnline());
        assertEquals("StubOpen", manager.getActiveNetwork().ssid);

        // a new connectivity check runs the Am-I-On test again
        manager.testConnectivity();
        long end = System.currentTimeMillis() + 15000;
        while ((manager.getCurrentState() != manager.wifiConnectedState || manager.mPreviousState != manager.testAmIOnState)
                && System.currentTimeMillis() < end) idle();
        assertEquals(manager.testAmIOnState, manager.mPreviousState);
        await(manager.wifiConnectedState);

        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        await(manager.wifiDisconnectingState);
        osDisconnected("00:11:22:33:44:55");
        await(manager.disconnectedState);
        assertNull(manager.getActiveNetwork());
        assertFalse(manager.isOnline());
        end = System.currentTimeMillis() + 5000;
        while ((results.isEmpty() || results.get(results.size() - 1).connectionPhase != app.wlan.types.ConnectionEventType.DISCONNECTED)
                && System.currentTimeMillis() < end) idle();
        assertEquals(app.wlan.types.ConnectionEventType.CONNECTED, results.get(0).connectionPhase);
        assertEquals(app.wlan.types.ConnectionEventType.DISCONNECTED, results.get(results.size() - 1).connectionPhase);
    }

    @Test
    public void portalKeepsTheNetworkInTheWalledGardenUntilARetryFindsItOpen() throws Exception {
        get(StubServer.BASE + "/portal/reset");
        amIOn("/portal/amion", stubs.server.PortalServices.ONLINE_TEXT);

        joinOpen("StubPortal", "00:11:22:33:44:66");
        await(manager.walledGardenState);
        assertTrue(manager.isWifiRequiresLogin());
        assertTrue(manager.canRetryConnection());
        assertFalse(manager.isOnline());

        // the user logs in on the portal page
        get(StubServer.BASE + "/portal/gis/login?UserName=guest@portal&Password=guest");
        assertTrue(manager.retryConnection(ConnectionTrigger.USER_CONN));
        await(manager.wifiConnectedState);
        assertTrue(manager.isOnline());
        assertFalse(manager.canRetryConnection());
        assertFalse(manager.retryConnection(ConnectionTrigger.USER_CONN));
    }

    private android.net.wifi.WifiConfiguration configured(String ssid) {
        for (android.net.wifi.WifiConfiguration config : context.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) return config;
        }
        return null;
    }

    @Test
    public void savesUpdatesAndDeletesTheKeyOfANetwork() {
        WiFiNetwork home = new WiFiNetwork("StubHome", "00:11:22:33:44:77", "[WPA2-PSK-CCMP][ESS]", -55, 2437, "WPA2");
        home.passphrase = "first-key";
        assertTrue(manager.saveNetwork(home));
        assertEquals("\"first-key\"", configured("StubHome").preSharedKey);

        home.passphrase = "second-key";
        assertTrue(manager.updateNetworkKey(home));
        assertEquals("\"second-key\"", configured("StubHome").preSharedKey);

        assertTrue(manager.delete(home, true));
        assertNull(configured("StubHome"));
    }

    @Test
    public void aProtectedNetworkWithoutKeyFailsTheConnectionAndASuspendedEngineStartsNone() throws Exception {
        recordResults();
        WiFiNetwork locked = new WiFiNetwork("StubLocked", "00:11:22:33:44:88", "[WPA2-PSK-CCMP][ESS]", -55, 2437, "WPA2");
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, locked));
        long end = System.currentTimeMillis() + 15000;
        while ((results.isEmpty() || manager.connectingInProgress) && System.currentTimeMillis() < end) idle();
        assertEquals(app.wlan.types.ConnectionEventType.CONNECTION_FAILED, results.get(0).connectionPhase);
        assertEquals(19001, results.get(0).errorCode);
        assertFalse(manager.connectingInProgress);
        await(manager.disconnectedState);
        assertNull(manager.getActiveNetwork());

        manager.suspended = true;
        assertFalse(manager.initiateConnection(ConnectionTrigger.USER_CONN,
                new WiFiNetwork("StubOpen", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open")));
        idle();
        assertEquals(manager.disconnectedState, manager.getCurrentState());
    }

    private void profileFile(String name, String xml) throws Exception {
        java.io.File dir = new java.io.File(app.config.Config.getInstance(context).profileDirPath);
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, name).toPath(), xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void connectionPoliciesOfTheProfileSetTimeoutsRedirectsAndHoldRoamingConnections() throws Exception {
        profileFile("GlobalCMPolicy.xml", "<CMPolicy id=\"stub\" delimiter=\"_\" version=\"1\"><TimeoutPolicy>"
                + "<Timeout type=\"am-i-on\" default=\"25\"><RetryAttempts><Retry timeout=\"20\"/></RetryAttempts>"
                + "<Network ssid=\"StubSlow\" timeout=\"40\"><RetryAttempts><Retry timeout=\"30\"/><Retry timeout=\"45\"/></RetryAttempts></Network>"
                + "</Timeout></TimeoutPolicy>"
                + "<AutoRedirectPolicy><AutoRedirect ssid=\"StubOpen\" type=\"am-i-on\" enabled=\"yes\"/>"
                + "<AutoRedirect ssid=\"StubSlow\" type=\"am-i-on\" enabled=\"no\"/></AutoRedirectPolicy></CMPolicy>");
        profileFile("PartnerCMPolicy.xml", "<CMPolicy><CannedPolicy><RoamingAlert>"
                + "<AuthMethod Name=\"GISWISPr\" NotificationID=\"7\"><ExcludeNetworkList><Network ssid=\"StubHomeGis\" mac=\"\"/></ExcludeNetworkList></AuthMethod>"
                + "</RoamingAlert></CannedPolicy></CMPolicy>");
        connection.policy.CMPolicyManager.instance = null;
        connection.policy.CMPolicyManager policies = connection.policy.CMPolicyManager.getInstance();
        policies.initialize(context, null);

        connection.policy.TimeoutPolicy.TimeoutEntry slow = policies.getTimeout("StubSlow", connection.policy.TimeoutPolicy.AuthType.AM_I_ON);
        assertEquals(40, slow.timeout);
        assertEquals(java.util.Arrays.asList(30, 45), slow.causes);
        assertEquals(25, policies.getTimeout("StubOther", connection.policy.TimeoutPolicy.AuthType.AM_I_ON).timeout);
        assertTrue(policies.isAutoRedirectEnabled("StubOpen", connection.policy.GlobalPolicy.RedirectMode.AM_I_ON));
        assertFalse(policies.isAutoRedirectEnabled("StubSlow", connection.policy.GlobalPolicy.RedirectMode.AM_I_ON));

        // a roaming network waits for the roaming alert instead of connecting
        final java.util.List<com.sollevel.events.OMPreConnectEvent> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(com.sollevel.events.OMPreConnectEvent.class,
                new app.receiver.EventListener<com.sollevel.events.OMPreConnectEvent>() {
                    @Override
                    public void onEvent(com.sollevel.events.OMPreConnectEvent event) {
                        held.add(event);
                    }
                });
        WiFiNetwork roaming = gisNetwork("StubRoaming");
        assertTrue(policies.isRoaming(roaming));
        assertFalse(policies.isRoaming(gisNetwork("StubHomeGis")));
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, roaming));
        long end = System.currentTimeMillis() + 5000;
        while (held.isEmpty() && System.currentTimeMillis() < end) idle();
        assertEquals("StubRoaming", held.get(0).network.ssid);
        assertEquals(manager.disconnectedState, manager.getCurrentState());
    }

    private static WiFiNetwork gisNetwork(String ssid) {
        WiFiNetwork network = new WiFiNetwork(ssid, "00:11:22:33:44:99", "[ESS]", -50, 2437, "Open");
        network.currentRecord = new app.config.NetworkRecord();
        network.currentRecord.authMethod = "GISWISPr";
        network.updateAccessTypes();
        return network;
    }

    @Test
    public void loginResultsGoToTheLoginHistoryForTheirLifetime() throws Exception {
        app.connection.states.BaseConnectionState state = manager.loginSuccessState;
        long now = System.currentTimeMillis();
        // a GIS login is kept for three days, an unlisted result not at all
        assertEquals(now + java.util.concurrent.TimeUnit.DAYS.toMillis(3), state.computeSessionExpiry(app.wlan.types.AccessType.GIS, 17050, now));
        assertEquals(0, state.computeSessionExpiry(app.wlan.types.AccessType.GIS, 17100, now));
        assertEquals(now + java.util.concurrent.TimeUnit.DAYS.toMillis(90), state.computeSessionExpiry(app.wlan.types.AccessType.DS, 18052, now));

        android.location.Location here = new android.location.Location("test");
        here.setLatitude(50.94);
        here.setLongitude(6.96);
        new app.connection.states.LoginHistoryWriter(state, app.wlan.types.AccessType.GIS, 17050, here, null, "StubGis").run();
        new app.connection.states.LoginHistoryWriter(state, app.wlan.types.AccessType.GIS, 17100, here, null, "StubGis").run();

        net.lorbelix.dao.HistoryDao dao = openmobile.session.amionhistory.AmIOnHistoryDatabase.getInstance(context).getDb().getLoginHistoryDao();
        java.util.List<net.lorbelix.model.LoginHistory> rows = dao.getLoginHistory("StubGis",
                app.connection.telemetry.NetworkUtil.getAccessProcedure(app.wlan.types.AccessType.GIS));
        assertEquals(1, rows.size());
        assertEquals(17050, rows.get(0).errorCode);
        assertEquals(6, rows.get(0).clocHash.length());
        assertEquals("", rows.get(0).klocHash);
        // expired rows go
        dao.deleteOld(rows.get(0).ttl + 1);
        assertTrue(dao.getLoginHistory("StubGis", rows.get(0).authMethod).isEmpty());
    }

    @Test
    public void aCompleteAmIOnSuccessWithoutLoginHistoryOverridesNoErrorCode() {
        app.net.http.HttpResponse2 response = new app.net.http.HttpResponse2(StubServer.BASE + "/engine/amion");
        response.setResponseCode(200);
        response.setResponseBody(stubs.server.EngineServices.ONLINE_TEXT);
        net.lorbelix.dao.HistoryDao dao = openmobile.session.amionhistory.AmIOnHistoryDatabase.getInstance(context).getDb().getLoginHistoryDao();
        String override = String.valueOf(manager.testAmIOnState.computeLoginOverride(gisNetwork("StubGisNew"), response, dao,
                stubs.server.EngineServices.ONLINE_TEXT, null, 1.0));
        assertTrue(override, override.contains("mOverrideErrorCode=-1,"));
    }

    @Test
    public void theSdkFacadeConnectsToAScannedNetworkAndDisconnects() throws Exception {
        com.fendatro.smartconnect.connection.SMCConnectionManager.mInstance = null;
        com.fendatro.smartconnect.connection.SMCConnectionManager sdk =
                com.fendatro.smartconnect.connection.SMCConnectionManager.getInstance(context);
        WiFiNetwork found = scanned("StubScanned", "00:11:22:33:44:aa");
        assertEquals("00:11:22:33:44:aa", found.bssid);
        com.fendatro.smartconnect.connection.SMCWiFiNetwork scanned =
                new com.fendatro.smartconnect.connection.SMCWiFiNetwork(found);
        assertTrue(sdk.connect(scanned));
        awaitAssociation("StubScanned");
        osConnected("StubScanned", "00:11:22:33:44:aa");
        await(manager.transportRequestState);
        transportAvailable();
        await(manager.wifiConnectedState);
        assertTrue(manager.isOnline());

        assertTrue(sdk.disconnect(scanned));
        await(manager.wifiDisconnectingState);
        osDisconnected("00:11:22:33:44:aa");
        await(manager.disconnectedState);
        assertFalse(manager.isWifiActive());
    }

    private WiFiNetwork scanned(String ssid, String bssid) throws InterruptedException {
        app.network.NetworkService networks = scan(ssid, bssid, "[ESS]");
        long end = System.currentTimeMillis() + 5000;
        while (networks.getNetwork(ssid, "Open").bssid.isEmpty() && System.currentTimeMillis() < end) idle();
        return networks.getNetwork(ssid, "Open");
    }

    /**
     * An 802.1X network as a scan finds it, once the scan's own network has its directory record
     * (one asked for before the scan lands is made without the scan's capabilities).
     */
    private WiFiNetwork scannedEap(String ssid, String bssid) throws InterruptedException {
        app.network.NetworkService networks = scan(ssid, bssid, "[WPA2-EAP-CCMP][ESS]");
        long end = System.currentTimeMillis() + 5000;
        while ((networks.fetchNetwork(ssid, "EAP") == null || !networks.fetchNetwork(ssid, "EAP").recordsLoaded)
                && System.currentTimeMillis() < end) idle();
        return networks.getNetwork(ssid, "EAP");
    }

    private app.network.NetworkService scan(String ssid, String bssid, String capabilities) {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        ap.capabilities = capabilities;
        ap.level = -45;
        ap.frequency = 2437;
        app.network.NetworkService networks = app.network.NetworkService.getInstance(context);
        EventCenter.getInstance().broadcast(new com.sollevel.events.wifi.OMWiFiScanResultEvent(java.util.Collections.singletonList(ap)));
        return networks;
    }

    @Test
    public void themisProbeJoinsTheCandidateChecksItAndLeavesIt() throws Exception {
        final java.util.List<com.sollevel.events.OMThemisProbeEvent.ProbeState> probeStates = new java.util.concurrent.CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(com.sollevel.events.OMThemisProbeEvent.class,
                new app.receiver.EventListener<com.sollevel.events.OMThemisProbeEvent>() {
                    @Override
                    public void onEvent(com.sollevel.events.OMThemisProbeEvent event) {
                        probeStates.add(event.state);
                    }
                });
        WiFiNetwork candidate = scanned("StubProbe", "00:11:22:33:44:bb");
        java.util.LinkedHashSet<app.themis.probe.ProbeCandidate> candidates = new java.util.LinkedHashSet<>();
        candidates.add(new app.themis.probe.ProbeCandidate(candidate, app.wlan.types.AccessType.GIS, null));
        com.sollevel.conn.events.StartThemisProbeEvent start = new com.sollevel.conn.events.StartThemisProbeEvent(candidates);
        start.mAccumulator = new app.diagnostics.accumulator.Accumulator("ThemisProbe");
        manager.postEvent(start);
        await(manager.themisProbingState);
        assertFalse(manager.isWifiActive());
        long end = System.currentTimeMillis() + 15000;
        while (configured("StubProbe") == null && System.currentTimeMillis() < end) idle();

        osConnected("StubProbe", "00:11:22:33:44:bb");
        app.themis.probe.ThemisProbeStateMachine probe = manager.themisProbingState.probe;
        // the probe checks the candidate's internet access over its Wi-Fi transport
        transportAvailable();
        end = System.currentTimeMillis() + 15000;
        while ((probe.getCurrentState() != probe.mIdleState || probe.mAccumulator.getAccumulator("AmIOnTrace") == null)
                && System.currentTimeMillis() < end) idle();
        // the candidate has internet without a login: the probe leaves it
        assertEquals(probe.mIdleState, probe.getCurrentState());
        assertEquals(probe.mDisAssociateState, probe.mPreviousState);
        assertTrue(probe.mAccumulator.getAccumulator("AmIOnTrace") != null);

        osDisconnected("00:11:22:33:44:bb");
        await(manager.disconnectedState);
        assertEquals(java.util.Arrays.asList(com.sollevel.events.OMThemisProbeEvent.ProbeState.STARTED,
                com.sollevel.events.OMThemisProbeEvent.ProbeState.ASSOCIATED), probeStates.subList(0, 2));
    }

    @Test
    public void aPortalOfAGisNetworkLeadsToItsLoginWhichFailsWithoutAccount() throws Exception {
        get(StubServer.BASE + "/portal/reset");
        amIOn("/portal/amion", stubs.server.PortalServices.ONLINE_TEXT);
        recordResults();
        profileFile("GlobalCMPolicy.xml", "<CMPolicy id=\"stub\" delimiter=\"_\" version=\"1\"/>");
        connection.policy.CMPolicyManager.instance = null;
        connection.policy.CMPolicyManager.getInstance().initialize(context, null);
        WiFiNetwork network = gisNetwork("StubGis");
        network.authRecords = new auth.AuthRecordList(java.util.Collections.singletonList(new auth.AuthRecord(network.currentRecord)), false);
        network.themisStatus = 2;
        assertTrue(network.supportsAuthentication());

        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        awaitAssociation("StubGis");
        osConnected("StubGis", "00:11:22:33:44:99");
        await(manager.transportRequestState);
        transportAvailable();
        // the walled garden of a network with a login goes to the login of its access type
        long end = System.currentTimeMillis() + 15000;
        while (manager.getCurrentState() != manager.loginFailedState && System.currentTimeMillis() < end) {
            if (manager.isLoggingIn()) assertTrue(manager.isWifiActive());
            idle();
        }
        await(manager.loginFailedState);
        assertEquals(manager.loggingInState, manager.mPreviousState);
        assertTrue(manager.canRetryConnection());
        assertFalse(manager.isOnline());
    }

    @Test
    public void aRetryAfterAFailedLoginRunsTheCheckAndTheLoginAgain() throws Exception {
        aPortalOfAGisNetworkLeadsToItsLoginWhichFailsWithoutAccount();
        // the retry is refused again: the login ran once more
        awaitResult(app.wlan.types.ConnectionEventType.CONNECTION_FAILED);
        int failures = results.size();
        assertTrue(manager.retryConnection(ConnectionTrigger.USER_CONN));
        long end = System.currentTimeMillis() + 15000;
        while (results.size() == failures && System.currentTimeMillis() < end) idle();
        assertTrue(results.size() > failures);
        assertEquals(app.wlan.types.ConnectionEventType.CONNECTION_FAILED, results.get(failures).connectionPhase);
        await(manager.loginFailedState);
    }

    @Test
    public void theOsJoiningAWiFiNetworkWhileOnMobileDataStartsItsConnection() throws Exception {
        com.sollevel.conn.events.MdsConnectedEvent mobile = new com.sollevel.conn.events.MdsConnectedEvent(
                ConnectionTrigger.OS_CONN, new net.zallalio.MdsNetwork(context, "mobile"));
        mobile.mAccumulator = new app.diagnostics.accumulator.Accumulator("ConnectionInfo");
        manager.postEvent(mobile);
        await(manager.mdsConnectedState);

        // the OS starts joining a network
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("StubOpen");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setNetworkId(1);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        Intent connecting = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connecting.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        connecting.putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55");
        context.sendBroadcast(connecting);
        await(manager.connectingState);
        assertEquals("StubOpen", manager.getActiveNetwork().ssid);
        assertEquals(ConnectionTrigger.OS_CONN, manager.getConnectMode());

        osConnected("StubOpen", "00:11:22:33:44:55");
        await(manager.transportRequestState);
        transportAvailable();
        await(manager.wifiConnectedState);
    }

    /** The directory network of that SSID, as a scan finds it, from the activated SDK with the delivered profile. */
    private WiFiNetwork provisioned(String ssid) throws Exception {
        com.fendatro.smartconnect.SdkTestState.startProvisioned(context);
        manager = ConnectionManager.getInstance(context);
        return scanned(ssid, "00:11:22:33:44:99");
    }

    /** The account the app hands to the SDK. */
    private void account(String password) {
        new app.provision.CredentialManager(context).setDefaultCredentials(
                new com.fendatro.smartconnect.credential.SMCCredential("", "user@portal", password, ""));
    }

    /** Joins a directory hotspot behind the stand-in portal with the account. */
    private void joinLoginHotspot(WiFiNetwork network) throws Exception {
        get(StubServer.BASE + "/portal/reset");
        account("secret");
        network.themisStatus = 2;
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        awaitAssociation(network.ssid);
        osConnected(network.ssid, network.bssid);
        await(manager.transportRequestState);
        transportAvailable();
    }

    /** The captcha screen the engine started. */
    private com.renberen.captcha.CaptchaActivity captcha() throws InterruptedException {
        Intent started = null;
        long end = System.currentTimeMillis() + 15000;
        while (started == null && System.currentTimeMillis() < end) {
            idle();
            started = shadowOf((android.app.Application) context).getNextStartedActivity();
        }
        assertEquals(com.renberen.captcha.CaptchaActivity.class.getName(), started.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(com.renberen.captcha.CaptchaActivity.class, started).setup().get();
    }

    private static void answer(com.renberen.captcha.CaptchaActivity captcha, String text) {
        captcha.inputField.setText(text);
        captcha.doneButton.performClick();
    }

    @Test
    public void anFlt1HotspotOpensTheCaptchaAndARightAnswerLogsInAtTheActivationApi() throws Exception {
        joinLoginHotspot(provisioned("StubFLT1"));
        await(manager.humanVerifyState);
        com.renberen.captcha.CaptchaActivity captcha = captcha();
        answer(captcha, captcha.captcha.answer);
        await(manager.wifiConnectedState);
        assertTrue(stubs.server.PortalServices.isOnline());
    }

    @Test
    public void anFlt2HotspotOpensTheCaptchaThroughItsReceiverAndWrongAnswersAreRefused() throws Exception {
        joinLoginHotspot(provisioned("StubFLT2"));
        com.renberen.captcha.CaptchaActivity captcha = captcha();
        // the fourth wrong answer ends the captcha
        for (int i = 0; i < 4; i++)
            answer(captcha, "x");
        await(manager.loginFailedState);
        assertFalse(stubs.server.PortalServices.isOnline());
    }

    @Test
    public void aGisNetworkBehindThePortalLogsInWithTheAccountLogsOffOnDisconnectAndRefusesAWrongPassword() throws Exception {
        WiFiNetwork network = provisioned("Telekom_GIS");
        network.managedQoE = true;
        joinLoginHotspot(network);
        // the login goes through the QoE check of a managed network to connected
        await(manager.wifiConnectedState);
        assertEquals(manager.qoeCheckState, manager.mPreviousState);
        assertTrue(stubs.server.PortalServices.isOnline());
        assertTrue(manager.isOnline());
        // the login's OAA session starts with the stored password
        String session = manager.getCurrentSessionId();
        awaitOaaSession(session, true);

        // disconnecting a GIS session logs off at the portal first
        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        await(manager.wifiDisconnectingState);
        assertEquals(manager.logoutDoneState, manager.mPreviousState);
        assertFalse(stubs.server.PortalServices.isOnline());
        awaitOaaSession(session, false);

        account("wrong");
        rejoinRefused(network);
    }

    // the OAA session the engine started or stopped at the portal
    private void awaitOaaSession(String session, boolean open) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (stubs.server.PortalServices.oaaSessionOpen(session) != open && System.currentTimeMillis() < end) idle();
        assertEquals(open, stubs.server.PortalServices.oaaSessionOpen(session));
    }

    /** The OS reports the network gone; the engine joins it again and the portal refuses its login. */
    private void rejoinRefused(WiFiNetwork network) throws Exception {
        await(manager.wifiDisconnectingState);
        osDisconnected(network.bssid);
        await(manager.disconnectedState);
        results.clear();
        recordResults();
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        awaitAssociation(network.ssid);
        // the Wi-Fi transport the engine requested stays granted
        osConnected(network.ssid, network.bssid);
        // (the results of the earlier connection may still come in)
        awaitResult(app.wlan.types.ConnectionEventType.CONNECTION_FAILED);
        assertFalse(stubs.server.PortalServices.isOnline());
    }

    @Test
    public void aDynamicPasswordLoginStartsAndStopsItsOaaSessionAndOneOfAWrongSecretIsRefused() throws Exception {
        // the client id and dynamic credentials an activation with auto-assigned credentials leaves
        app.config.ApplicationPrefs.setClientID(context, "00042");
        String token = stubs.server.PortalServices.ACA_TOKENS.get("user@portal");
        app.config.UserPrefs.getInstance(context).setDynamicCredData("AutoAssigned", "user@portal", "secret", token);
        WiFiNetwork network = provisioned("Telekom_GIS");
        joinLoginHotspot(network);
        await(manager.wifiConnectedState);
        String session = manager.getCurrentSessionId();
        awaitOaaSession(session, true);
        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        await(manager.wifiDisconnectingState);
        awaitOaaSession(session, false);

        app.config.UserPrefs.getInstance(context).setDynamicCredData("AutoAssigned", "user@portal", "wrong", token);
        rejoinRefused(network);
    }

    @Test
    public void anIseelLoginAndItsOaaSessionSealWithTheProfileKeyAndAWrongPasswordOrAMissingKeyIsRefused() throws Exception {
        WiFiNetwork network = provisioned(stubs.server.ProfileServices.ISEEL_SSID);
        // the profile's iSEEL keys were found valid
        app.config.UserPrefs.getInstance(context).getEditor().putBoolean("iseel_keys_valid", true).commit();
        joinLoginHotspot(network);
        await(manager.wifiConnectedState);
        assertTrue(stubs.server.PortalServices.isOnline());
        awaitOaaSession(manager.getCurrentSessionId(), true);

        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        account("wrong");
        rejoinRefused(network);
        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        account("secret");
        app.config.Config.getInstance(context).directoriesConfig.publicKey = null;
        rejoinRefused(network);
    }

    @Test
    public void an8021xNetworkOfTheProfileJoinsWithItsEapIdentityWithoutLoginAndAWrongPasswordFailsOnTheEapAnswer() throws Exception {
        com.fendatro.smartconnect.SdkTestState.startProvisioned(context);
        manager = ConnectionManager.getInstance(context);
        WiFiNetwork found = scannedEap(stubs.server.ProfileServices.ENTERPRISE_SSID, "00:11:22:33:44:cc");
        com.fendatro.smartconnect.connection.SMCWiFiNetwork network = new com.fendatro.smartconnect.connection.SMCWiFiNetwork(found);
        com.fendatro.smartconnect.connection.ISMCConnectionManager sdk = com.fendatro.smartconnect.SolleVel.getConnectionManager();
        account("secret");
        recordResults();
        assertTrue(sdk.connect(network));
        awaitAssociation(found.ssid);
        android.net.wifi.WifiEnterpriseConfig eap = configured(found.ssid).enterpriseConfig;
        assertTrue(configured(found.ssid).allowedKeyManagement.get(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_EAP));
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        // the session id stands as the USID before the account
        assertEquals(manager.getCurrentSessionId() + "/user@portal", eap.getIdentity());
        assertEquals("anonymous@portal", eap.getAnonymousIdentity());
        assertEquals("secret", eap.getPassword());
        osConnected(found.ssid, found.bssid);
        await(manager.transportRequestState);
        transportAvailable();
        await(manager.wifiConnectedState);
        // no portal login: the EAP join itself is the authentication
        assertEquals(21050, awaitResult(app.wlan.types.ConnectionEventType.CONNECTED).errorCode);

        sdk.disconnect(network);
        await(manager.wifiDisconnectingState);
        osDisconnected(found.bssid);
        await(manager.disconnectedState);
        account("wrong");
        assertTrue(sdk.connect(network));
        awaitAssociation(found.ssid);
        assertEquals("wrong", configured(found.ssid).enterpriseConfig.getPassword());
        // the OS's EAP exchange refuses the password
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) android.net.wifi.SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertEquals(21001, awaitResult(app.wlan.types.ConnectionEventType.CONNECTION_FAILED).errorCode);
    }

    /** The first connection result of that phase. */
    private com.sollevel.events.OMConnectionResultEvent awaitResult(app.wlan.types.ConnectionEventType phase) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (com.sollevel.events.OMConnectionResultEvent result : results) {
                if (result.connectionPhase == phase) return result;
            }
            idle();
        }
        throw new AssertionError("no " + phase + " result in " + results.size());
    }
}
