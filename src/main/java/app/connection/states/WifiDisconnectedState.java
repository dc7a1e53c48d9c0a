/*
 * Handles a Wi-Fi disconnect from a DisableNetworkRequest payload. If the network's auth session
 * is active, a session stop record is collected. The network's auth record iteration is then
 * reset, and the disconnect is broadcast as connection, connectivity and result events. Finally a
 * DisconnectDoneEvent is posted with the current connect mode.
 */
package app.connection.states;

import app.connection.ConnectionManager;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;
import app.demeter.RecordUtils;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.oaa.OpenAccessAuthenticator;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionStatus2;

import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.events.OMConnectivityEvent;

public class WifiDisconnectedState extends BaseConnectionState
{
    public WifiDisconnectedState(ConnectionManager cMgr)
    {
        super("WifiDisconnectedState", cMgr);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLogger.debug(TAG, mName, " enter");
        DisableNetworkRequest payload = (DisableNetworkRequest) mPayload;
        // Even with a null payload a DisconnectDoneEvent is posted, with a null network, so the
        // state machine still gets its completion event.
        if(payload==null){
            ConnectionLogger.error(TAG, "received null payload instance during wifi disconnected state");
            postEvent(new DisconnectDoneEvent(stateMachine.getConnectMode(), null));
            return ;
        }

        WiFiNetwork network = (WiFiNetwork) payload.network;
        // A stop record is collected only when the current auth record's session is active.
        if(RecordUtils.isSessionActive(network.getCurrentAuthRecord()))
        {
            OpenAccessAuthenticator.getInstance(mAppContext).collectSessionStopRecord(network, stateMachine.getCurrentSessionId(), true);
        }

        network = (WiFiNetwork) payload.network;

        // The reset happens before any broadcast, so listeners see the network with its iteration
        // already reset.
        network.resetAuthRecordIteration();

        broadcastConnectionEvent(ConnectionEventType.DISCONNECTED, network);
        //Broadcast Converged Connectivity Event.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionStatus2.DISCONNECTED, "wifi"));
        broadcastConnectionResultEvent(ConnectionEventType.DISCONNECTED, network, 0);

        // Posted last, after every broadcast has gone out.
        postEvent(new DisconnectDoneEvent(stateMachine.getConnectMode(), network));
    }

}
