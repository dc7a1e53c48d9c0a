/*
 * Drives a Wi-Fi disconnect. With a DisableNetworkRequest it broadcasts DISCONNECTING and collects
 * a session stop record if a session is active. It then either removes or disables the network
 * configuration or simply disconnects, and optionally disables the network. In that case the
 * WifiDisconnectedEvent is posted only from onTimeout. A LinkPayload, meaning the link already
 * went down, posts the event at once.
 */
package app.connection.states;

import app.connection.ConnectionManager;
import app.demeter.RecordUtils;
import app.link.payload.LinkPayload;
import app.oaa.OpenAccessAuthenticator;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;
import logging.connection.ConnectionLogger;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;
import wifi.network.WifiStateMachine;

public class WifiDisconnectingState extends BaseConnectionState {

    public WifiDisconnectingState(ConnectionManager sm) {
        super("WifiDisconnectingState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLogger.d(TAG, mName, " enter");

        if (mPayload == null) {
            ConnectionLogger.e(TAG, "received null payload during disconnection start");
            return;
        }

        if (mPayload instanceof DisableNetworkRequest) {
            DisableNetworkRequest request = (DisableNetworkRequest) mPayload;
            WifiStateMachine sm = stateMachine.wifiManager;
            WiFiNetwork network = (WiFiNetwork) request.network;

            broadcastConnectionEvent(ConnectionEventType.DISCONNECTING, network);
            if (RecordUtils.isSessionActive(network.getCurrentAuthRecord())) {
                // The stop record taken here passes false as its last flag; the one sent with the
                // disconnected event passes true.
                OpenAccessAuthenticator.getInstance(mAppContext)
                        .collectSessionStopRecord(network, stateMachine.getCurrentSessionId(), false);
            }

            // The configuration is removed only while connected or connecting and when the manager
            // allows it; otherwise a plain disconnect is issued.
            if (sm.isConnectedOrConnecting() && stateMachine.removeNetworkConfigAllowed(network)) {
                sm.removeNetworkConfigOrDisable(network);
            } else {
                ConnectionLogger.i(TAG, "disconnecting from current network");
                sm.disconnect();
            }

            // Disabling comes in addition to whichever branch ran above.
            if (request.disableNetwork) {
                sm.disableNetwork(network);
            }
        } else if (mPayload instanceof LinkPayload) {
            ConnectionLogger.i(TAG, "received WifiLinkPayload for WifiDisconnectingState, " +
                    "will get connection mode from ConnMgr");
            LinkPayload payload = (LinkPayload) mPayload;
            sendWifiDisconnectedEvent(payload.link, stateMachine.getConnectMode());
        } else {
            ConnectionLogger.e(TAG, String.format("received unknown payload %s during " +
                            "connection initiation",
                    mPayload.getClass().getSimpleName()));
        }
    }

    /**
     * Only DisableNetworkRequest posts on timeout. For a LinkPayload the event was already posted
     * on entry.
     */
    @Override
    public void onTimeout() {
        if (mPayload == null) {
            ConnectionLogger.e(TAG, "received null payload during disconnection start");
            return;
        }

        if (mPayload instanceof DisableNetworkRequest) {
            DisableNetworkRequest request = (DisableNetworkRequest) mPayload;
            sendWifiDisconnectedEvent((WiFiNetwork) request.network, stateMachine.getConnectMode());
        }
    }

    /**
     * Collects a stop record for a session that is still active, then posts the disconnected event
     * with this state's accumulator.
     */
    public void sendWifiDisconnectedEvent(WiFiNetwork network, ConnectionTrigger connectionMode) {
        // collect session stop record
        if (RecordUtils.isSessionActive(network.getCurrentAuthRecord())) {
            OpenAccessAuthenticator.getInstance(mAppContext)
                    .collectSessionStopRecord(network, stateMachine.getCurrentSessionId(), true);
        }
        StateMachineEvent disconnected = new WifiDisconnectedEvent(network, connectionMode);
        disconnected.mAccumulator = mAccumulator;
        super.postEvent(disconnected);
    }
}
