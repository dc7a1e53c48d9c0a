package app.connection;

import android.content.Context;
import android.location.Location;

import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.Config;
import app.connection.states.AmIOnFailedState;
import app.connection.states.ConnectingState;
import app.connection.states.ConnectionFailedState;
import app.connection.states.HumanVerifyState;
import app.connection.states.IdleState;
import app.connection.states.IpAcquiredState;
import app.connection.states.LoggingInState;
import app.connection.states.LoggingOutState;
import app.connection.states.LoginFailedState;
import app.connection.states.LoginSuccessState;
import app.connection.states.LogoutDoneState;
import app.connection.states.MdsConnectedState;
import app.connection.states.MdsDisconnectedState;
import app.connection.states.PreAmIonState;
import app.connection.states.PreAuthState;
import app.connection.states.QoECheckState;
import app.connection.states.TestAmIOnState;
import app.connection.states.ThemisProbingState;
import app.connection.states.WaitForThemisStatusState;
import app.connection.states.WalledGardenState;
import app.connection.states.WifiConnectedState;
import app.connection.states.WifiDisconnectedState;
import app.connection.states.WifiDisconnectingState;
import app.connection.states.WifiTransportRequestState;
import app.device.state.AmIOnEntry;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.link.payload.LinkPayload;
import app.receiver.EventListener;
import app.statemachine2.StateMachine;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.WifiFailureReason;
import auth.AuthRecord;
import connection.policy.CMPolicyManager;
import logging.connection.ConnectionLogger;
import net.zallalio.MdsNetwork;
import wifi.network.DhcpInfo2;
import wifi.network.WiFiNetwork;
import wifi.network.WifiInfo2;
import wifi.network.WifiStateMachine;

/**
 * The Wi-Fi connection engine: a state machine over app.connection.states. Connection requests,
 * the link events of WifiStateMachine and the results of the states drive it from idle through
 * connecting, IP acquired, transport request and the Am-I-On check to connected, or through
 * pre-auth and login, and back to idle on disconnect.
 */
public class ConnectionManager extends StateMachine implements WifiStateMachine.WifiNotificationCallback
{
    public static final String TAG = "OM.ConnectionManagerSM";

    /**
     * What a connection-record event asks the network history to do with the network's rank.
     */
    public enum SwitchReason
    {
        NONE,
        PROMOTE,
        DEMOTE,
        SUSPEND,
        DISABLE
    }

    /**
     * Result of comparing a connection's measured quality with cellular and the profile's
     * thresholds.
     */
    public enum QoeStatus
    {
        NONE,
        ABOVE_THRESHOLD,
        LESS_THAN_THRESHOLD,
        ABOVE_CELLULAR,
        LESS_THAN_CELLULAR
    }

    /**
     * Judges the quality of a connection from a latency or speed test result.
     */
    public interface QoeChecker
    {
        QoeStatus checkQoEofConnection(com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats stats);

        QoeStatus checkQoEofConnection(com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats stats);
    }

    /**
     * Told before the Wi-Fi transport is requested, that is before traffic moves to a new network.
     */
    public interface ConnectionSwitchListener
    {
        void notifyConnectionSwitch();
    }

    public static ConnectionManager instance;

    // states
    public IdleState disconnectedState;
    public ConnectingState connectingState;
    public IpAcquiredState ipAcquiredState;
    public WifiTransportRequestState transportRequestState;
    public PreAmIonState preAmIonState;
    public TestAmIOnState testAmIOnState;
    public AmIOnFailedState amIOnFailedState;
    public WalledGardenState walledGardenState;
    public PreAuthState preAuthState;
    public WaitForThemisStatusState waitForThemisStatusState;
    public HumanVerifyState humanVerifyState;
    public LoggingInState loggingInState;
    public LoginSuccessState loginSuccessState;
    public LoginFailedState loginFailedState;
    public QoECheckState qoeCheckState;
    public WifiConnectedState wifiConnectedState;
    public ConnectionFailedState connectionFailedState;
    public LoggingOutState loggingOutState;
    public LogoutDoneState logoutDoneState;
    public WifiDisconnectingState wifiDisconnectingState;
    public WifiDisconnectedState wifiDisconnectedState;
    public MdsConnectedState mdsConnectedState;
    public MdsDisconnectedState mdsDisconnectedState;
    public ThemisProbingState themisProbingState;

