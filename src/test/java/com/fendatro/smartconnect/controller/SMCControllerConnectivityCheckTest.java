package com.fendatro.smartconnect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.connection.ConnectionManager;
import app.device.events.WifiIntentHelper;
import app.events.EventCenter;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

/** The connectivity checks of the connected network: the one a QoE check waits for, and the periodic job's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SMCControllerConnectivityCheckTest {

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

    /** The activated SDK, provisioned, on an open network (not managed by the profile) that passed Am-I-On. */
    private static ConnectionManager connect(Application context) throws Exception {
        SdkTestState.reset();
        SdkTestState.startStubServer();
        WifiIntentHelper.instance = null;
        app.connection.NetworkTransportHelper.instance = null;
        app.connection.telemetry.ConnectionAccumulatorHelper.instance = null;
        openmobile.session.amionhistory.AmIOnHistoryDatabase.instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("sdk-key-1", context, null, false);
        // the provisioning of the activated SDK completes: the connection manager makes its controller
        SolleVel.sendProvisionEvent(false);
        java.util.ArrayList<app.device.state.AmIOnEntry> amIOn = new java.util.ArrayList<>();
        amIOn.add(new app.device.state.AmIOnEntry(StubServer.BASE + "/engine/amion", stubs.server.EngineServices.ONLINE_TEXT, "PremiumWifi"));
        app.config.Config.getInstance(context).directoriesConfig.authUrlEntries = amIOn;

        // an open network, not managed by the profile, joins and passes its Am-I-On check
        ConnectionManager engine = ConnectionManager.getInstance(context);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        assertTrue(engine.initiateConnection(ConnectionTrigger.USER_CONN, new WiFiNetwork("StubOpen", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open")));
        until("association", () -> !wifi.getConfiguredNetworks().isEmpty());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"StubOpen\"");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 10}));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        Intent up = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        up.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        up.putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55");
        context.sendBroadcast(up);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        until("transport request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
        until("connected", () -> engine.getCurrentState() == engine.wifiConnectedState);
        return engine;
    }

    @Test
    public void aQoECheckOnTheConnectedNetworkRunsOnceItsConnectivityCheckPassed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager engine = connect(context);
        List<OMSpeedTestCompleteEvent> tests = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new app.receiver.EventListener<OMSpeedTestCompleteEvent>() {
            @Override
            public void onEvent(OMSpeedTestCompleteEvent event) {
                tests.add(event);
            }
        });
        SMCController controller = SolleVel.sSMCConnectionManager.mSMCController;
        assertTrue(tests.isEmpty());

        // no connectivity check ran yet: the check runs first and its pass lets the mini test go
        SolleVel.getConnectionManager().triggerQoECheck();
        until("speed test", () -> !tests.isEmpty());
        assertEquals(ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST, tests.get(0).mode);
        assertEquals(engine.testAmIOnState, engine.mPreviousState);
        assertTrue(controller.mLastConnectivityCheck > 0);
        assertEquals(0, SMCController.sLastPendingMessage);
    }

    @Test
    public void thePeriodicJobRechecksTheConnectedNetwork() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager engine = connect(context);
        List<ConnectionEventType> phases = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new app.receiver.EventListener<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                phases.add(event.connectionPhase);
            }
        });

        // the job scheduler runs the connectivity check job
        Robolectric.setupService(ConnectivityCheckService.class).onStartJob(null);
        until("re-check passed", () -> phases.contains(ConnectionEventType.CONNECTIVITY_CHECK_PASSED));
        until("connected again", () -> phases.lastIndexOf(ConnectionEventType.CONNECTED)
                > phases.indexOf(ConnectionEventType.CONNECTIVITY_CHECK_PASSED));
        assertEquals(engine.wifiConnectedState, engine.getCurrentState());
        assertTrue(SolleVel.sSMCConnectionManager.mSMCController.mLastConnectivityCheck > 0);
    }
}
