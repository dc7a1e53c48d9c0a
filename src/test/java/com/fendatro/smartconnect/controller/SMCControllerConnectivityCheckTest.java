package com.fendatro.smartconnect.controller;

import static com.fendatro.smartconnect.SdkTestState.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionManager;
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

    /** The activated SDK, provisioned, on an open network (not managed by the profile) that passed Am-I-On. */
    private static ConnectionManager connect(Application context, boolean withProfile) throws Exception {
        if (withProfile) {
            SdkTestState.startProvisioned(context);
        } else {
            SdkTestState.startActivated(context);
            // the provisioning of the activated SDK completes: the connection manager makes its controller
            SolleVel.sendProvisionEvent(false);
        }
        // the open network reaches the open internet, not a portal
        java.util.ArrayList<app.device.state.AmIOnEntry> amIOn = new java.util.ArrayList<>();
        amIOn.add(new app.device.state.AmIOnEntry(StubServer.BASE + "/engine/amion", stubs.server.EngineServices.ONLINE_TEXT, "PremiumWifi"));
        app.config.Config.getInstance(context).directoriesConfig.authUrlEntries = amIOn;

        // an open network, not managed by the profile, joins and passes its Am-I-On check
        ConnectionManager engine = ConnectionManager.getInstance(context);
        assertTrue(engine.initiateConnection(ConnectionTrigger.USER_CONN, new WiFiNetwork("StubOpen", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open")));
        SdkTestState.osJoins(context, "StubOpen", "00:11:22:33:44:55");
        until("connected", () -> engine.getCurrentState() == engine.wifiConnectedState);
        return engine;
    }

    @Test
    public void aQoECheckOnTheConnectedNetworkRunsOnceItsConnectivityCheckPassed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager engine = connect(context, false);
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
    public void aSignalBelowThePreferenceProfilesThresholdSwitchesAway() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager engine = connect(context, true);
        // the delivered preference profile disconnects below -85 dBm
        SMCController controller = SolleVel.sSMCConnectionManager.mSMCController;
        until("connection seen", () -> controller.mSMCWiFiNetwork != null);
        EventCenter.getInstance().broadcast(new com.sollevel.events.wifi.OMWiFiRssiEvent(-80));
        until("reading seen", () -> controller.mCurrentRSSI == -80);
        assertEquals(engine.wifiConnectedState, engine.getCurrentState());
        EventCenter.getInstance().broadcast(new com.sollevel.events.wifi.OMWiFiRssiEvent(-90));
        until("switched away", () -> engine.getCurrentState() != engine.wifiConnectedState);
    }

    @Test
    public void thePeriodicJobRechecksTheConnectedNetwork() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ConnectionManager engine = connect(context, false);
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
