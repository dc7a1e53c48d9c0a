/*
 * Handles entry into the state reached once logout has finished. It reads the network request from
 * the state payload, announces LOGOUT_COMPLETED for its Wi-Fi network, and then posts a
 * WifiDisconnectingEvent so the state machine moves on to the disconnect.
 */
package app.connection.states;

import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.connection.ConnectionManager;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import logging.connection.ConnectionLogger;
import net.rentarex.NetworkRequest2;
import wifi.network.WiFiNetwork;

/**
 * Entered once logout is done; announces it and starts the Wi-Fi disconnect
 */
public class LogoutDoneState extends BaseConnectionState {

    public LogoutDoneState(ConnectionManager connectionManager)
    {
        super("LogoutDoneState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        NetworkRequest2 payload     = (NetworkRequest2) mPayload;
        WiFiNetwork network         = null;

        // A null payload is logged and nothing is broadcast or posted, so the machine gets no next
        // event from this state.
        if (payload == null)
        {
            ConnectionLogger.e(TAG, "received null ConnectivityPayload during LogoutDoneState");
            return;
        }

        network = (WiFiNetwork)payload.getNetwork();
        broadcastConnectionEvent(ConnectionEventType.LOGOUT_COMPLETED, network);
        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        ConnectionTrigger trigger = payload.session;
        // The disconnect event carries the request's session trigger and the same network that was
        // announced above.
        StateMachineEvent event = new WifiDisconnectingEvent(trigger, wifiNetwork);
        // Handing over this state's accumulator lets the disconnect steps add to the same
        // telemetry record.
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }
}