    public WifiStateMachine wifiManager;
    public SessionIdManager sessionManager;
    public CredentialProvider credentialsStore;
    public boolean initialized = false;
    public volatile boolean suspended = false;
    public volatile boolean suspendPending = false;
    public volatile boolean connectingInProgress = false;
    public boolean createPoiOnConnect = false;
    public QoeChecker qoeChecker;
    public ConnectionSwitchListener switchListener;
    public app.device.events.NetworkChangeReceiver networkChangeReceiver;

    // base session id of the current connection
    public String sessionId;
    public String profileUsername;
    public String profileDomain;
    public String profilePassword;
    public String profileKey;
    public String profileSuffix;
    public Location lastLocation;

    public ConnectionTrigger connectMode = ConnectionTrigger.UNINITIALIZED;
    public WiFiNetwork activeNetwork;
    public MdsNetwork mdsNetwork;
    public PendingConnectionInfo pendingConnection;
    // result of the last connectivity evaluation
    public volatile boolean online = false;

    public final EventListener<OMIgnoreConnectEvent> ignoreConnectListener = new IgnoreConnectListener();
    public final EventListener<OMLoginEvent> loginListener = new LoginListener();
    public final EventListener<OMAuthenticatorEvent> authenticatorListener = new AuthenticatorListener();
    public final EventReceiver eventReceiver = new EventReceiver();

