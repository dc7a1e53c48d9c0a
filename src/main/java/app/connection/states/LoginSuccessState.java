/*
 * On a successful login it broadcasts LOGIN_SUCCESS, records login history and posts the next
 * event. That event is a QoE check when the network is QoE-managed. Otherwise it re-evaluates the
 * state machine and posts a WifiConnectedEvent carrying a QoE state with action code 0.
 */
package app.connection.states;

import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.connection.ConnectionManager;
import net.ixrino.QoeState;
import wifi.network.WiFiNetwork;
import net.rentarex.AuthRequest;
import logging.connection.ConnectionLogger;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionEventType;

public class LoginSuccessState extends BaseConnectionState {

    public LoginSuccessState(ConnectionManager sm) {
        super("LoginSuccessState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        AuthRequest lrp = (AuthRequest) mPayload;
        // A null payload ends entry with no broadcast and no follow-up event.
        if (lrp == null) {
            ConnectionLogger.e(TAG, "received null payload instance during login success");
            return;
        }

        WiFiNetwork wn = (WiFiNetwork) lrp.getNetwork();
        int errCode = lrp.maxRetries;
        // The SSID is captured before the broadcast and history calls that receive the network.
        String connectedTo = wn.ssid; // keep a copy of connectedTo

        // connection event
        super.broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_SUCCESS, wn, errCode, null);
        // maintain connection history
        recordLoginHistoryAsync(wn.location, stateMachine.getLastLocation(), wn.getAccessType(), errCode, connectedTo);

        StateMachineEvent sme;
        // Managed networks defer the connected event to the QoE check, while others get a
        // placeholder QoE state with action code 0.
        if (wn.getManagedQoEFlag()) {
            sme = new QoECheckEvent(
                    errCode,
                    lrp.session,
                    lrp.getAuthMethod(),
                    wn,
                    CaptivePortalCheck.LOGIN_SUCCESS);
        } else {
            //Create dummy QoeState with action code 0
            QoeState qoeState = new QoeState();
            Integer i = new Integer(0);
            qoeState.setQoeActionCode(i);

            
            // evaluate(true) runs only on this branch, whereas the failure state calls
            // evaluate(false).
            stateMachine.evaluate(true);
            sme = new WifiConnectedEvent(
                    errCode,
                    lrp.session,
                    lrp.getAuthMethod(),
                    wn,
                    CaptivePortalCheck.LOGIN_SUCCESS,
                    qoeState);
        }

        // The accumulator travels with whichever event was chosen.
        sme.mAccumulator = mAccumulator;
        super.postEvent(sme);
    }
}
