/*
 * Handles a Wi-Fi connection whose Am-I-On check failed. On entry it writes end-of-connection
 * telemetry and broadcasts AMION_FAILED. A network for which isIpassIdentifiedNetwork() is true is
 * then demoted, and disconnected for auto-connect sessions. Any other network gets a delayed
 * retest instead. The retest runs through AmIOnHandler: ACTION_TEST increments testCount and
 * starts AmIOnTester. AmIOnCallback then either posts ACTION_CONNECTED back to the handler or,
 * while testCount is below 1, queues another test. ACTION_CONNECTED leads to sendConnectedEvent,
 * which binds the process to the network and posts a WifiConnectedEvent. onExit removes queued
 * tests and drops both helpers.
 */
package app.connection.states;

import android.os.Handler;
import android.os.Message;

import app.connection.ConnectionManager;
import app.connection.NetworkTransportHelper;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;
import app.sqm2.ClientUtil;
import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;
import logging.connection.ConnectionLogger;
import net.ixrino.ConnectivityState;
import net.rentarex.EnabledRequest;
import net.rentarex.NetworkRequest2;
import openmobile.session.amiontest.AmIOnTester;
import wifi.network.WiFiNetwork;

public class AmIOnFailedState extends BaseConnectionState {

    /**
     * Created lazily on entry and set to null on exit. The callback checks it for null before
     * posting, so a result that arrives after exit posts nothing.
     */
    private AmIOnHandler amIOnHandler;
    private AmIOnTester amIOnChecker;
    /**
     * Counts the tests started since entry. It is reset on entry, incremented when each
     * ACTION_TEST is handled, and read by the callback to cap retries.
     */
    private int testCount = 0;