    public static synchronized ConnectionManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ConnectionManager(context.getApplicationContext());
            instance.initialize();
        }
        return instance;
    }

    public ConnectionManager(Context context)
    {
        super(context, TAG, TAG);
        credentialsStore = new CredentialProvider(context);
        sessionManager = new SessionIdManager(context);
        sessionId = sessionManager.sessionId;
        wifiManager = new WifiStateMachine(context, this);
    }

    public static Context getWifiContext(ConnectionManager manager)
    {
        return manager.mContext;
    }

    public static Context getDisconnectContext(ConnectionManager manager)
    {
        return manager.mContext;
    }

    /**
     * Starts the state machine and the Wi-Fi link machine and subscribes the listeners; repeated
     * calls do nothing.
     */
    public synchronized void initialize()
    {
        if (initialized)
            return;
        start();
        wifiManager.initialize(mContext, true, false);
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
        eventCenter.subscribe(OMLoginEvent.class, loginListener);
        eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
        eventReceiver.register();
        initialized = true;
    }

    @Override
    public String getOwnerName()
    {
        return TAG;
    }

    @Override
    public app.statemachine2.State getInitialState()
    {
        return disconnectedState;
    }

    @Override
    public app.statemachine2.State getFinalState()
    {
        return null;
    }

    @Override
    public void createStates()
    {
        disconnectedState = new IdleState(this);
        connectingState = new ConnectingState(this);
        ipAcquiredState = new IpAcquiredState(this);
        transportRequestState = new WifiTransportRequestState(this);
        preAmIonState = new PreAmIonState(this);
        testAmIOnState = new TestAmIOnState(this);
        amIOnFailedState = new AmIOnFailedState(this);
        walledGardenState = new WalledGardenState(this);
        preAuthState = new PreAuthState(this);
        waitForThemisStatusState = new WaitForThemisStatusState(this);
        humanVerifyState = new HumanVerifyState(this);
        loggingInState = new LoggingInState(this);
        loginSuccessState = new LoginSuccessState(this);
        loginFailedState = new LoginFailedState(this);
        qoeCheckState = new QoECheckState(this);
        wifiConnectedState = new WifiConnectedState(this);
        connectionFailedState = new ConnectionFailedState(this);
        loggingOutState = new LoggingOutState(this);
        logoutDoneState = new LogoutDoneState(this);
        wifiDisconnectingState = new WifiDisconnectingState(this);
        wifiDisconnectedState = new WifiDisconnectedState(this);
        mdsConnectedState = new MdsConnectedState(this);
        mdsDisconnectedState = new MdsDisconnectedState(this);
        themisProbingState = new ThemisProbingState(this);
    }

    /**
     * The event-to-state table of the connection engine.
     */
    @Override
    public void initializeTransitionTable()
    {
        // connect: requested by the client, or started by the OS
        addTransition(ConnectRequestEvent.class, disconnectedState, connectingState);
        addTransition(ConnectRequestEvent.class, mdsConnectedState, connectingState);
        addTransition(LinkConnectingEvent.class, disconnectedState, connectingState);
        addTransition(LinkConnectingEvent.class, mdsConnectedState, connectingState);
        addTransition(ConnectionFailedEvent.class, connectingState, connectionFailedState);
        addTransition(ConnectionFailedEvent.class, ipAcquiredState, connectionFailedState);
        addTransition(ConnectionFailedEvent.class, transportRequestState, connectionFailedState);

        // link up and IP acquired
        addTransition(IPAcquiredEvent.class, connectingState, ipAcquiredState);
        addTransition(IPAcquiredEvent.class, disconnectedState, ipAcquiredState);
        addTransition(IPAcquiredEvent.class, mdsConnectedState, ipAcquiredState);
        addTransition(WifiTransportRequestEvent.class, ipAcquiredState, transportRequestState);

        // the Am-I-On check
        addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
        addTransition(PreAmIonEvent.class, transportRequestState, preAmIonState);
        addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
        addTransition(PreAmIonEvent.class, wifiConnectedState, preAmIonState);
        addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
        addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
        addTransition(TestAmIOnEvent.class, preAmIonState, testAmIOnState);
        addTransition(NetworkAccessSuspendedEvent.class, testAmIOnState, preAmIonState);
        addTransition(AmIOnFailureEvent.class, testAmIOnState, amIOnFailedState);
        addTransition(WifiConnectedEvent.class, testAmIOnState, wifiConnectedState);
        addTransition(WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
        addTransition(WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
        addTransition(WalledGardenEvent.class, testAmIOnState, walledGardenState);
        addTransition(WalledGardenEvent.class, preAmIonState, walledGardenState);

        // walled garden: pre-auth and login
        addTransition(PreAuthEvent.class, testAmIOnState, preAuthState);
        addTransition(WaitForThemisStatusEvent.class, preAuthState, waitForThemisStatusState);
        addTransition(LoginEvent.class, waitForThemisStatusState, loggingInState);
        addTransition(CaptchaLaunchEvent.class, waitForThemisStatusState, humanVerifyState);
        addTransition(WalledGardenEvent.class, waitForThemisStatusState, walledGardenState);
        addTransition(LoginEvent.class, humanVerifyState, loggingInState);
        addTransition(LoginFailedEvent.class, humanVerifyState, loginFailedState);
        addTransition(LoginSuccessEvent.class, loggingInState, loginSuccessState);
        addTransition(LoginFailedEvent.class, loggingInState, loginFailedState);
        addTransition(QoECheckEvent.class, loginSuccessState, qoeCheckState);
        addTransition(WifiConnectedEvent.class, loginSuccessState, wifiConnectedState);
        addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
        addTransition(WalledGardenEvent.class, connectionFailedState, walledGardenState);
        addTransition(WalledGardenEvent.class, wifiConnectedState, walledGardenState);

        // logout and disconnect
        addTransition(LogoutEvent.class, wifiConnectedState, loggingOutState);
        addTransition(LogoutCompleteEvent.class, loggingOutState, logoutDoneState);
        addTransition(WifiDisconnectingEvent.class, logoutDoneState, wifiDisconnectingState);
        app.statemachine2.State[] active = {connectingState, ipAcquiredState, transportRequestState, preAmIonState,
                testAmIOnState, amIOnFailedState, walledGardenState, preAuthState,
                waitForThemisStatusState, humanVerifyState, loggingInState, loginSuccessState,
                loginFailedState, qoeCheckState, wifiConnectedState, connectionFailedState,
                loggingOutState};
        for (app.statemachine2.State from : active)
        {
            addTransition(DisconnectRequestEvent.class, from, wifiDisconnectingState);
            addTransition(CancelConnectionEvent.class, from, wifiDisconnectingState);
            // the link went down under the state
            addTransition(WifiDisconnectedEvent.class, from, wifiDisconnectedState);
        }
        addTransition(WifiDisconnectedEvent.class, wifiDisconnectingState, wifiDisconnectedState);
        addTransition(WifiDisconnectedEvent.class, logoutDoneState, wifiDisconnectedState);
        addTransition(DisconnectDoneEvent.class, wifiDisconnectedState, disconnectedState);
        addTransition(DisconnectDoneEvent.class, connectionFailedState, disconnectedState);
        addTransition(DisconnectDoneEvent.class, mdsDisconnectedState, disconnectedState);

        // mobile data
        addTransition(MdsConnectedEvent.class, disconnectedState, mdsConnectedState);
        addTransition(MdsDisconnectedEvent.class, mdsConnectedState, mdsDisconnectedState);

        // Themis probing of open networks while idle
        addTransition(StartThemisProbeEvent.class, disconnectedState, themisProbingState);
        addTransition(StartThemisProbeEvent.class, mdsConnectedState, themisProbingState);
        addTransition(com.sollevel.conn.events.AbortThemisProbeEvent.class, themisProbingState, disconnectedState);

        // state timeouts in seconds
        setStateTimeout(connectingState, 45);
        setStateTimeout(wifiDisconnectingState, 5);
        setStateTimeout(waitForThemisStatusState, 10);
        setStateTimeout(humanVerifyState, 300);
    }

    /**
     * Keeps the manager's view of the connection (mode, network, progress flag) in step with the
     * events that pass through the table.
     */
    @Override
    public boolean onEvent(StateMachineEvent event)
    {
        if (event instanceof ConnectRequestEvent)
        {
            connectingInProgress = true;
        }
        else if (event instanceof LinkConnectingEvent && (mCurrentState == disconnectedState || mCurrentState == mdsConnectedState))
        {
            // the OS started this connection
            connectMode = ConnectionTrigger.OS_CONN;
            activeNetwork = ((LinkPayload) event.getPayload()).link;
            connectingInProgress = true;
        }
        else if (event instanceof WifiConnectedEvent || event instanceof DisconnectDoneEvent
                || event instanceof WalledGardenEvent || event instanceof LoginFailedEvent)
        {
            connectingInProgress = false;
        }
        else if (event.getPayload() instanceof net.rentarex.AmIonRequest)
        {
            // the login states read the Am-I-On entries and the credentials from the request
            net.rentarex.AmIonRequest request = (net.rentarex.AmIonRequest) event.getPayload();
            if (request.amIonList == null)
                request.amIonList = Config.getInstance(mContext).getAmIOnList();
            if (request.credentials == null)
                request.credentials = getCredentials((WiFiNetwork) request.network);
            // iSEEL logins and OAA seal with the ISEEL key of the loaded profile
            app.config.EngineConfigParser iseel = Config.getInstance(mContext).directoriesConfig;
            request.url = profileKey = iseel.publicKey;
            request.user = profileDomain = iseel.keyVersion;
            request.token = profileSuffix = iseel.algorithm;
            // FLT1 logs in at the activate-device API and polls the activation-state API of the
            // FLT1 service the connection policy names for the network
            for (inflight.policy.AuthServicePolicy service : CMPolicyManager.getInstance().connectionConfig.getAuthServices(((WiFiNetwork) request.network).ssid))
            {
                if (request.connectedState == null && app.connection.telemetry.NetworkUtil.getAccessType(service.authMethod) == AccessType.FLT1)
                {
                    request.connectedState = service.getApi(inflight.policy.ServiceCategory.ActivateDevice);
                    request.roamingState = service.getApi(inflight.policy.ServiceCategory.ActivationState);
                }
            }
        }
        else if (event instanceof MdsConnectedEvent)
        {
            mdsNetwork = (MdsNetwork) ((net.zallalio.request.MdsNetworkRequest) event.getPayload()).network;
        }
        else if (event instanceof MdsDisconnectedEvent)
        {
            mdsNetwork = null;
        }
        return true;
    }

    @Override
    public void setNewState(app.statemachine2.State newState)
    {
        // cleared before the idle state is entered, where a kept request may start the next connection
        if (newState == disconnectedState)
        {
            activeNetwork = null;
            online = false;
        }
        super.setNewState(newState);
    }

    /**
     * Called by WifiStateMachine for each link event it handles; turns it into the engine's
     * event for the network being connected.
     */
    public void onWifiNotification(WifiLinkEvent event)
    {
        LinkPayload payload = (LinkPayload) event.getPayload();
        WiFiNetwork network = payload != null ? payload.link : null;
        if (activeNetwork != null && network != null && activeNetwork.isSsidSame(network))
        {
            // the network of the request carries its records and key
            network = activeNetwork;
        }
        ConnectionTrigger trigger = getConnectMode();
        StateMachineEvent sme = null;

        if (mCurrentState == themisProbingState)
        {
            // the link of a Themis probe: its progress goes to the probe; a link that went down or
            // failed ends this candidate, so probing goes on with the next
            ConnectionEventType status = null;
            if (event instanceof LinkConnectingEvent)
                status = ConnectionEventType.LINK_CONNECTING;
            else if (event instanceof LinkConnectedEvent)
                status = ConnectionEventType.LINK_CONNECTED;
            else if (event instanceof LinkDisconnectedEvent || event instanceof LinkAssociationFailedEvent
                    || event instanceof LinkIPFailedEvent || event instanceof LinkAuthenticationFailed
                    || event instanceof WifiKeyInvalidEvent || event instanceof WifiKeyRequiredEvent)
                status = ConnectionEventType.THEMIS_CONTINUE_PROBING;
            if (status != null && network != null)
            {
                ConnectionLogger.i(TAG, "probe link notification ", event.getName(), " -> ", status);
                EventCenter.getInstance().broadcast(new com.sollevel.events.ThemisProbeEvent(status, network, ConnectionTrigger.THEMIS_PROBE));
            }
            return;
        }

        if (event instanceof LinkConnectingEvent)
        {
            if (mCurrentState == disconnectedState || mCurrentState == mdsConnectedState)
            {
                sme = event;
            }
        }
        else if (event instanceof LinkConnectedEvent)
        {
            if (network == null)
                return;
            if (mCurrentState == disconnectedState || mCurrentState == mdsConnectedState)
            {
                connectMode = ConnectionTrigger.OS_CONN;
                trigger = connectMode;
                activeNetwork = network;
            }
            WifiInfo2 info = wifiManager.getConnectionInfo();
            String bssid = info != null ? info.bssid : network.bssid;
            DhcpInfo2 dhcpInfo = wifiManager.getDhcpInfo();
            sme = new IPAcquiredEvent(trigger, network, bssid, dhcpInfo);
        }
        else if (event instanceof WifiKeyRequiredEvent)
        {
            // no key given yet: the user is asked for one, without a wrong-key error
            sme = new ConnectionFailedEvent(WifiFailureReason.WIFI_KEY_REQUIRED, trigger, network);
        }
        else if (event instanceof WifiKeyInvalidEvent)
        {
            sme = new ConnectionFailedEvent(WifiFailureReason.WIFI_KEY_INVALID, trigger, network);
        }
        else if (event instanceof LinkIPFailedEvent)
        {
            sme = new ConnectionFailedEvent(WifiFailureReason.FAILED_TO_OBTAIN_IP, trigger, network);
        }
        else if (event instanceof LinkAssociationFailedEvent)
        {
            sme = new ConnectionFailedEvent(WifiFailureReason.ASSOCIATION_FAILED, trigger, network);
        }
        else if (event instanceof LinkAuthenticationFailed)
        {
            sme = new ConnectionFailedEvent(WifiFailureReason.EAP_AUTHENTICATION_FAILURE, trigger, network);
        }
        else if (event instanceof LinkDisconnectedEvent)
        {
            if (network == null)
                return;
            if (mCurrentState == connectingState)
            {
                sme = new ConnectionFailedEvent(WifiFailureReason.ASSOCIATION_FAILED, trigger, network);
            }
            else
            {
                sme = new WifiDisconnectedEvent(network, trigger);
            }
        }

        if (sme != null)
        {
            // the states record into the accumulator of the connection; one the OS started gets a new one
            if (sme.mAccumulator == null)
            {
                app.diagnostics.accumulator.Accumulator accumulator = mCurrentState.getAccumulator();
                sme.mAccumulator = accumulator != null ? accumulator
                        : new app.diagnostics.accumulator.Accumulator("ConnectionInfo");
            }
            ConnectionLogger.i(TAG, "link notification ", event.getName(), " -> ", sme.getName());
            postEvent(sme);
        }
    }

    // ---- requests of the SDK

    /**
     * Starts a connection to the network. While another connection is active the request is kept
     * and the current connection is ended first; the idle state then starts the kept request.
     */
    public synchronized boolean initiateConnection(ConnectionTrigger trigger, WiFiNetwork network)
    {
        if (network == null)
        {
            ConnectionLogger.e(TAG, "cannot connect to a null network");
            return false;
        }
        if (suspended)
        {
            ConnectionLogger.i(TAG, "connection manager is suspended, ignoring connect to ", network.ssid);
            return false;
        }
        if (mCurrentState != disconnectedState && mCurrentState != mdsConnectedState)
        {
            ConnectionLogger.i(TAG, "connection active, queueing connect to ", network.ssid);
            pendingConnection = new PendingConnectionInfo(network, trigger, true);
            disconnect(SwitchReason.NONE, false, null);
            return true;
        }

        connectingInProgress = true;
        createPoiOnConnect = true;
        if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network))
        {
            // the roaming policy decides; a proceed event continues the connection
            EventCenter.getInstance().broadcast(new OMPreConnectEvent(network, trigger));
            return true;
        }
        return proceedConnection(trigger, network);
    }

    /**
     * Posts the connect request with the credentials of the network.
     */
    public final boolean proceedConnection(ConnectionTrigger trigger, WiFiNetwork network)
    {
        connectMode = trigger;
        activeNetwork = network;
        online = false;
        ConnectRequestEvent event = new ConnectRequestEvent(trigger, network, getCredentials(network));
        event.mAccumulator = new app.diagnostics.accumulator.Accumulator("ConnectionInfo");
        return postEvent(event);
    }

    /**
     * Ends the current connection: logs out first where the login method of the network has a
     * logout, otherwise disconnects the link. The reason is recorded in the network history.
     */
    public synchronized void disconnect(SwitchReason reason, boolean showCaptivePortal, Object extra)
    {
        WiFiNetwork network = activeNetwork;
        ConnectionLogger.i(TAG, "disconnect, reason=", reason, " state=", mCurrentState);
        if (mCurrentState == mdsConnectedState)
        {
            return;
        }
        if (network == null || mCurrentState == disconnectedState)
        {
            // nothing of ours is active: drop the link the OS holds
            wifiManager.disconnect();
            return;
        }
        if (reason != SwitchReason.NONE)
        {
            EventCenter.getInstance().broadcast(new com.sollevel.events.OMRecordConnectionEvent(network, reason, extra));
        }

        StateMachineEvent event;
        AccessType accessType = network.getCurrentAuthRecord() != null ? network.getCurrentAuthRecord().accessType : network.getAccessType();
        if (mCurrentState == wifiConnectedState && hasLogout(accessType))
        {
            event = new LogoutEvent(accessType, getConnectMode(), network);
        }
        else
        {
            event = new DisconnectRequestEvent(getConnectMode(), network);
        }
        event.mAccumulator = mCurrentState.getAccumulator();
        postEvent(event);
    }

    // the methods LoggingOutState logs off
    public static boolean hasLogout(AccessType accessType)
    {
        return accessType == AccessType.GIS || accessType == AccessType.DS || accessType == AccessType.FLT2
                || accessType == AccessType.GC || accessType == AccessType.CG;
    }

    /**
     * A retry is possible while associated without internet: behind a walled garden, or after a
     * failed login or Am-I-On check.
     */
    public boolean canRetryConnection()
    {
        app.statemachine2.State state = mCurrentState;
        return activeNetwork != null && (state == walledGardenState || state == loginFailedState || state == amIOnFailedState);
    }

    /**
     * Runs the Am-I-On check, and so the login, again on the associated network.
     */
    public synchronized boolean retryConnection(ConnectionTrigger trigger)
    {
        if (!canRetryConnection())
            return false;
        if (trigger != null)
            connectMode = trigger;
        activeNetwork.resetAuthRecordIteration();
        return postPreAmIon(activeNetwork);
    }

    /**
     * Leaves the current network so the network selector can choose another.
     */
    public synchronized void switchNetwork(SwitchReason reason, Object extra)
    {
        ConnectionLogger.i(TAG, "switching network, reason=", reason);
        disconnect(reason, false, extra);
    }

    /**
     * Checks the internet access of the current connection again.
     */
    public synchronized void testConnectivity()
    {
        app.statemachine2.State state = mCurrentState;
        if (activeNetwork != null && (state == wifiConnectedState || state == walledGardenState))
        {
            postPreAmIon(activeNetwork);
        }
        else
        {
            ConnectionLogger.i(TAG, "not connected, connectivity test skipped in ", state);
        }
    }

    public final boolean postPreAmIon(WiFiNetwork network)
    {
        PreAmIonEvent event = new PreAmIonEvent(getConnectMode(), network);
        ArrayList<AmIOnEntry> entries = Config.getInstance(mContext).getAmIOnList();
        ((net.rentarex.EntriesRequest) event.mPayload).setAmIOnEntries(entries);
        event.mAccumulator = mCurrentState.getAccumulator();
        return postEvent(event);
    }

    /**
     * Restarts the periodic Am-I-On polling of the walled garden from now.
     */
    public void resetPollTime()
    {
        if (mCurrentState == walledGardenState)
        {
            walledGardenState.resetPollTime();
        }
    }

    /**
     * Accepts the terms and conditions the DS login asked for.
     */
    public void setNetworkTCAcceptance()
    {
        if (mCurrentState != loggingInState)
        {
            ConnectionLogger.i(TAG, "no login waits for T&C acceptance");
            return;
        }
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                app.ixvirio.DSHelper.getInstance(mContext).acceptTc();
            }
        });
    }

    public boolean saveNetwork(WiFiNetwork network)
    {
        return wifiManager.saveNetwork(network, getCredentials(network));
    }

    // stores the network's new key in its OS configuration, adding one where there is none
    public boolean updateNetworkKey(WiFiNetwork network)
    {
        synchronized (wifiManager)
        {
            return wifiManager.helper.updatekey(network);
        }
    }

    public boolean delete(WiFiNetwork network, boolean dropRef)
    {
        return wifiManager.delete(network, dropRef);
    }

    /**
     * A network the OS reports as connected is taken as the active network when it is the one the
     * engine works on, so its name and BSSID follow the live connection.
     */
    public void assessNetwork(WiFiNetwork network)
    {
        if (network == null)
            return;
        if (activeNetwork == null || activeNetwork.isSsidSame(network))
        {
            if (activeNetwork != null && activeNetwork != network)
            {
                activeNetwork.setBssid(network.bssid);
            }
            if (activeNetwork == null && mCurrentState != disconnectedState)
            {
                activeNetwork = network;
            }
        }
    }

    // ---- state of the connection

    public WiFiNetwork getActiveNetwork()
    {
        return activeNetwork;
    }

    public WifiInfo2 getWifiConnectionInfo()
    {
        return wifiManager.getConnectionInfo();
    }

    public ConnectionTrigger getConnectMode()
    {
        return connectMode;
    }

    public CredentialInfo getCredentials(WiFiNetwork network)
    {
        return credentialsStore.getCredentials(false);
    }

    public boolean isWifiConnected()
    {
        return mCurrentState == wifiConnectedState;
    }

    // any Wi-Fi connection in progress or up
    public boolean isWifiActive()
    {
        app.statemachine2.State state = mCurrentState;
        return state != disconnectedState && state != mdsConnectedState && state != mdsDisconnectedState
                && state != themisProbingState;
    }

    public boolean isOnline()
    {
        return online && isWifiConnected();
    }

    // associated to a Wi-Fi network without internet access (yet)
    public boolean isAssociated()
    {
        return isWifiActive() && !isWifiConnected() && mCurrentState != connectingState
                && mCurrentState != wifiDisconnectingState && mCurrentState != wifiDisconnectedState;
    }

    public boolean isLoggingIn()
    {
        app.statemachine2.State state = mCurrentState;
        return state == preAuthState || state == waitForThemisStatusState || state == humanVerifyState
                || state == loggingInState;
    }

    public boolean isWifiRequiresLogin()
    {
        return mCurrentState == walledGardenState;
    }

    public boolean isMdsConnected()
    {
        return mdsNetwork != null;
    }

    public boolean isMdsRoaming()
    {
        return mdsNetwork != null && mdsNetwork.roaming;
    }

    public boolean isClientInitiatedConnection()
    {
        return connectMode == ConnectionTrigger.USER_CONN || connectMode == ConnectionTrigger.AUTO_CONN;
    }

    /**
     * A configuration the engine added for its own connection may be removed again; one the user
     * saved in the OS stays.
     */
    public boolean removeNetworkConfigAllowed(WiFiNetwork network)
    {
        return isClientInitiatedConnection() && network != null && !network.inPreferredList;
    }

    /**
     * Records the result of the connectivity evaluation of the current connection.
     */
    public void evaluate(boolean online)
    {
        this.online = online;
    }

    public boolean checkAndNotifyMDSConnection()
    {
        if (mdsNetwork == null)
            return false;
        MdsConnectedEvent event = new MdsConnectedEvent(ConnectionTrigger.OS_CONN, mdsNetwork);
        return postEvent(event);
    }

    /**
     * Takes over the changed state of the network being connected, in the engine and in the
     * network list.
     */
    public void updateConnectingNetwork(WiFiNetwork network)
    {
        if (network == null)
            return;
        if (activeNetwork != null && activeNetwork != network && activeNetwork.isSsidSame(network))
            activeNetwork.copy(network);
        WiFiNetwork listed = app.network.NetworkService.getInstance(mContext).getNetwork(network.ssid, network.security);
        if (listed != null && listed != network)
            listed.copy(network);
    }

    public PendingConnectionInfo getPendingConnectionRequest()
    {
        return pendingConnection;
    }

    public void clearPendingConnectionRequest()
    {
        pendingConnection = null;
    }

    public void setCreatePoiOnConnect(boolean create)
    {
        createPoiOnConnect = create;
    }

    public Location getLastLocation()
    {
        return lastLocation;
    }

    // ---- session ids

    public String getCurrentSessionId()
    {
        return sessionManager.sessionId;
    }

    // a new connection: a new session id that is also the base session id
    public void incrementBaseSessionId(AuthRecord record)
    {
        sessionId = sessionManager.createSessionId(record);
    }

    // a new login on the same connection
    public void incrementSessionId(AuthRecord record)
    {
        sessionManager.createSessionId(record);
    }

    // the native password generator, loaded only when a record logs in with a dynamic password
    public static final app.otp.OtpProvider DYNAMIC_PASSWORDS = new app.otp.OtpProvider()
    {
        @Override
        public String getOTPPassword(String pin, String initBlob, int challengeLength, String challenge, String pseudonym)
        {
            return new com.cytaren.aca.AcaDynamicPasswordJni().getOTPPassword(pin, initBlob, challengeLength, challenge, pseudonym);
        }

        @Override
        public String getDynamicPassword(String pin, String initBlob, int challengeLength, String challenge, String pseudonym)
        {
            return new com.cytaren.aca.AcaDynamicPasswordJni().getDynamicPassword(pin, initBlob, challengeLength, challenge, pseudonym);
        }
    };

    /**
     * Fills out with the login credentials of the record for the given session id: "NAI",
     * "PASSWORD" and "OUTER_NAI".
     */
    public boolean getAuthCreds(AuthRecord record, String sessionId, CredentialInfo credentials,
                                HashMap<String, String> out, String salt, String nonce, String seName)
    {
        if (record == null)
            return false;
        WifiInfo2 info = getWifiConnectionInfo();
        String macAddr = info != null ? info.bssid : "";
        return record.getAuthCreds(DYNAMIC_PASSWORDS, mContext, Config.getInstance(mContext),
                app.config.UserPrefs.getInstance(mContext), sessionId, macAddr, sessionId, credentials,
                record.canDoISEELAuth(mContext), out, salt, nonce, seName);
    }

    public void registerDS()
    {
        new Thread(new DialerRegistrationTask(this)).start();
    }

    public void removeiPassEntries()
    {
        if (app.connection.telemetry.LazySsidManager.lazyEntries != null)
        {
            wifiManager.removeConfiguredNetworks(app.connection.telemetry.LazySsidManager.lazyEntries);
        }
    }

    // ---- listeners

    private class IgnoreConnectListener extends EventListener<OMIgnoreConnectEvent>
    {
        @Override
        public void onEvent(OMIgnoreConnectEvent event)
        {
            ConnectionLogger.i(TAG, "connection held off");
            connectingInProgress = false;
            pendingConnection = null;
        }
    }

    private class LoginListener extends EventListener<OMLoginEvent>
    {
        @Override
        public void onEvent(OMLoginEvent event)
        {
            // a login asked for the network behind the walled garden
            if (event.network != null && mCurrentState == walledGardenState && activeNetwork != null
                    && activeNetwork.isSsidSame(event.network))
            {
                postPreAmIon(activeNetwork);
            }
        }
    }

    private class AuthenticatorListener extends EventListener<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(OMAuthenticatorEvent event)
        {
            if (event.notification != null)
                Logger2.d(TAG, "authenticator notification ", event.notification.getClass().getSimpleName());
        }
    }

    /**
     * Receives the decisions that let a held connection go on.
     */
    public class EventReceiver extends EventListener<OMProceedConnectEvent>
    {
        public boolean registered;

        public synchronized void register()
        {
            if (registered)
                return;
            EventCenter.getInstance().subscribe(OMProceedConnectEvent.class, this);
            registered = true;
        }

        public synchronized void unregister()
        {
            if (!registered)
                throw new IllegalStateException("ConnectionManager event receiver not registered");
            EventCenter.getInstance().unsubscribe(this);
            registered = false;
        }

        @Override
        public void onEvent(OMProceedConnectEvent event)
        {
            if (event.request == null || suspended)
                return;
            if (mCurrentState == disconnectedState || mCurrentState == mdsConnectedState)
            {
                proceedConnection(event.details, event.request);
            }
            else
            {
                pendingConnection = new PendingConnectionInfo(event.request, event.details, true);
            }
        }
    }
}
