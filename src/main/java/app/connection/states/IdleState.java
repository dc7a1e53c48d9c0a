/*
 * Idle state of the connection state machine. On entry it resets the logging transaction id and
 * saves the telemetry accumulator. It then replays a queued connection request if there is one;
 * otherwise it lets the connection manager check for an MDS connection, and if that reports
 * nothing it marks the device as eligible for probing. Leaving the state withdraws that probe
 * eligibility.
 */
package app.connection.states;

import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMProceedConnectEvent;

import app.connection.ConnectionManager;
import app.connection.PendingConnectionInfo;
import wifi.network.WiFiNetwork;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.device.state.Logger2;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.wlan.types.ConnectionTrigger;

public class IdleState extends BaseConnectionState {
    
    public IdleState(ConnectionManager sm) {
        super("IdleState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        ConnectionLogger.resetTransactionId();
        
        // save current Accumulator 
        ConnectionAccumulatorHelper connAccumHelper = ConnectionAccumulatorHelper.getInstance(mAppContext);
        connAccumHelper.saveAccumulator();

        ConnectionManager conman = ConnectionManager.getInstance(mAppContext);

        boolean processed = false;
        // A pending request is cleared and counted as processed even when its network is null. So
        // a request with no network starts no connection and also suppresses the MDS check and the
        // probe broadcast.
        PendingConnectionInfo pr = conman.getPendingConnectionRequest();
        if (pr != null) {
            WiFiNetwork wn = pr.request;
            if (wn != null) {
                Logger2.i("OM.ConnectionManagerSM", "initiating ", pr.toString());
                ConnectionTrigger trigger = pr.target;
                conman.setCreatePoiOnConnect(pr.retry);
                EventCenter.getInstance().broadcast(new OMProceedConnectEvent(wn, trigger));
            }

            conman.clearPendingConnectionRequest();
            processed = true;
        } else {
            Logger2.i("OM.ConnectionManagerSM", "no pending connection requests to process");
        }

        // This runs only when nothing was queued. When checkAndNotifyMDSConnection returns true,
        // no probe-eligible event is sent.
        if (!processed) {
            processed = conman.checkAndNotifyMDSConnection();
            if( ! processed ) {
                EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));
            }
        }
    }

    @Override
    public void onExit() {
       // False is broadcast unconditionally to pair with the true sent on entry, even though entry
       // may not have sent it.
       EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
    }
}
