package app.connection.states;

import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.connection.ConnectionManager;
import app.wlan.types.ConnectionEventType;
import logging.connection.ConnectionLogger;
import net.rentarex.ConfigRequest;
import wifi.network.WiFiNetwork;

/**
 * Entered when the Am-I-On test found a portal on a network the client can log in to: reports the
 * pre-auth phase and hands the portal response on to the login through the Themis status wait.
 */
public class PreAuthState extends BaseConnectionState {

    public PreAuthState(ConnectionManager sm) {
        super("PreAuthState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        ConfigRequest request = (ConfigRequest) mPayload;
        if (request == null) {
            ConnectionLogger.e(TAG, "received null payload in PreAuthState");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) request.network;
        broadcastConnectionEvent(ConnectionEventType.PRE_AUTH, network);

        // the wait state logs in at once when the Themis status is known, and picks the captcha
        // login for FLT1 networks
        StateMachineEvent event = new WaitForThemisStatusEvent(request.session, network, request.config);
        event.mAccumulator = mAccumulator;
        postEvent(event);
    }
}
