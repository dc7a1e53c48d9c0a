/*
 * Starts a Wi-Fi connection. With a CredentialsRequest it prepares telemetry and announces
 * LINK_CONNECTING. An 802.1X network whose CA certificate no longer yields a valid username is
 * rejected with a ConnectionFailedEvent. For X8021 access it builds session-specific credentials,
 * then asks the WifiStateMachine to connect. A LinkPayload means the OS started the connection, so
 * only the broadcast is sent; any other payload is logged.
 */
package app.connection.states;

import app.cert.CertKey;
import app.cert.CertificateManager;
import app.config.NetworkRecord;
import app.connection.ConnectionManager;
import app.connection.CredentialInfo;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.link.payload.LinkPayload;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.WifiFailureReason;
import auth.AuthRecord;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.statemachine.StateMachineEvent;
import logging.connection.ConnectionLogger;
import net.rentarex.CredentialsRequest;
import wifi.network.WiFiNetwork;
import wifi.network.WifiStateMachine;

import java.util.HashMap;

public class ConnectingState extends BaseConnectionState {

    public ConnectingState(ConnectionManager sm) {
        super("ConnectingState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        if (mPayload == null) {
            ConnectionLogger.e(TAG, "received null payload during connection initiation");
            return;
        }
        if (mPayload instanceof CredentialsRequest) {
            CredentialsRequest request = (CredentialsRequest) mPayload;
            WifiStateMachine sm = stateMachine.wifiManager;
            WiFiNetwork network = (WiFiNetwork) request.network;
            WiFiNetwork currNetwork = network;

            // The shared helper is pointed at this state's accumulator, which also replaces the
            // "ConnectionInfo" entry. setConnectionInfo is given no session id yet, because the
            // X8021 path increments it further down.
            ConnectionAccumulatorHelper accumulatorHelper = ConnectionAccumulatorHelper.getInstance(mAppContext);
            accumulatorHelper.accumulator = mAccumulator;
            accumulatorHelper.accumulatorManager.replaceAccumulator("ConnectionInfo", accumulatorHelper.accumulator);
            ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(
                    currNetwork, request.session, mAppContext, mAccumulator,
                    null);
            // pendingRecheck mirrors the current auth record's forceDynamic flag. It is left
            // unchanged when there is no record.
            if (currNetwork.getCurrentAuthRecord() != null) {
                currNetwork.pendingRecheck = currNetwork.getCurrentAuthRecord().forceDynamic;
            }

            broadcastLinkConnecting(request.session, network);
            boolean disableNetworkFlag = false;
            // The certificate check runs only for 802.1X records with a non-empty CA certificate.
            // Missing accountInfo skips it.
            if (network.currentRecord != null && network.currentRecord.is8021X()) {
                NetworkRecord.AccountInfo ai = network.currentRecord.accountInfo;
                String caCert = (ai != null) ? ai.caCertificate : null;
                if (!StringUtils.isNullOrEmpty(caCert)) {
                    CertKey certKey = new CertKey(caCert);
                    CertificateManager certificateManager = new CertificateManager(mAppContext);
                    String uname = certificateManager.getValidCertUname(certKey);
                    // A null username means the certificate is no longer valid. The network is
                    // then marked CERTIFICATE_EXPIRED and a DISABLE switch is recorded.
                    if (uname == null) {
                        // Cert no longer valid - mark.
                        network.callback = ConnectionEventType.CERTIFICATE_EXPIRED;
                        recordConnectionEvent(network, ConnectionManager.SwitchReason.DISABLE);
                        disableNetworkFlag = true;
                    }
                }
            }
            // The failure path returns before sm.connect, so a network with an expired certificate
            // is never connected.
            if (disableNetworkFlag) {
                StateMachineEvent connectionFailed = new ConnectionFailedEvent(
                        WifiFailureReason.EAP_CERTIFICATE_FAILURE,
                        request.session, network);
                connectionFailed.mAccumulator = mAccumulator;
                super.postEvent(connectionFailed);
                return;
            }

            CredentialInfo credentialInfo = request.getCredentials();
            if (network.getAccessType().equals(AccessType.X8021)) {
                // The base session id is incremented first. getCurrentSessionId then returns the
                // new id, which is used for the credentials and the auth accumulator.
                stateMachine.incrementBaseSessionId(network.getCurrentAuthRecord());
                AuthRecord authRecord = network.getCurrentAuthRecord();
                String sessionId = stateMachine.getCurrentSessionId();
                String profileUsername = stateMachine.profileUsername;
                String profileDomain = stateMachine.profileDomain;
                String profilePassword = stateMachine.profilePassword;
                credentialInfo = request.getCredentials();
                // Filled by getAuthCreds. A key it does not set reads back as null.
                HashMap<String, String> cred = new HashMap<>();
                stateMachine.getAuthCreds(authRecord, sessionId, credentialInfo, cred,
                        profilePassword, profileDomain, profileUsername);
                String nai = cred.get("NAI");
                String password = cred.get("PASSWORD");
                String outerNai = cred.get("OUTER_NAI");
                // Without an SMC credential, the derived PASSWORD replaces the request's password.
                // With one, the credentials from getCredentials are used unchanged.
                if (!credentialInfo.hasSmcCredential) {
                    credentialInfo = new CredentialInfo(credentialInfo.prefix,
                            credentialInfo.userName, password,
                            credentialInfo.domain, false);
                }

                // The inner and outer identities are set on the network before sm.connect reads
                // it.
                currNetwork.identity = nai;
                currNetwork.anonymousIdentity = outerNai;
                createAuthAccumulator(authRecord, nai, sessionId);
            }
            sm.connect(currNetwork, credentialInfo);
        } else if (mPayload instanceof LinkPayload) {
            // This state could not have been achieved by the CM, so it must be the OS
            WiFiNetwork network = ((LinkPayload) mPayload).link;
            broadcastLinkConnecting(ConnectionTrigger.OS_CONN, network);
        } else {
            ConnectionLogger.e(TAG, String.format("received unknown payload %s during " +
                            "connection initiation",
                    mPayload.getClass().getSimpleName()));
        }
    }

    /**
     * Sets network.callback and broadcasts on the main thread. The event carries both
     * getCurrentSessionId() and stateMachine.sessionId.
     */
    public final void broadcastLinkConnecting(ConnectionTrigger trigger, WiFiNetwork network) {
        network.callback = ConnectionEventType.LINK_CONNECTING;
        OMConnectionEvent event = new OMConnectionEvent(ConnectionEventType.LINK_CONNECTING, network,
                trigger, 0, mAccumulator, stateMachine.getCurrentSessionId(),
                stateMachine.sessionId, null);
        EventCenter.getInstance().broadcastOnMainThread(event);
    }
}