    public AmIOnFailedState(ConnectionManager sm) {
        super("AmIOnFailedState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The payload must be both a NetworkRequest2 and an EnabledRequest, because it is cast to
        // each below; any other type throws ClassCastException.
        NetworkRequest2 payload = (NetworkRequest2) mPayload;
        final ConnectionTrigger connectionMode = payload.session;
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnabledRequest request = (EnabledRequest) mPayload;

        // Only OS-initiated or uninitialized sessions tie this record to the current base session
        // id. They also nest it under the connectionFlow accumulator when that accumulator exists.
        if ((connectionMode == ConnectionTrigger.OS_CONN) ||
                (connectionMode == ConnectionTrigger.UNINITIALIZED)) {
            LeafAccumulator leaf = new LeafAccumulator("baseSessionId",
                    stateMachine.getCurrentSessionId());
            super.addLeafAccumulator(leaf);
            Accumulator connectionFlowAcc = mAccumulator.getAccumulator("connectionFlow");
            if (connectionFlowAcc != null) {
                connectionFlowAcc.addChild((AccumulatorNode) leaf);
            }
        }

        // The status code follows request.enabled: 19112 when enabled, 19106 otherwise. The
        // broadcast below uses the same pair.
        setConnectionStatus(mAccumulator, 0,
                request.enabled ? 19112 : 19106);

        super.addLeafAccumulator(new LeafAccumulator(
                "ConnectionEndTime",
                ClientUtil.getCurrentGmtTime()));
        super.addLeafAccumulator(new LeafAccumulator(
                "ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis())));

        super.evaluatePossibleFalsePositive(network);

        if (request.enabled) {
            broadcastConnectionEventDetailed(ConnectionEventType.AMION_FAILED, network,
                    19112,
                    new ConnectivityState());
        } else {
            broadcastConnectionEventDetailed(ConnectionEventType.AMION_FAILED, network,
                    19106, new ConnectivityState());
        }

        network = (WiFiNetwork) payload.getNetwork();
        ConnectionLogger.i(TAG, "AmIOn failed for network: ", network.ssid);
        // If its a partner network, then trigger DEMOTE switch and return
        if (network.isIpassIdentifiedNetwork()) {
            boolean autoConnTrigger = connectionMode == ConnectionTrigger.AUTO_CONN;
            recordConnectionEvent(network, ConnectionManager.SwitchReason.DEMOTE);
            // Only AUTO_CONN sessions post a DisconnectRequestEvent. Every identified network
            // returns here after the DEMOTE record, so no retest is scheduled for it.
            if (autoConnTrigger) {
                ConnectionLogger.i(TAG, "Initiating disconnect as connectionMode= ", connectionMode);
                StateMachineEvent event = new DisconnectRequestEvent(connectionMode,
                        (WiFiNetwork) payload.getNetwork());
                event.mAccumulator = mAccumulator;
                super.postEvent(event);
            }
            return;
        }

        // The tester and handler are reused if they still exist. The first test fires after 30 *
        // 1000 = 30000 ms.
        testCount = 0;
        if (amIOnChecker == null) {
            amIOnChecker = new AmIOnTester();
            amIOnChecker.listener = new AmIOnCallback();
        }
        if (amIOnHandler == null) {
            amIOnHandler = new AmIOnHandler();
        }
        amIOnHandler.sendEmptyMessageDelayed(AmIOnHandler.ACTION_TEST, 30 * 1000);
        ConnectionLogger.i(TAG, "initiated periodic AmIOn check...");
    }

    @Override
    public void onExit() {
        if (amIOnHandler != null) {
            amIOnHandler.removeMessages(AmIOnHandler.ACTION_TEST);
            amIOnHandler = null;
        }
        if (amIOnChecker != null) {
            amIOnChecker.listener = null;
            amIOnChecker = null;
        }
    }

    /**
     * testCount is incremented before each test starts. So the first failed result already sees 1
     * and stops, which means one delayed test runs per entry. A CONNECTED result never posts the
     * event directly; it goes through the handler's queue.
     */
    private class AmIOnCallback implements AmIOnTester.TestCallback {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int statusCode) {
            if (status == AmIOnTester.AmIOnStatus.CONNECTED) {
                // Send the connected event to new state to check internet connectivity
                ConnectionLogger.i(TAG, "AmIOn is true, sending connected event");
                if (amIOnHandler != null) {
                    amIOnHandler.sendEmptyMessage(AmIOnHandler.ACTION_CONNECTED);
                }
            } else {
                if (testCount >= 1) {
                    ConnectionLogger.i(TAG, "maximum AmIOn trials elapsed, will not test AmIOn further");
                    return;
                }
                ConnectionLogger.i(TAG, "AmIOn is false, will check after 30 seconds, current test counter:", testCount);
                if (amIOnHandler != null) {
                    amIOnHandler.sendEmptyMessageDelayed(AmIOnHandler.ACTION_TEST, 30 * 1000);
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor inside onEnter. It therefore runs on the
     * entering thread's Looper, and that thread must have one.
     */
    private class AmIOnHandler extends Handler {

        public static final int ACTION_TEST = 0x01;
        public static final int ACTION_CONNECTED = 0x02;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_TEST:
                    testCount++;
                    ConnectionLogger.i(TAG, "testing AmIOn start...");
                    // amIOnChecker is set on entry before the first message. onExit removes
                    // pending ACTION_TEST messages before clearing it.
                    amIOnChecker.testConnection(mAppContext, 119, 20);
                    break;
                case ACTION_CONNECTED:
                    sendConnectedEvent();
                    break;
            }
        }
    }

    /**
     * Order matters here. Connection info is first written into the AMION_RETRY accumulator. Then
     * the auth record iteration is reset, the process is bound to the network and the state
     * machine is evaluated. Only then is the event posted carrying that accumulator.
     */
    private void sendConnectedEvent() {
        try {
            NetworkRequest2 payload = (NetworkRequest2) mPayload;
            ConnectionTrigger connectionMode = payload.session;
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();

            AccessType accessType = network.getAccessType();
            Accumulator connectfailurePacketAccumulator = ConnectionAccumulatorHelper
                    .getInstance(mAppContext)
                    .getAccumulator(ConnectionAccumulatorHelper.AccumulatorSource.AMION_RETRY);

            ConnectionAccumulatorHelper.getInstance(mAppContext)
                    .setConnectionInfo((WiFiNetwork) payload.getNetwork(),
                            payload.session, mAppContext, connectfailurePacketAccumulator,
                            stateMachine.getCurrentSessionId());
            network.resetAuthRecordIteration();
            // OS-initiated or uninitialized sessions report 14407; every other trigger reports
            // 23000.
            int statusCode = (connectionMode == ConnectionTrigger.OS_CONN ||
                    connectionMode == ConnectionTrigger.UNINITIALIZED) ?
                    14407 : 23000;
            NetworkTransportHelper.getInstance(mAppContext).bindProcessToNetwork();
            stateMachine.evaluate(true);
            StateMachineEvent event = new WifiConnectedEvent(statusCode, connectionMode,
                    accessType, network, CaptivePortalCheck.AM_I_ON, null);
            event.mAccumulator = connectfailurePacketAccumulator;
            super.postEvent(event);
        } catch (Exception e) {
            ConnectionLogger.e(TAG, "error while sending connected event: ", e.getMessage());
        }
    }
}
