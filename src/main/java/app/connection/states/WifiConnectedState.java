/*
 * Finalises a successful Wi-Fi connection from a CodedRequest payload. It uploads failed session
 * records and may start an auth request. It writes connected status and end times into the
 * telemetry accumulators. It then broadcasts the detailed and result CONNECTED events, ONLINE
 * connectivity and, if requested, a POI update, and records the connection with the PROMOTE
 * reason.
 */
package app.connection.states;

import app.connection.ConnectionManager;
import net.rentarex.CodedRequest;
import wifi.network.WiFiNetwork;
import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.oaa.OpenAccessAuthenticator;
import app.sqm2.ClientUtil;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionStatus2;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPoiUpdateEvent;

public class WifiConnectedState extends BaseConnectionState {
    @Override
    public void onEnter()
    {
        super.onEnter();
        CodedRequest payload = ((CodedRequest) mPayload);
        // A null payload stops here after logging, with nothing broadcast and no event posted.
        if(payload==null){
            ConnectionLogger.error(TAG, "received null payload in wificonnected state");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) payload.network;
        int code = payload.code;
        // The upload runs for every non-null payload, before any code check.
        OpenAccessAuthenticator.getInstance(mAppContext).uploadFailedSessionRecords();
        // 14407 and 23000 are the codes postWifiConnected in WalledGardenState gives networks
        // without authentication. Any other code, such as 21050, starts an auth request only while
        // the current auth record's session is active.
        if(code != 14407 && code != 23000
                && RecordUtils.isSessionActive(network.getCurrentAuthRecord())) {
            OpenAccessAuthenticator.getInstance(mAppContext).performAuthRequest(network, stateMachine.getCurrentSessionId());
        }
        LeafAccumulator endTime;
        // For 21050 the X8021 child of the "Authentication" accumulator also gets status 1 and
        // both end-time leaves; if either level is missing, this step is skipped.
        if(code == 21050)
        {
            Accumulator authenticationAcumm =mAccumulator.getAccumulator("Authentication");
            if(authenticationAcumm!= null){
                Accumulator authenticationPassPointAccumm =authenticationAcumm.getAccumulator(AccessType.X8021.toString());
                if(authenticationPassPointAccumm!= null){
                    setConnectionStatus(authenticationPassPointAccumm, 1, code);
                    endTime =new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime());
                    authenticationPassPointAccumm.addChild(endTime);
                    endTime =new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
                    authenticationPassPointAccumm.addChild(endTime);
                }

            }

        }
        Object data = payload.payload;
        // The top-level accumulator gets status 1 and the code for every code, not only 21050.
        setConnectionStatus(mAccumulator, 1, code);
        endTime =new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime());
        addLeafAccumulator(endTime);
        endTime =new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
        addLeafAccumulator(endTime);

        // The request's own payload object is passed through as the detail of the detailed event.
        broadcastConnectionEventDetailed(ConnectionEventType.CONNECTED, network, code, data);
        broadcastConnectionResultEvent(ConnectionEventType.CONNECTED, network, code);
        // If geofence creation is supported, we will create the poi
        boolean createPoi =  stateMachine.createPoiOnConnect;
        // A one-shot flag on the state machine: it is cleared after one POI broadcast, so later
        // connects create none until it is set again.
        if(createPoi)
        {
            Logger2.info("OM.ConnectionManagerSM", "Creating geofence for ", network.ssid);
            OMPoiUpdateEvent poiEvent = new OMPoiUpdateEvent(network);
            EventCenter.getInstance().broadcast(poiEvent);
            stateMachine.createPoiOnConnect = false;
        }
        //Broadcast Converged Connectivity Event.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionStatus2.ONLINE, "wifi"));
        recordConnectionEvent(network, ConnectionManager.SwitchReason.PROMOTE);
    }


    public WifiConnectedState(ConnectionManager cMgr)
    {
        super("WifiConnectedState", cMgr);
    }
}
