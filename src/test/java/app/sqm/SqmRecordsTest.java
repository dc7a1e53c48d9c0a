package app.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.Config;
import app.connection.ConnectionManager;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.device.events.WifiIntentHelper;
import app.events.EventCenter;
import app.events.FreshEventBus;
import app.sqm2.ClientUtil;
import app.sqm2.SqmConnectionHelper;
import app.statemachine2.State;
import app.wlan.types.ConnectionTrigger;
import stubs.server.ReportingServices;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

/**
 * The SQM connection, false-positive, auth-check and iSEEL records, from the connection engine's
 * events (ConnectionManager on Robolectric's Wi-Fi shadows, as app.connection.ConnectionManagerTest
 * drives it) through their writers to the stand-in collector.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SqmRecordsTest {
    private Context context;
    private ConnectionManager manager;
    private SqmConnectionHelper connectionHelper;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // singletons of earlier tests hold those tests' applications, files and listeners
        FreshEventBus.start(context);
        ConnectionManager.instance = null;
        app.connection.NetworkTransportHelper.instance = null;
        app.device.events.DeviceInitializer.instance = null;
        WifiIntentHelper.instance = null;
        app.network.NetworkService.instance = null;
        Config.instance = null;
        app.config.ApplicationPrefs.instance = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        openmobile.session.amionhistory.AmIOnHistoryDatabase.instance = null;
        SqmDataCollector.instance = null;
        app.sqm.filter.SqmFilterManager.instance = null;
        SqmHelper.instance = null;
        SqmConnectionHelper.instance = null;
        SqmFalsePositiveHelper.instance = null;
        AuthCheckHelper.instance = null;
        IseelDiagHelper.instance = null;
        delete(context.getDir("SQM", Context.MODE_PRIVATE));
        ClientUtil.clearStopRecord(context);
        ClientUtil.appContext = context;
        manager = ConnectionManager.getInstance(context);
        // the network list the SDK runs turns the engine's events into progress events
        app.network.NetworkService.getInstance(context);
        amIOn("/engine/amion", stubs.server.EngineServices.ONLINE_TEXT);
        // the provisioned profile's version
        Config.getInstance(context).profileConfig.version = "1";
        // what ClientInitializer starts for an activated client after provisioning
        SqmHelper.getInstance(context).initReceiver();
        connectionHelper = SqmConnectionHelper.getInstance(context);
        connectionHelper.progressHandler = connectionHelper.new ConnectionProgressHandler();
        EventCenter.getInstance().subscribe(com.sollevel.events.OMConnectionProgressEvent.class, connectionHelper.progressHandler);
    }

    @After
    public void tearDown() {
        connectionHelper.uninitialize();
        connectionHelper.shutdown();
        FreshEventBus.drop();
        // the profile settings these tests changed
        Config.instance = null;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
                c.delete();
            }
        }
    }

    private void amIOn(String path, String expected) {
        java.util.ArrayList<app.device.state.AmIOnEntry> entries = new java.util.ArrayList<>();
        entries.add(new app.device.state.AmIOnEntry(StubServer.BASE + path, expected, "PremiumWifi"));
        Config.getInstance(context).directoriesConfig.authUrlEntries = entries;
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
        }
    }

    private void await(State state) throws InterruptedException {
        until("state " + state, () -> manager.getCurrentState() == state);
    }

    private android.net.wifi.WifiConfiguration configured(String ssid) {
        for (android.net.wifi.WifiConfiguration config : context.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) return config;
        }
        return null;
    }

    private void osConnected(String ssid, String bssid) throws Exception {
        com.fendatro.smartconnect.SdkTestState.osConnected(context, ssid, bssid);
        idle();
    }

    private void broadcastState(NetworkInfo.DetailedState detailed, NetworkInfo.State state, String bssid) throws Exception {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0,
                state == NetworkInfo.State.CONNECTED, state);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
        context.sendBroadcast(intent);
        idle();
    }

    /** The engine joins the network; the OS reports the link and the platform grants the transport. */
    private WiFiNetwork join(WiFiNetwork network) throws Exception {
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        await(manager.connectingState);
        until("association", () -> configured(network.ssid) != null);
        idle();
        osConnected(network.ssid, network.bssid);
        // a transport granted for an earlier network may still stand
        until("transport request", () -> manager.getCurrentState() == manager.transportRequestState
                || manager.getCurrentState() == manager.wifiConnectedState);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        until("transport callback", () -> manager.getCurrentState() == manager.wifiConnectedState
                || !shadowOf(cm).getNetworkCallbacks().isEmpty());
        Network granted = ShadowNetwork.newInstance(100);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(granted);
        }
        idle();
        return network;
    }

    private void leave(WiFiNetwork network) throws Exception {
        manager.disconnect(ConnectionManager.SwitchReason.NONE, false, null);
        await(manager.wifiDisconnectingState);
        broadcastState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED, network.bssid);
        await(manager.disconnectedState);
    }

    /** A GIS network of the profile, its portal walled until a login. */
    private WiFiNetwork gisNetwork(String ssid, String bssid) throws Exception {
        get(StubServer.BASE + "/portal/reset");
        amIOn("/portal/amion", stubs.server.PortalServices.ONLINE_TEXT);
        // a profile of this test's own (the folder keeps the policies earlier tests wrote)
        File dir = new File(Config.getInstance(context).profileDirPath);
        delete(dir);
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "GlobalCMPolicy.xml").toPath(),
                "<CMPolicy id=\"stub\" delimiter=\"_\" version=\"1\"/>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        connection.policy.CMPolicyManager.instance = null;
        connection.policy.CMPolicyManager.getInstance().initialize(context, null);
        WiFiNetwork network = new WiFiNetwork(ssid, bssid, "[ESS]", -50, 2437, "Open");
        network.currentRecord = new app.config.NetworkRecord();
        network.currentRecord.authMethod = "GISWISPr";
        network.updateAccessTypes();
        network.themisStatus = 2;
        return network;
    }

    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * The record is written on a thread of its own beside the connection's upload; one that missed
     * it (or whose upload failed) goes with a later connectivity check.
     */
    private void sentWithAConnection(String path, int before) throws Exception {
        long[] nextCheck = {System.currentTimeMillis() + 1000};
        until(path + " upload", () -> {
            if (ReportingServices.received(path).size() > before) {
                return true;
            }
            if (System.currentTimeMillis() > nextCheck[0] && manager.getCurrentState() == manager.wifiConnectedState) {
                manager.testConnectivity();
                nextCheck[0] = System.currentTimeMillis() + 1000;
            }
            return false;
        });
    }

    /** The records the collector took on the path after the first {@code before}. */
    private static String since(String path, int before) {
        List<String> records = ReportingServices.received(path);
        return String.join("\n", records.subList(before, records.size()));
    }

    @Test
    public void connectionStartAndStopRecordsReachTheCollector() throws Exception {
        String path = "/sqm/connection";
        int before = ReportingServices.received(path).size();
        WiFiNetwork open = join(new WiFiNetwork("SqmOpen", "00:11:22:33:55:01", "[ESS]", -50, 2437, "Open"));
        await(manager.wifiConnectedState);
        until("start record", () -> ReportingServices.received(path).size() > before);
        String start = since(path, before);
        assertTrue(start, start.contains("<stage>start</stage>") && start.contains("<ssid>SqmOpen</ssid>"));

        // the stop record is queued at the disconnect and goes with the next connection's upload
        leave(open);
        join(new WiFiNetwork("SqmOpen2", "00:11:22:33:55:02", "[ESS]", -50, 2437, "Open"));
        await(manager.wifiConnectedState);
        until("stop record", () -> since(path, before).contains("<stage>stop</stage>"));
    }

    @Test
    public void aStopRecordLeftByAnEndedProcessIsQueuedBeforeTheNextRecord() throws Exception {
        String stop = "<connectionList><connection><stage>stop</stage><index>1</index></connection></connectionList>";
        ClientUtil.setStopRecord(stop, context);
        connectionHelper.writeConnectionRecord(null, null, SqmHelper.CompletionStatus.SUCCESS);

        File[] queued = new File(context.getDir("SQM", Context.MODE_PRIVATE), "Queued/SQMConnection").listFiles();
        assertEquals(1, queued.length);
        assertEquals(stop, new String(java.nio.file.Files.readAllBytes(queued[0].toPath()), java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(null, context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE).getString("stop_record", null));
    }

    @Test
    public void falsePositiveOfAFailedLoginIsSentWithTheNextConnection() throws Exception {
        String path = "/sqm/falsepositive";
        int before = ReportingServices.received(path).size();
        // the profile marks the network for false-positive checks; the login fails without account
        WiFiNetwork gis = gisNetwork("SqmGisFp", "00:11:22:33:55:03");
        gis.overrideFlag = true;
        gis.authRecords = new auth.AuthRecordList(java.util.Collections.singletonList(new auth.AuthRecord(gis.currentRecord)), false);
        join(gis);
        await(manager.loginFailedState);
        File recordFile = new File(new SqmFalsePositiveRecord().getFileName(context));
        until("false-positive record", recordFile::exists);
        assertEquals(before, ReportingServices.received(path).size());

        leave(gis);
        amIOn("/engine/amion", stubs.server.EngineServices.ONLINE_TEXT);
        join(new WiFiNetwork("SqmOpen3", "00:11:22:33:55:04", "[ESS]", -50, 2437, "Open"));
        await(manager.wifiConnectedState);
        until("false-positive upload", () -> ReportingServices.received(path).size() > before);
        String fp = since(path, before);
        assertTrue(fp, fp.contains("payloadType=\"fpr\"") && fp.contains("\"reasonCode\":\"20104\""));
        until("sent file removed", () -> !new File(new SqmFalsePositiveRecord().getSendFileName(context)).exists());
    }

    @Test
    public void authCheckOfAGisLoginIsRecordedAndSent() throws Exception {
        String path = "/sqm/fhis";
        int before = ReportingServices.received(path).size();
        WiFiNetwork gis = gisNetwork("SqmGisLogin", "00:11:22:33:55:05");
        // the profile lets this network's portal take the login over plain http, and checks credentials
        File custom = new File(Config.getInstance(context).makeConfigPath(
                Config.ConfigRoot.Custom, Config.ConfigKind.None, "CustomCMPolicy.XML"));
        custom.getParentFile().mkdirs();
        java.nio.file.Files.write(custom.toPath(), ("<CMPolicy><SslErrorPolicy><SslError ssid=\"SqmGisLogin\" error=\"untrusted\" ignore=\"yes\"/>"
                + "</SslErrorPolicy></CMPolicy>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Config.getInstance(context).loadProfilerConfig();
        Config.getInstance(context).directoriesConfig.credentialsCheckEnabled = true;
        Config.getInstance(context).accountsConfig.allowEditCache = true;
        new app.provision.CredentialManager(context).setDefaultCredentials(
                new com.fendatro.smartconnect.credential.SMCCredential("", "user@portal", "secret", ""));
        gis.authRecords = new auth.AuthRecordList(java.util.Collections.singletonList(
                new auth.AuthRecord(gis.currentRecord, "%u", "", "", false, false, false)), false);
        join(gis);
        await(manager.wifiConnectedState);

        sentWithAConnection(path, before);
        String record = since(path, before);
        assertTrue(record, record.contains("payloadType=\"authcheck\"") && record.contains("AUTHENTICATED"));
        assertEquals("AUTHENTICATED", app.config.UserPrefs.getInstance(context).getAuthCheckResult());
    }

    @Test
    public void iseelCheckOfALoginIsRecordedAndSent() throws Exception {
        String path = "/sqm/iseel";
        int before = ReportingServices.received(path).size();
        // the state provisioning leaves behind: activated, a profile with iSEEL and its check URL
        auth.IseelAccessHelper.instance = null;
        auth.IseelAccessHelper iseel = auth.IseelAccessHelper.getInstance(context);
        iseel.initialize(context);
        iseel.activationState = 1;
        iseel.iseelSupported = true;
        iseel.iseelUrl = Config.getInstance(context).settings.iseelVerificationUrl;
        app.config.UserPrefs.getInstance(context).setCredentials("", "user", "portal", true);
        app.config.UserPrefs.getInstance(context).getEditor().putBoolean("iseel_keys_valid", false).commit();
        // a login reports the NAI it used; the next Wi-Fi connection checks it
        EventCenter.getInstance().broadcast(new com.sollevel.events.OMISEELAuthEvent("user@portal", "secret", false));
        until("NAI cached", () -> context.getSharedPreferences("cached_nai_strings", 0).contains("user@portal"));
        join(new WiFiNetwork("SqmOpen5", "00:11:22:33:55:06", "[ESS]", -50, 2437, "Open"));
        await(manager.wifiConnectedState);

        sentWithAConnection(path, before);
        String record = since(path, before);
        assertTrue(record, record.contains("payloadType=\"iseelcheck\"") && record.contains("<extAttr4>50</extAttr4>"));
    }

    @Test
    public void aRejectedUploadIsSentAgainAheadOfLaterRecords() throws Exception {
        String path = "/sqm/iseel";
        int before = ReportingServices.received(path).size();
        IseelDiagHelper helper = IseelDiagHelper.getInstance(context);
        File sending = new File(helper.diagRecord.getSendFileName(context));
        helper.createRecord("4", "first@portal");
        Config.getInstance(context).settings.iseelVerificationUrl = StubServer.BASE + "/nothing-here";
        helper.sendDiagRecords();
        assertTrue(sending.exists());

        // a later record waits in the record file while the rejected one is sent again
        helper.createRecord("50", "second@portal");
        Config.getInstance(context).settings.iseelVerificationUrl = StubServer.BASE + path;
        helper.sendDiagRecords();
        until("resent", () -> !sending.exists() && ReportingServices.received(path).size() > before);
        assertEquals(before + 1, ReportingServices.received(path).size());
        assertTrue(since(path, before).contains("first@portal"));

        helper.sendDiagRecords();
        until("later record", () -> ReportingServices.received(path).size() > before + 1);
        assertTrue(since(path, before + 1).contains("second@portal"));
    }

    @Test
    public void authCheckRecordIsWrittenOnlyWhenTheResultOrTheNaiChanges() throws Exception {
        app.config.UserPrefs prefs = app.config.UserPrefs.getInstance(context);
        prefs.setCredentials("", "user", "portal", true);
        prefs.getEditor().putString("auth_check_result", "AUTHENTICATED").commit();
        AuthCheckHelper.instance = new AuthCheckHelper(context);
        File file = new File(AuthCheckHelper.instance.authCheckRecord.getFileName(context));

        AuthCheckHelper.instance.createAuthCheckRecord();
        AuthCheckHelper.instance.createAuthCheckRecord();
        assertEquals(1, count(file, "<diag>"));
        prefs.getEditor().putString("auth_check_result", "REJECTED").commit();
        AuthCheckHelper.instance.createAuthCheckRecord();
        prefs.setCredentials("", "other", "portal", true);
        AuthCheckHelper.instance.createAuthCheckRecord();
        assertEquals(3, count(file, "<diag>"));
    }

    @Test
    public void fhisRecordOfALoginWithoutAnActionsQueueIsWritten() throws Exception {
        Accumulator probe = new Accumulator("Probe");
        probe.addChild(new Accumulator("AmIOnTrace"));
        Accumulator auth = new Accumulator("Authentication");
        Accumulator fhis = new Accumulator("FHIS");
        Accumulator login = new Accumulator("FhisLoginInfo");
        login.addChild(new LeafAccumulator("sqmFhisErrorCode", "17100"));
        fhis.addChild(login);
        auth.addChild(fhis);
        probe.addChild(auth);

        new SqmFhisHelper(context).createFhisRecord(probe, "c1");

        File[] written = context.getDir("SQM", Context.MODE_PRIVATE).listFiles((dir, name) -> name.endsWith("-sqm_fhis.xml"));
        assertEquals(1, written.length);
        assertEquals(1, count(written[0], "<extAttr3>17100</extAttr3>"));
    }

    @Test
    public void fhisUploadDeletesTheFileItSentThoughALaterSendDroppedAMissingEntry() throws Exception {
        File dir = context.getDir("SQM", Context.MODE_PRIVATE);
        SqmFhisHelper helper = new SqmFhisHelper(context);
        File sent = new File(dir, "a-c1-1-sqm_fhis.xml");
        File later = new File(dir, "b-c1-2-sqm_fhis.xml");
        java.nio.file.Files.write(sent.toPath(), "<sqmList><diag><extAttr2>c1</extAttr2></diag></sqmList>".getBytes());
        // two entries whose files went with earlier uploads, then the one to send
        FhisRecord.pendingFiles.clear();
        FhisRecord.pendingFiles.add(new File(dir, "x-c1-0-sqm_fhis.xml").toString());
        FhisRecord.pendingFiles.add(new File(dir, "y-c1-0-sqm_fhis.xml").toString());
        FhisRecord.pendingFiles.add(sent.toString());
        // a collector that answers when told
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer collector = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            try { answer.await(); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        collector.start();
        try {
            Config.getInstance(context).settings.sqmFhisUrl = "http://127.0.0.1:" + collector.getAddress().getPort() + "/sqm/fhis";
            helper.sendFhisRecords();
            // a later send drops the other missing entry, and a new record is listed, while the upload waits
            helper.sendFhisRecords();
            java.nio.file.Files.write(later.toPath(), "<sqmList><diag><extAttr2>c1</extAttr2></diag></sqmList>".getBytes());
            FhisRecord.pendingFiles.add(later.toString());
            answer.countDown();
            until("sent file deleted", () -> !sent.exists());
            assertTrue(later.exists());
        } finally {
            answer.countDown();
            collector.stop(0);
        }
    }

    private static int count(File file, String text) throws Exception {
        String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        return content.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void encryptedFilterThatCannotEncryptLeavesNoPlainValueInTheRecord() throws Exception {
        app.config.SqmFilterParser filters = new app.config.SqmFilterParser();
        filters.readXML(new java.io.ByteArrayInputStream(("<SQMFilters><Records><Record type=\"connection\">"
                + "<NativeElements><Element xpath=\"connection\\wifi\\ssid\"><Rules><Rule type=\"replace\" visibility=\"encrypted\" dataSource=\"static\">"
                + "<Value>Office</Value></Rule></Rules></Element></NativeElements></Record></Records></SQMFilters>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        Config.getInstance(context).sqmFilters = filters;
        app.sqm2.SqmConnectionRecord record = new app.sqm2.SqmConnectionRecord();
        record.setAttribute("ssid", "Home");
        new app.sqm2.SqmConnectionRecordWriter(context).writeRecord(record);

        File[] queued = new File(context.getDir("SQM", Context.MODE_PRIVATE), "Queued/SQMConnection").listFiles();
        assertEquals(1, queued.length);
        assertEquals(0, count(queued[0], "Home"));
    }

    @Test
    public void profileFiltersReplaceAndDiscardConnectionRecordFieldsAndTextIsEscaped() throws Exception {
        app.config.SqmFilterParser filters = new app.config.SqmFilterParser();
        filters.readXML(new java.io.ByteArrayInputStream(("<SQMFilters><Records><Record type=\"connection\">"
                + "<Rules><Rule type=\"discard\"><Conditions><ProvisionerType value=\"provisioned\"/></Conditions></Rule></Rules>"
                + "<NativeElements><Element xpath=\"connection\\wifi\\ssid\"><Rules><Rule type=\"replace\" visibility=\"plain\" dataSource=\"static\">"
                + "<Value>hidden</Value></Rule></Rules></Element></NativeElements></Record></Records></SQMFilters>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        Config.getInstance(context).sqmFilters = filters;
        app.sqm2.SqmConnectionRecordWriter writer = new app.sqm2.SqmConnectionRecordWriter(context);
        app.sqm2.SqmConnectionRecord personal = new app.sqm2.SqmConnectionRecord();
        personal.setAttribute("ssid", "Home");
        personal.setAttribute("locationDescription", "Caf\u00e9 \"A\" & <B>");
        writer.writeRecord(personal);
        app.sqm2.SqmConnectionRecord provisioned = new app.sqm2.SqmConnectionRecord();
        provisioned.setAttribute("ssid", "Corp");
        provisioned.setAttribute("directoryId", "42");
        writer.writeRecord(provisioned);

        File[] queued = new File(context.getDir("SQM", Context.MODE_PRIVATE), "Queued/SQMConnection").listFiles();
        assertEquals(1, queued.length);
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(queued[0]);
        assertEquals("hidden", doc.getElementsByTagName("ssid").item(0).getTextContent());
        assertEquals("Caf\u00e9 \"A\" & <B>", doc.getElementsByTagName("locationDescription").item(0).getTextContent());
    }
}
