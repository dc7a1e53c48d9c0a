/*
 * Handles entry into the state reached when a mobile data connection has ended. It announces
 * DISCONNECTED for the request's network and posts a DisconnectDoneEvent. With a null payload both
 * the network and the session are null.
 */
package app.connection.states;

import com.sollevel.conn.events.DisconnectDoneEvent;

import app.connection.ConnectionManager;
import app.wlan.types.ConnectionEventType;
import net.zallalio.MdsNetwork;
import net.zallalio.request.MdsNetworkRequest;
import net.rentarex.NetworkRequest2;

public class MdsDisconnectedState extends BaseConnectionState {

    public MdsDisconnectedState (ConnectionManager connMgr)
    {
        super("MdsDisconnectedState", connMgr);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        NetworkRequest2 request = (MdsNetworkRequest)mPayload;
        MdsNetwork mdsNetwork = null;
        if (request != null)
        {
            mdsNetwork = (MdsNetwork) request.network;
        }
        broadcastConnectionEvent(ConnectionEventType.DISCONNECTED,
                mdsNetwork);
        // The session is read only when the request exists, which avoids a null dereference.
        DisconnectDoneEvent disconnectDoneEvent = new DisconnectDoneEvent(request != null ? request.session : null, mdsNetwork);
        super.postEvent(disconnectDoneEvent);
    }

}
