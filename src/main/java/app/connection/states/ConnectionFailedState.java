/*
 * Handles a failed connection attempt by recording the outcome in diagnostics, broadcasting
 * failure events and moving the state machine toward disconnection. onEnter branches on the
 * payload type. A ChannelRequest is mapped to a status code and an event type, then network
 * cleanup and a DisconnectDoneEvent follow. A MetadataRequest records code 23009 and posts either
 * a disconnect request or a walled-garden event, depending on its WifiAction. A null payload posts
 * DisconnectDoneEvent at once, and any other payload is only logged.
 */
package app.connection.states;

import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import net.ixrino.FailoverConfig;
import net.rentarex.ChannelRequest;
import net.rentarex.MetadataRequest;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import wifi.network.WiFiNetwork;
import wifi.network.WifiStateMachine;
import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.WifiAction;
import app.sqm2.ClientUtil;

/**
 * Connection Failed, send System into disconnected state
 */
public class ConnectionFailedState extends BaseConnectionState {

    public ConnectionFailedState(ConnectionManager mgr) {
        super("ConnectionFailedState", mgr);
    }
    
    public final void markConnectionEnd(int connectionStatusCode) {
        // Records the end time both as a GMT string and in epoch milliseconds, then writes status
        // 0 with the given code. Both access-type paths of the ChannelRequest branch call this.
        String endTime = ClientUtil.getCurrentGmtTime();
        addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", endTime));
        addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        int connectionStatus = Integer.parseInt("0");
        setConnectionStatus(mAccumulator, connectionStatus, connectionStatusCode);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLogger.debug(TAG, mName, " enter");
        // With no payload there is no network to report, so all diagnostics are skipped and a
        // disconnect-done event with a null network is posted.
        if (mPayload == null) {
            ConnectionLogger.error(TAG, "null payload during ConnectionFailedState, will send disconnect done");
            postEvent(new DisconnectDoneEvent(stateMachine.getConnectMode(), null));
            return;
        }
        if (mPayload instanceof ChannelRequest) {
            // convert channel request to network failure code
            ChannelRequest channelRequest = (ChannelRequest) mPayload;
            
            int connectionStatusCode;
            // Status code mapping: certificate failure gives 21002, IP failure gives 19002, and
            // any other channel gives 19001. For example, WIFI_KEY_INVALID gets 19001 here even
            // though it keeps its own event type below.
            switch (channelRequest.channel) {
                case EAP_CERTIFICATE_FAILURE:
                    connectionStatusCode = 21002;
                    break;
                case EAP_AUTHENTICATION_FAILURE:
                    // Authentication failure yields 21505 only when autoRetry is false and
                    // forceRefresh is true; every other combination yields 21001.
                    if (channelRequest.autoRetry == false
                            && channelRequest.forceRefresh == true) {
                        connectionStatusCode = 21505;
                    } else {
                        connectionStatusCode = 21001;
                    }
                    break;
                case FAILED_TO_OBTAIN_IP:
                    connectionStatusCode = 19002;
                    break;
                default:
                    connectionStatusCode = 19001;
            }
            
            // The request's network is cast to WiFiNetwork, so any other network type throws here.
            WiFiNetwork net = (WiFiNetwork) channelRequest.network;
            ConnectionTrigger connTrigger = channelRequest.session;
            // For X8021, the status and end time are also written on the 'Authentication' > X8021
            // node when both exist. The false-positive check runs only for other access types.
            if (net.getAccessType() == AccessType.X8021) {
                Accumulator authAccumulator = mAccumulator.getAccumulator("Authentication");
                if (authAccumulator != null) {
                    // Set connection status on diagnostics
                    Accumulator x8021 = authAccumulator.getAccumulator(AccessType.X8021.toString());
                    if (x8021 != null) {
                        setConnectionStatus(x8021, Integer.parseInt("0"), connectionStatusCode);
                        x8021.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
                        x8021.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
                    }
                }
                markConnectionEnd(connectionStatusCode);
            } else {
                markConnectionEnd(connectionStatusCode);
                evaluatePossibleFalsePositive(net);
            }

            // Records the network with the DEMOTE reason before any event is broadcast.
            recordConnectionEvent(net, ConnectionManager.SwitchReason.DEMOTE);
            
            // Broadcast revised error code.
            ConnectionEventType eventType;
            // ASSOCIATION_FAILED, IP failure, certificate failure and the two key channels each
            // map to their own event type. EAP authentication failure becomes LOGIN_FAILED, and
            // anything else becomes CONNECTION_FAILED.
            switch (channelRequest.channel) {
                case ASSOCIATION_FAILED:
                    eventType = ConnectionEventType.ASSOCIATION_FAILED;
                    break;
                case EAP_AUTHENTICATION_FAILURE:
                    eventType = ConnectionEventType.LOGIN_FAILED;
                    break;
                case FAILED_TO_OBTAIN_IP:
                    eventType = ConnectionEventType.IP_CONFIG_FAILED;
                    break;
                case EAP_CERTIFICATE_FAILURE:
                    eventType = ConnectionEventType.CERTIFICATE_EXPIRED;
                    break;
                case WIFI_KEY_INVALID:
                    eventType = ConnectionEventType.WIFI_KEY_INVALID;
                    break;
                case WIFI_KEY_REQUIRED:
                    eventType = ConnectionEventType.WIFI_KEY_REQUIRED;
                    break;
                default:
                    eventType = ConnectionEventType.CONNECTION_FAILED;
                    break;
            }

            // A new base session id starts for auto or user connections, or for any login failure,
            // unless the auth record's access type is X8021. With no auth record the type stays
            // Unknown, so the id is still incremented.
            if (connTrigger == ConnectionTrigger.AUTO_CONN
                    || connTrigger == ConnectionTrigger.USER_CONN
                    || eventType == ConnectionEventType.LOGIN_FAILED) {
                AccessType accessType = AccessType.Unknown;
                if (net.getCurrentAuthRecord() != null) {
                    accessType = net.getCurrentAuthRecord().accessType;
                }
                
                if (accessType != AccessType.X8021) {
                    stateMachine.incrementBaseSessionId(net.getCurrentAuthRecord());
                }
                
                // The new session id is written into diagnostics only when an accumulator exists.
                if (mAccumulator != null) {
                    Accumulator connectionFlowAccumulator = mAccumulator.getAccumulator("connectionFlow");
                    ConnectionAccumulatorHelper.getInstance(mAppContext).addSessionId(mAccumulator, connectionFlowAccumulator, stateMachine.getCurrentSessionId());
                }
            }

            FailoverConfig failoverConfig = null;
            if (eventType == ConnectionEventType.LOGIN_FAILED) {
                ConnectionLogger.info(TAG, "login failed for 8021x ");
                UserPrefs userPrefs = UserPrefs.getInstance(mAppContext);
                boolean autoRetry = channelRequest.autoRetry;
                // Credentials count as auto-assigned only when preferences say so and the request
                // was not an auto-retry. The resulting FailoverConfig is sent as extra data only
                // with LOGIN_FAILED.
                boolean isAutoAssigned = userPrefs.isAutoAssignedCredentials() && !autoRetry;
                failoverConfig = new FailoverConfig(true, isAutoAssigned, null);
            }
            // The specific event goes out on the main thread first, then the generic
            // CONNECTION_FAILED result event. Both carry the same status code.
            broadcastConnectionEventDetailed(eventType, net, connectionStatusCode, failoverConfig);
            broadcastConnectionResultEvent(ConnectionEventType.CONNECTION_FAILED, net, connectionStatusCode);

            ConnectionManager theStateMachine = stateMachine;
            WifiStateMachine wsm = theStateMachine.wifiManager;
            // Network configuration is touched only for client-initiated connections. It is
            // removed or disabled when the manager allows it, and otherwise disabled only for an
            // invalid key. A null wifi manager skips both actions.
            if (theStateMachine.isClientInitiatedConnection()) {
                if (theStateMachine.removeNetworkConfigAllowed(net) == true) {
                    if (wsm != null) {
                        wsm.removeNetworkConfigOrDisable(net);
                    }
                } else if (eventType == ConnectionEventType.WIFI_KEY_INVALID) {
                    if (wsm != null) {
                        ConnectionLogger.info("OM.WifiStateMachine", "Disabling network..");
                        wsm.disableNetwork(net);
                    }
                }
            }

            // DISCONNECTED is broadcast before DisconnectDoneEvent is posted, so listeners learn
            // of the disconnect before the state machine moves on.
            broadcastConnectionEventDetailed(ConnectionEventType.DISCONNECTED, net, connectionStatusCode, null);
            postEvent(new DisconnectDoneEvent(stateMachine.getConnectMode(), net));
        } else if (mPayload instanceof MetadataRequest) {
            MetadataRequest mdReq = (MetadataRequest) mPayload;
            WifiAction wifiAction = mdReq.metadata;
            WiFiNetwork net = (WiFiNetwork) mdReq.network;
            ConnectionTrigger trigger = mdReq.session;

            // OS-triggered or uninitialized sessions get a fresh session id, which is then written
            // into the 'connectionFlow' diagnostics.
            if ((trigger == ConnectionTrigger.OS_CONN) || (trigger == ConnectionTrigger.UNINITIALIZED)) {
                stateMachine.incrementBaseSessionId(net.getCurrentAuthRecord());
                Accumulator connectionFlowAccumulator = mAccumulator.getAccumulator("connectionFlow");
                String sessionId = stateMachine.getCurrentSessionId();
                ConnectionAccumulatorHelper.getInstance(mAppContext).addSessionId(
                            mAccumulator, connectionFlowAccumulator, sessionId);
            }
            // Metadata failures always record status 0 with code 23009, whatever action is
            // requested.
            setConnectionStatus(mAccumulator, 0, 23009);

            LeafAccumulator endTimeDiag = new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime());
            addLeafAccumulator(endTimeDiag);
            LeafAccumulator endTimeMsDiag = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
            addLeafAccumulator(endTimeMsDiag);
            // The pre-auth result is broadcast before any follow-up event is posted.
            broadcastConnectionEvent(ConnectionEventType.PRE_AUTH_RESULT_ACTION, mdReq.network);

            StateMachineEvent evt = null;
            // DISCONNECT records a DISABLE switch reason and requests a disconnect. ASSOCIATE
            // posts a walled-garden event marked as behind a captive portal. Any other action
            // posts no event.
            if (wifiAction == WifiAction.DISCONNECT) {
                recordConnectionEvent(net, ConnectionManager.SwitchReason.DISABLE);
                evt = new DisconnectRequestEvent(trigger, net);
                evt.mAccumulator = mAccumulator;
                postEvent(evt);
            } else if (wifiAction == WifiAction.ASSOCIATE) {
                evt = new WalledGardenEvent(trigger, net);
                evt.mAccumulator = mAccumulator;
                ((WalledGardenEvent) evt).setBehindCaptivePortal(true);
                postEvent(evt);
            }
        } else {
            // Unrecognised payloads are only logged, and no event is posted from this branch.
            ConnectionLogger.error(TAG, "unknwon payload during ConnectionFailedState");
        }
    }
}
