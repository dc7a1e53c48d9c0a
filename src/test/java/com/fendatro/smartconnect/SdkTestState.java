package com.fendatro.smartconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.activation.ActivationManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import aca.registration.AcaController;
import aca.registration.AcaRegistrationManager;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.device.events.DeviceInitializer;
import app.device.events.WifiIntentHelper;
import app.events.FreshEventBus;
import app.network.NetworkService;
import app.provision.AuthorizationManager;
import app.provision.ClientInitializer;
import app.provision.ProvisionManager;
import connection.policy.CMPolicyManager;
import stubs.server.StubServer;
import wifi.network.WifiUtil;

/**
 * The SDK keeps its managers in static singletons bound to the Context and the data directory of
 * the test that made them; each test starts from none, as a fresh process would.
 */
public final class SdkTestState {

    private SdkTestState() {
    }

    public static void reset() {
        SolleVel.mIsInitialized = false;
        SolleVel.sContext = null;
        SolleVel.sApplicationPref = null;
        SolleVel.sSMCConnectionManager = null;
        SolleVel.sProvisionManager = null;
        SolleVel.sSMCReporting = null;
        SolleVel.sSMCDeviceStatusCheckManager = null;
        SMCConnectionManager.mInstance = null;
        SMCDeviceStatusCheckManager.mInstance = null;
        ActivationManager.mInstance = null;
        ApplicationPrefs.instance = null;
        ApplicationPrefs.clientIdState = ApplicationPrefs.ClientIdState.INIT;
        // they keep the Context (and data directory) of the test that made them
        ApplicationPrefs.messageSender = null;
        app.config.DataMigration.instance = null;
        SMCUtil.mSMCLogUploader = null;
        app.log.JsonLogCollector.instance = null;
        app.log.JsonLogUploader.instance = null;
        UserPrefs.instance = null;
        Config.instance = null;
        Config.updateInstance = null;
        // the profile folders of the test that made them, kept like the instance
        Config.profileDir = null;
        Config.updateDir = null;
        ProvisionManager.instance = null;
        ClientInitializer.instance = null;
        // the recorder's listener sits on the bus of the test that made it; the store holds its history
        app.config.ClientHistoryRecorder.instance = null;
        app.wifi.db.ClientHistoryStore.instance = null;
        AuthorizationManager.instance = null;
        AcaController.instance = null;
        AcaRegistrationManager.instance = null;
        ConnectionManager.instance = null;
        NetworkService.instance = null;
        DeviceInitializer.instance = null;
        // the system services it keeps are those of the test that made them (their scan results among them)
        DeviceInitializer.connectivityManager = null;
        DeviceInitializer.wifiManager = null;
        DeviceInitializer.locationManager = null;
        // it checks permissions on the Context of the test that made it
        app.permission.PermissionManager.instance = null;
        WifiUtil.instance = null;
        CMPolicyManager.instance = null;
        de.meldalio.android.thc.storage.repository.SdkDatabase.instance = null;
        // the stores a delivered profile fills, bound to the data directory of the test that made them
        app.wifi.db.WifiNetworkHelper.instance = null;
        app.config.NetworkListStore.instance = null;
        app.blacklist.BlacklistDatabase.instance = null;
        app.blacklist.BlacklistNetworkStore.instance = null;
        fhis.cache.Fhis2DbHelper.instance = null;
        fhis.cache.FhisDbHelper.instance = null;
        auth.AuthRecordBuilder.instance = null;
        // it listens on the event bus of the test that made it
        auth.IseelAccessHelper.instance = null;
        // the controller (made once the SDK is provisioned) runs a handler thread of its own
        if (com.fendatro.smartconnect.controller.SMCController.sSMCController != null) {
            com.fendatro.smartconnect.controller.SMCController.sHandlerThread.quitSafely();
            com.fendatro.smartconnect.controller.SMCController.sSMCController = null;
        }
        com.fendatro.smartconnect.connection.speedtest.LatencyAsyncTask.mIsPingUtilityFailed = false;
        // a fresh Wi-Fi receiver thread, not one an earlier test's late broadcast may have stopped
        WifiIntentHelper.instance = null;
        app.connection.NetworkTransportHelper.instance = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        openmobile.session.amionhistory.AmIOnHistoryDatabase.instance = null;
        // SolleVel.initialize makes the event bus anew, without the receivers of earlier tests
        FreshEventBus.drop();
    }

    /** Starts the stand-in servers; waits while another test process still holds the port. */
    public static void startStubServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                StubServer.start();
                return;
            } catch (IllegalStateException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(250);
            }
        }
    }

    /** The activated SDK initialized from a fresh state, with the stand-in servers running. */
    public static void startActivated(Context context) throws InterruptedException {
        reset();
        startStubServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("sdk-key-1", context, null, false);
    }

    /** The profile the provisioning stand-in delivers after a session with its PIN. */
    public static final String PROFILE_ID = "2000";
    public static final String PIN = "5678";

    /**
     * The activated SDK, provisioned as after an activation: the stand-in's profile arrives for
     * its PIN, and the SDK downloads, unpacks, swaps in and loads it.
     */
    public static void startProvisioned(Context context) throws InterruptedException {
        startActivated(context);
        ProvisionManager manager = SolleVel.sProvisionManager;
        manager.doProvision(PROFILE_ID, PIN, "", true, null, false, app.wlan.types.ActivationMode.NONE);
        until("profile delivered", () -> manager.provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED);
        org.junit.Assert.assertEquals(ProvisionManager.ProvisionResult.SUCCESS, manager.provisionResult);
    }

    /** Runs the main and Wi-Fi intent loopers until done, at most 15 s. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The OS reports the network up, with the address 192.168.0.10 from its gateway 192.168.0.1. */
    public static void osConnected(Context context, String ssid, String bssid) throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // the platform quotes it, as a phone reports it
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 10}));
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a00a8c0;
        dhcp.gateway = 0x0100a8c0;
        dhcp.serverAddress = 0x0100a8c0;
        dhcp.dns1 = 0x0100a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent up = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        up.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        up.putExtra(WifiManager.EXTRA_BSSID, bssid);
        context.sendBroadcast(up);
    }

    /** The OS joins the network the engine asked for, reports it up with an address and grants its transport. */
    public static void osJoins(Context context, String ssid, String bssid) throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        until("association", () -> !wifi.getConfiguredNetworks().isEmpty());
        osConnected(context, ssid, bssid);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        until("transport request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
    }
}
