/*
 * Bridges the lower connection layer to SDK clients: it turns EventCenter broadcasts about
 * connection progress, scans, Wi-Fi radio state and RSSI into callbacks on registered listeners,
 * and turns client requests (connect, disconnect, key updates, scans) into calls on the shared
 * ConnectionManager. Incoming broadcasts are wrapped in private EventThread.Event types by small
 * receiver classes and handed to postEvent; onEvent then routes them by type to the matching
 * handler. Handlers update the cached state fields (current network, state, error code, mode,
 * extras, Wi-Fi state) and post callbacks through each listener's Handler, or the main-looper
 * handler when none was given. Environment monitoring and QoE wiring exist only after a successful
 * provisioning callback, and onSuspendState/onResumeState detach and reattach the lower layer's
 * subscriptions and scan scheduling.
 */
package com.fendatro.smartconnect.connection;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCRating;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCRatingManager;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.controller.SMCController;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import app.resources2.BoolResIds;
import app.receiver.EventBus;
import app.receiver.EventListener;
import app.config.AccountsXmlParser;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.connection.ConnectionObserver;
import app.connection.PendingRequest;
import net.zallalio.MdsNetwork;
import net.zallalio.MdsUtil;
import app.device.events.NetworkChangeReceiver;
import net.ixrino.QoeState;
import wifi.network.WiFiManager;
import wifi.network.WiFiNetwork;
import wifi.network.WifiInfo2;
import wifi.network.WifiHandler;
import wifi.network.WifiStateMachine;
import wifi.network.WifiUtil;
import app.demeter.RecordUtils;
import app.diagnostics.accumulator.Accumulator;
import app.events.EventCenter;
import app.network.ActiveNetworkInfo;
import app.network.NetworkCollection;
import app.network.NetworkService;
import app.permission.PermissionManager;
import app.provision.ProvisionManager;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.device.state.DeviceInfoUtil;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.wifi.db.WifiNetworkHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Singleton manager that also acts as an EventThread: its constructor starts the thread, and every
 * EventCenter subscription it makes feeds events back to onEvent through postEvent. Client-facing
 * methods are mostly synchronized on the instance, while each listener map is guarded by its own
 * monitor, so registering a listener never waits on a connection call.
 */
public class SMCConnectionManager extends EventThread implements ISMCConnectionManager, EventBus.EventReceiverListener, ConnectionObserver {

    public static final String TAG = "SMCConnectionManager";

    /**
     * Lazily set by getInstance; the constructor does not assign it, so creating the class
     * directly yields a second, independent manager with its own subscriptions.
     */
    public static SMCConnectionManager mInstance;
    public Context mContext = null;
    /**
     * Built from the application context's main looper and used as the fallback for every listener
     * registered with a null Handler, so those callbacks run on the main thread.
     */
    public android.os.Handler mUiThreadHandler = null;
    /**
     * A private EventBus that registers this object as its receiver; provisioning results reach
     * onProvisionCallback through it.
     */
    public EventBus mProvisionReceiver = null;

    public ConnectionManager mConnectionManagerSM;
    public NetworkService mNetworkService;

    // Receivers and Listeners
    public ConnectionProgressListener mConnectionProgressListener = new ConnectionProgressListener();
    public AvailableNetworksReceiver mAvailableNetworksReceiver = new AvailableNetworksReceiver();
    public WiFiStateChangedReceiver mWiFiStateChangedReceiver = new WiFiStateChangedReceiver();
    public RssiChangedReceiver mRssiChangedReceiver = new RssiChangedReceiver();

    /**
     * Holds the SMC status code mapped by SMCConnectionUtil.getConnectionStatusCode; it stays -1
     * until the first connection event maps to a code other than -1.
     */
    public int mCurrentConnectionState = -1;
    /**
     * Detailed error code derived from the status, raw status code and extras; updated only
     * together with mCurrentConnectionState.
     */
    public int mCurrentErrorCode = -1;
    /**
     * Updated on every status update, even when the connection status maps to -1 and the state
     * itself is left unchanged.
     */
    public int mCurrentConnectionMode = -1;
    /**
     * Last extras object from a connection event; when it is a QoeState its action code is
     * forwarded to status listeners as the status argument.
     */
    public Object mCurrentExtras = null;

    /**
     * Live list rebuilt on each available-networks event; callers and listeners always receive
     * clones of it, never this instance.
     */
    public SMCNetworkList mCurrentNetworkList = new SMCNetworkList();
    /**
     * Cached active network, replaced on status updates and by getActiveNetwork, and cleared when
     * a DISCONNECTED event has been processed.
     */
    public SMCNetwork mCurrentActiveNetwork = null;
    public int mCurrentWifiState = -1;

    /**
     * Stays null unless assigned from outside; while null, getNetwork and getSortedNetworks return
     * their input as given.
     */
    public SMCNetworkList mSortedNetworkList = null;
    /**
     * Guards reads of mSortedNetworkList in getNetwork and getSortedNetworks, separate from the
     * instance monitor used by the synchronized methods.
     */
    public final Object mSyncLock = new Object();
    /**
     * Listener-to-Handler maps keep insertion order, so callbacks are posted in registration
     * order; registering the same listener again replaces its Handler instead of adding a second
     * entry.
     */
    public final LinkedHashMap<ISMCConnectionAvailableListener, Handler> mConnectionAvailableListeners = new LinkedHashMap<>();
    public final LinkedHashMap<ISMCConnectionListener, Handler> mConnectionStatusListeners = new LinkedHashMap<>();
    public final LinkedHashMap<ISMCNetworksListener, Handler> mNetworksListeners = new LinkedHashMap<>();
    public final LinkedHashMap<ISMCWifiStateListener, Handler> mWifiStateListeners = new LinkedHashMap<>();
    public final LinkedHashMap<ISMCSignalLevelListener, Handler> mSignalLevelListeners = new LinkedHashMap<>();
    public final LinkedHashMap<ISMCConnectionQualityListener, Handler> mConnectionQualityListeners = new LinkedHashMap<>();

    public SMCNetworkProcessor mSMCNetworkProcessor;
    public SMCEnvironmentMonitor mSMCEnvironmentMonitor;
    public SMCController mSMCController;
    /**
     * True while the SDK is suspended; set in the constructor when activatedState is 3, and
     * checked by onProvisionCallback so provisioning success does not start monitoring while
     * suspended.
     */
    public boolean mIsSuspendedState = false;
    /**
     * Last trigger used to start a connection; set by connect and by
     * checkActiveInterfaceAndProceedConnection only when an attempt is actually made, and read
     * back through getConnectMode.
     */
    public ConnectionTrigger mEnumConnectionMode = ConnectionTrigger.UNINITIALIZED;


    /**
     * Order matters here: the thread is started before any subscription exists, so events posted
     * by the receivers always have a running loop to land on. The network processor is created
     * before registerListeners, and the speed-test receiver is subscribed separately from the four
     * receivers that registerListeners and unregisterListeners manage.
     */
    public SMCConnectionManager(Context context) {
        super(TAG);
        start();
        setEventLoggingEnabled(false);
        mContext = context;
        mUiThreadHandler = new android.os.Handler(mContext.getMainLooper());
        mConnectionManagerSM = ConnectionManager.getInstance(context);
        mNetworkService = NetworkService.getInstance(context);

        ApplicationPrefs aPrefs = ApplicationPrefs.getInstance(context);
        // An activatedState of 3 marks the SDK as suspended at start-up, which keeps
        // onProvisionCallback from wiring the environment monitor.
        if (aPrefs.activatedState == 3) {
            mIsSuspendedState = true;
        }
        mSMCNetworkProcessor = new SMCNetworkProcessor(context, this);
        mProvisionReceiver = new EventBus();
        mProvisionReceiver.register(this);



        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestCompleteReceiver());
        registerListeners();

    }

    /**
     * Rebuilds mCurrentNetworkList from the cloned NetworkCollection carried by the event. The
     * active entry is wrapped only when both activeNetwork and its network are non-null, otherwise
     * the list's active network is set to null; null entries in the cold-network list are skipped,
     * so three entries with one null give a list of two SMCWiFiNetwork objects.
     */
    private synchronized void onAvailableNetworksEvent(AvailableNetworksEvent event) {
        mCurrentNetworkList.clearNetworks();
        ActiveNetworkInfo activeNetwork =  event.mNetworkCollection.activeNetwork;
        SMCWiFiNetwork activeWiFiNetwork = null;
        if (activeNetwork != null) {
            if (activeNetwork.network != null) {
                activeWiFiNetwork = new SMCWiFiNetwork(activeNetwork.network);
            }
        }
        mCurrentNetworkList.setActiveNetwork(activeWiFiNetwork);
        ArrayList<WiFiNetwork> wiFiNetworks = event.mNetworkCollection.getColdNetworks();
        ArrayList<SMCWiFiNetwork> smcNetworks=new ArrayList<>();
        WiFiNetwork wiFiNetwork=null;
        for( int i=0;i<wiFiNetworks.size();i++){
            wiFiNetwork=wiFiNetworks.get(i);
            if(wiFiNetwork!=null){
                smcNetworks.add(new SMCWiFiNetwork(wiFiNetwork));
            }
        }
        mCurrentNetworkList.setNetworkList(smcNetworks);

        // From Android M on, scan results depend on location access, so the list is flagged: error
        // code 1 when location permission is missing, or 2 when permission is granted but location
        // services are off; permission is checked first, so with both problems the code is 1.
        if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            if (!PermissionManager.getInstance(mContext).hasLocationPermission()) {
                mCurrentNetworkList.setErrorCode(1);
            } else if (!RecordUtils.isLocationEnabled(mContext)){
                mCurrentNetworkList.setErrorCode(2);
            }
        }
        // A clone is posted so listeners, whose callbacks run later on their own handlers, never
        // see the list being cleared by the next scan event; the raw update type is translated by
        // SMCConnectionUtil.getScanUpdateType.
        postNetworksAvailable(mCurrentNetworkList.clone(), SMCConnectionUtil.getScanUpdateType(event.mUpdateType));
    }

    /**
     * Converts the raw RSSI once through the Wi-Fi helper with 4 as the level count, then posts
     * the same computed level to every signal-level listener.
     */
    private void onRssiChangedEvent(RssiChangedEvent event) {
        final int mRssi= event.mRssi;
        final int signalLevel = mConnectionManagerSM.wifiManager.helper.calculateSignalLevel(mRssi, 4);
        // Iteration holds the map's monitor, so a listener added or removed concurrently waits
        // until all callbacks are posted; the callbacks themselves run later on each handler,
        // outside this lock.
        synchronized (mSignalLevelListeners) {
            for (final ISMCSignalLevelListener listener : mSignalLevelListeners.keySet()) {
                Handler uiHandler = mSignalLevelListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });
            }
        }
    }


    /**
     * Copies every non-broadcast network kept by WifiNetworkHelper into the connection manager's
     * saved networks. Each entry's security mode is converted to the Android encryption string
     * before the NetworkService lookup, because getNetwork is keyed by SSID and that form of
     * security. A null list from the helper means nothing is saved.
     */
    private void saveNBNetworks() {
        List<WifiNetworkHelper.NetworkEntry> nbNetworks = WifiNetworkHelper.getInstance(mContext).
                getNonBroadcastNetworks();
        if (nbNetworks == null) {
            return;
        }
        for (int i = 0; i < nbNetworks.size(); i++) {
            WifiNetworkHelper.NetworkEntry entry = nbNetworks.get(i);
            String secMode = WiFiNetwork.ipass2AndroidWifiEncryption(entry.securityMode);
            WiFiNetwork wifiNetwork = mNetworkService.getNetwork(entry.ssid, secMode);

            mConnectionManagerSM.saveNetwork(wifiNetwork);
        }
    }
    /**
     * Rebuilds the current status from the lower layer without an incoming event and applies it
     * with broadcast set to false, so status listeners are not called but connection-available
     * listeners still can be.
     */
    private void updateCurrentStatus() {
        PendingRequest network = null;
        ConnectionEventType connectionState = null;
        ConnectionTrigger connectionMode = null;
        int statusCode = -1;
        Object extras = null;
        // Wi-Fi takes priority: the mobile data branch is consulted only when Wi-Fi is not active.
        // In either branch a missing active-network record or missing network returns early and
        // leaves every cached field untouched.
        if (mConnectionManagerSM.isWifiActive()) {
            NetworkService networkService = NetworkService.getInstance(mContext);
            NetworkCollection networkCollection = networkService.networkCollection;
            ActiveNetworkInfo activeNetworkInfo = networkCollection.activeNetwork;
            if (activeNetworkInfo == null) {
                return;
            }
            network = activeNetworkInfo.network;
            if (network == null) {
                return;
            }
            connectionState = network.callback;
            connectionMode = activeNetworkInfo.connectionMode;
            statusCode = activeNetworkInfo.statusCode;
            extras = activeNetworkInfo.payload;
        } else {    //check if MDS connected
            if (!MdsUtil.isMdsConnected(mContext)) {
                return;
            }
            NetworkService networkService = NetworkService.getInstance(mContext);
            NetworkCollection networkCollection = networkService.networkCollection;
            network = networkCollection.mobileDataState;
            if (network == null) {
                return;
            }
            // A connected mobile data session has no connection callback of its own, so the state
            // is fixed to CONNECTED with an uninitialized trigger, a status code of -1 and no
            // extras.
            connectionState = ConnectionEventType.CONNECTED;
            connectionMode = ConnectionTrigger.UNINITIALIZED;
            statusCode = -1;
        }
        updateCurrentStatus(network, connectionState, connectionMode, statusCode, extras, false);
    }

    /**
     * Final gate before an automatic or environment-checked connection. It relies on
     * mSMCEnvironmentMonitor, which exists only between a successful provisioning callback and the
     * next suspend. When the active interface is busy the network is marked with failure reason 3
     * and the same reason is broadcast through reportNetworks; otherwise -1 is reported and the
     * attempt is started with the given trigger.
     */
    public synchronized boolean checkActiveInterfaceAndProceedConnection(ConnectionTrigger connectionMode, WiFiNetwork network) {

        if (!mSMCEnvironmentMonitor.checkActiveInterfaceFreeOrNot()) {
            Logger2.i(TAG, "Active interface in use, will not auto-connect now");
            network.failureReason = 3;
            reportNetworks(3);
            return false;
        }

        mEnumConnectionMode = connectionMode;
        reportNetworks(-1);
        Logger2.i(TAG, String.format("InitiateConnection to network %s", network.ssid));
        return mConnectionManagerSM.initiateConnection(connectionMode, network);
    }


    /**
     * Starts a user-requested connection. The network is looked up in NetworkService by SSID and
     * security, and a credential from the SMC object replaces the stored one only when it is
     * non-null. Auto-connect is suspended before the attempt starts so the processor cannot launch
     * a competing automatic attempt, and managedQoE is cleared for user connections.
     */
    @Override
    public synchronized boolean connect(SMCWiFiNetwork network) {
        if (network == null) {
            Logger2.e(TAG, "Cannot connect to null network!");
            return false;
        }
        Logger2.i(TAG, "Connect called for " + network.toString());
        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());
        if (network.getCredential() != null) {
            wiFiNetwork.credential = network.getCredential();
        }
        mEnumConnectionMode=ConnectionTrigger.USER_CONN;
        reportNetworks(-1);
        //want to make sure that no Auto-connect attempts happen once this is called
        if (mSMCNetworkProcessor != null) {
            mSMCNetworkProcessor.suspendAutoConnect(true);
        }
        wiFiNetwork.managedQoE = false;
        return mConnectionManagerSM.initiateConnection(ConnectionTrigger.USER_CONN, wiFiNetwork);
    }


    /**
     * Persists the choice as 1 or 0 under "auto_connect_new" with commit, which writes
     * synchronously; the method returns true regardless of the commit result.
     */
    @Override
    public synchronized boolean enableAutoConnect(boolean enable) {
        Logger2.i(TAG, String.format("Enable AutoConnect = %s", enable));
        UserPrefs userPrefs = UserPrefs.getInstance(mContext);
        SharedPreferences.Editor editor = userPrefs.getEditor();
        editor.putInt("auto_connect_new", enable ? 1 : 0);
        editor.commit();
        return true;
    }


    /**
     * Prefers the Wi-Fi network reported by NetworkService, then the mobile data state. When
     * neither exists the cache is not cleared, so the clone of the previously cached network, or
     * null if there never was one, is returned.
     */
    @Override
    public SMCNetwork getActiveNetwork() {

        SMCNetwork current = null;
        WiFiNetwork activeWiFiNetwork = mNetworkService.getActiveNetwork();
        if (activeWiFiNetwork != null) {
            current = new SMCWiFiNetwork(activeWiFiNetwork);
            mCurrentActiveNetwork = current;
        } else {
            MdsNetwork mdsNetwork = mNetworkService.networkCollection.mobileDataState;
            if (mdsNetwork != null) {
                current = new SMCMobileNetwork(mdsNetwork);
                mCurrentActiveNetwork = current;
            }
        }
        return mCurrentActiveNetwork!=null?mCurrentActiveNetwork.clone():null;

    }


    /**
     * Eligible only when the configuration shows auto-connect and the accounts configuration
     * allows editing the cache; with no accounts configuration the second condition defaults to
     * true, so the result then equals showAutoConnect.
     */
    @Override
    public synchronized boolean getAutoConnectEligibility() {

        Config config = Config.getInstance(mContext);

        boolean showAutoConnect = config.showAutoConnect();
        boolean savePasswordAllowed = true;
        AccountsXmlParser accountsConfig = config.accountsConfig;
        if (accountsConfig != null) {
            savePasswordAllowed = accountsConfig.allowEditCache;
        }
        Logger2.i(TAG, "showAutoConnect:", showAutoConnect, "savePasswordAllowed", savePasswordAllowed);
        return (showAutoConnect && savePasswordAllowed);
    }


    /**
     * Returns the in-memory value on UserPrefs, which setMinimumRankingThreshold updates together
     * with the stored preference.
     */
    @Override
    public int getMinimumRankingThreshold() {

        UserPrefs userPrefs = UserPrefs.getInstance(mContext);
        return userPrefs.themisMinThreshold;
    }


    /**
     * Asks the platform Wi-Fi manager each time rather than trusting the cached field, then
     * refreshes the cache with the answer.
     */
    @Override
    public synchronized int getWiFiState() {
        mCurrentWifiState = WifiUtil.getsInstance(mContext).wifiManager.getWifiState();
        Logger2.i(TAG, String.format("Current WiFi state = %s (%s)",
                mCurrentWifiState,
                SMCConnectionUtil.getHumanReadableWifiState(mCurrentWifiState)));
        return mCurrentWifiState;
    }


    /**
     * The security string is passed to findConfiguration unchanged as the encryption mode; any
     * non-null configuration counts as saved.
     */
    @Override
    public boolean hasSavedWifiConfigurations(String ssid, String security) {

        String encryptionMode = security;
        boolean found = mConnectionManagerSM.wifiManager.helper.findConfiguration(ssid, encryptionMode) != null;
        return found;
    }


    /**
     * Counts an active Wi-Fi interface as well as an attempt in progress;
     * checkEnvironmentAndProceedConnection tests isWiFiConnected first, so a connected network is
     * reported with reason 14 before this check is reached.
     */
    public boolean isConnectingPhase() {
        return mConnectionManagerSM.isWifiActive()||mConnectionManagerSM.connectingInProgress ;
    }


    /**
     * Entry point for networks cleared by the assessment step. It throws SMCException unless
     * activatedState is exactly 2, before even checking the network for null. The trigger is
     * always AUTO_CONN, and the managed-QoE flag is copied from the SMC network onto the
     * lower-layer network.
     */
    @Override
    public synchronized boolean onNetworkAssessmentCompleted(SMCWiFiNetwork network)
            throws SMCException {

        ApplicationPrefs preferences = ApplicationPrefs.getInstance(mContext);
        if (preferences.activatedState != 2) {
            String errorMessage = "SDK is not activated";
            Logger2.e(TAG, "SDK is not activated, activate the SDK before making connection");
            throw new SMCException(errorMessage);
        }

        if (network == null) {
            Logger2.w(TAG, "Cannot connect to null network!");
            return false;
        }
        Logger2.i(TAG, "Connect called : onNetworkAssessmentCompleted. Network = "
                + network.toString());

        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());
        if (network.getCredential() != null) {
            wiFiNetwork.credential = network.getCredential();
        }
        wiFiNetwork.managedQoE = network.getManagedQoEFlag();

        // Preferred networks skip the connected, connecting and active-interface checks entirely
        // and go straight to initiateConnection; all others must pass
        // checkEnvironmentAndProceedConnection.
        if (network.getPreferredFlag()) {
            reportNetworks(-1);
            Logger2.i(TAG, "Initiate Connection to preferred network without going through environment check");
            return mConnectionManagerSM.initiateConnection(ConnectionTrigger.AUTO_CONN, wiFiNetwork);
        } else {
            return checkEnvironmentAndProceedConnection(ConnectionTrigger.AUTO_CONN, wiFiNetwork);
        }
    }


    /**
     * Acts only on PROVISION_COMPLETED with SUCCESS while not suspended; any other state or result
     * leaves the manager unprovisioned and the environment monitor null.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event) {

        ProvisionManager.ProvisionState provState = event.provisionState;
        ProvisionManager.ProvisionResult provResult = event.provisionResult;

        if (provState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
            if (provResult == ProvisionManager.ProvisionResult.SUCCESS && !mIsSuspendedState) {

                // Save all non-broadcast WiFi networks.
                if (mContext.getResources().getBoolean(BoolResIds.save_nb_networks)) {
                    saveNBNetworks();
                }

                // The controller and environment monitor are created before the processor is told
                // about provisioning, and the monitor is then installed as both the QoE checker
                // and the switch listener of the connection manager; updateCurrentStatus runs last
                // so the existing connection is published once everything is wired.
                mSMCController = SMCController.getInstance(mContext, this);
                mSMCEnvironmentMonitor = new SMCEnvironmentMonitor(mContext, this);

                mSMCNetworkProcessor.onProvisioned();
                
                mConnectionManagerSM.qoeChecker = mSMCEnvironmentMonitor;
                mConnectionManagerSM.switchListener = mSMCEnvironmentMonitor;
                updateCurrentStatus();
            }
        }
    }


    /**
     * Reverses onSuspendState on the connection manager: clears its suspended flag, re-subscribes
     * its three EventCenter listeners, re-registers its event receiver and restarts periodic Wi-Fi
     * scanning. The environment monitor cleared on suspend is not rebuilt here; it is only created
     * in onProvisionCallback.
     */
    public void onResumeState() {
        mIsSuspendedState = false;
        ConnectionManager connectionManager = mConnectionManagerSM;
        connectionManager.suspended = false;
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMIgnoreConnectEvent.class, connectionManager.ignoreConnectListener);
        eventCenter.subscribe(OMLoginEvent.class, connectionManager.loginListener);
        eventCenter.subscribe(OMAuthenticatorEvent.class, connectionManager.authenticatorListener);
        connectionManager.eventReceiver.register();
        WifiStateMachine wifiManager = connectionManager.wifiManager;
        if (wifiManager != null) {
            WifiHandler scanner = wifiManager.receiver;
            if (scanner != null) {
                scanner.registerEvent();
                wifiManager.receiver.startPeriodicWifiScan();
            }
        }
        connectionManager.suspendPending = false;
        Logger2.d("OM.ConnectionManagerSM", "Resumed ConnectionManager");
        mNetworkService.onResumeState();

        if (mSMCController != null) {
            mSMCController.onResumeState();
        }
    }

    /**
     * Returns at once when already suspended, so repeated calls do not unsubscribe or unregister
     * twice. Otherwise it stops auto-connect processing, marks the connection manager suspended,
     * detaches its listeners and receivers, and cancels scheduled scans before suspending
     * NetworkService, the controller and the environment monitor.
     */
    public void onSuspendState() {
        if(mIsSuspendedState){
            return;
        }
        mIsSuspendedState = true;
        mSMCNetworkProcessor.onSuspendState();
        ConnectionManager connectionManager = mConnectionManagerSM;
        connectionManager.suspended = true;
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(connectionManager.ignoreConnectListener);
        eventCenter.unsubscribe(connectionManager.loginListener);
        eventCenter.unsubscribe(connectionManager.authenticatorListener);
        // Unregistering a receiver that is not registered can throw IllegalStateException; it is
        // logged so the rest of the suspend sequence still runs.
        try {
            connectionManager.eventReceiver.unregister();
        } catch (IllegalStateException e) {
            Logger2.e("OM.ConnectionManagerSM", e.getMessage());
        }
        // Clearing the in-progress flag means isConnectingPhase reports false for any attempt
        // interrupted by the suspend, unless Wi-Fi itself is active.
        connectionManager.connectingInProgress = false;
        NetworkChangeReceiver networkChangeReceiver = connectionManager.networkChangeReceiver;
        if (networkChangeReceiver != null) {
            mContext.unregisterReceiver(networkChangeReceiver);
            // The field is nulled after unregistering so a later suspend does not try to
            // unregister the same BroadcastReceiver again.
            connectionManager.networkChangeReceiver = null;
        }
        WifiStateMachine wifiManager = connectionManager.wifiManager;
        if (wifiManager != null) {
            WifiHandler scanner = wifiManager.receiver;
            if (scanner != null) {
                scanner.unregisterEvent();
                wifiManager.receiver.removeFutureWifiScans();
            }
        }
        Logger2.d("OM.ConnectionManagerSM", "Suspended ConnectionManager");
        mNetworkService.onSuspendState();
        if (mSMCController != null) {
            mSMCController.onSuspendState();
        }

        if (mSMCEnvironmentMonitor != null) {
            mSMCEnvironmentMonitor.onSuspendState();
            // Dropping the monitor leaves checkActiveInterfaceAndProceedConnection without it
            // until a later successful provisioning callback creates a new one.
            mSMCEnvironmentMonitor = null;
        }
    }


    @Override
    public void setMinimumRankingThreshold(int minimum) {

        // Clamp the threshold to the range 2..66
        int threshold = minimum;
        // Worked examples: 1 is stored as 2, 70 is stored as 66, and 30 is stored unchanged; the
        // bounds themselves are accepted as given.
        if (minimum < 2){
            threshold = 2;
        }else if (minimum > 66){
            threshold = 66;
        }

        UserPrefs userPrefs = UserPrefs.getInstance(mContext);

        userPrefs.themisMinThreshold = threshold;
        // The value is written through the static UserPrefs.prefs rather than the instance's
        // editor, committed synchronously, and then announced with OMMinThemisRankingChangedEvent
        // so subscribers can reread it.
        SharedPreferences.Editor editor = UserPrefs.prefs.edit();
        editor.putInt("themis_min_threshold_ps", userPrefs.themisMinThreshold);
        editor.commit();

        EventCenter evCenter = EventCenter.getInstance();
        evCenter.broadcast(new OMMinThemisRankingChangedEvent());
    }


    /**
     * The store is attached only when both the Wi-Fi manager and its helper exist; otherwise the
     * call has no effect and reports nothing.
     */
    @Override
    public synchronized void setNetworkConfigStore(ISMCNetworkConfigStore configStore) {
        if (mConnectionManagerSM.wifiManager != null && mConnectionManagerSM.wifiManager.helper != null) {
            mConnectionManagerSM.wifiManager.helper.networkConfigStore = configStore;
        }
    }


    /**
     * Returns false for a null network or an empty SSID or security, since getNetwork is keyed by
     * both. The new key is set as the passphrase with keyFormat 0 before the connection manager
     * applies it, and its result is returned as is.
     */
    @Override
    public synchronized boolean updateNetworkKey(SMCWiFiNetwork network) {

        if (network == null) {
            Logger2.e(TAG, "Cannot update null network!");
            return false;
        }

        Logger2.i(TAG, String.format("Update network key called for : Ssid = %s , Security = %s", network.getSsid(), network.getSecurity()));
        if (StringUtils.isNullOrEmpty(network.getSsid()) || StringUtils.isNullOrEmpty(network.getSecurity())) {
            return false;
        }

        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());
        wiFiNetwork.passphrase = network.getWifiKey();
        wiFiNetwork.keyFormat = 0;

        boolean status = mConnectionManagerSM.updateNetworkKey(wiFiNetwork);
        Logger2.i(TAG, "Update network returned " + status);

        return status;
    }

    /**
     * Central status handler shared by connection events (broadcast true) and the polling path
     * (broadcast false). It replaces the cached active network with a fresh SMC wrapper of the
     * matching type, maps the lower-layer state, and notifies status and connection-available
     * listeners.
     */
    private synchronized void updateCurrentStatus(PendingRequest network, ConnectionEventType connectionState, ConnectionTrigger connectionMode, int statusCode, Object extras, boolean broadcast) {

        if (network == null) {
            Logger2.e(TAG, "Network is null!");
            return;
        }

        if (network instanceof MdsNetwork) {
            mCurrentActiveNetwork = new SMCMobileNetwork((MdsNetwork) network);
        } else if (network instanceof WiFiNetwork) {
            mCurrentActiveNetwork = new SMCWiFiNetwork((WiFiNetwork) network);
            SMCWiFiNetwork activeWiFiNetwork = (SMCWiFiNetwork) mCurrentActiveNetwork;
            // From API 28 the platform may hide the SSID behind "<unknown ssid>". With fine
            // location granted, the real SSID and BSSID are read from the current Wi-Fi info and
            // written to both the SMC wrapper and the underlying network, which is then
            // reassessed; without the permission the wrapper gets the "<unknown ssid>"
            // placeholder, so an empty SSID is reported the same way.
            if(Build.VERSION.SDK_INT >= 28){
                if(StringUtils.isNullOrEmpty(activeWiFiNetwork.getSsid()) || activeWiFiNetwork.getSsid().equals("<unknown ssid>")){
                    int locationPermissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (locationPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                        ConnectionManager connectionManager = ConnectionManager.getInstance(mContext);
                        WifiInfo2 wifiInfo2 = connectionManager.getWifiConnectionInfo();
                        if (wifiInfo2 != null) {
                            String bssid = wifiInfo2.bssid;
                            String ssid = wifiInfo2.getSSID();
                            activeWiFiNetwork.setBssid(bssid);
                            activeWiFiNetwork.setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                            ((WiFiNetwork) network).setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                            ((WiFiNetwork) network).setBssid(bssid);
                            connectionManager.assessNetwork((WiFiNetwork) network);
                        }
                    } else {
                        activeWiFiNetwork.setSsid("<unknown ssid>");
                    }
                }
            }
        }


        // A mapped status of -1 leaves state and error code as they were and sends no status
        // callback, yet the connection-available check below still runs against the previous
        // state.
        int smcConnectionStatus = SMCConnectionUtil.getConnectionStatusCode(connectionState);
        mCurrentConnectionMode = SMCConnectionUtil.getConnectionMode(connectionMode);
        mCurrentExtras = extras;
        // The clone is taken before the timestamp is set, so the connection time is stamped on the
        // copy sent to listeners and not on mCurrentActiveNetwork.
        SMCNetwork currentSMCNetwork = getNetworkClone(mCurrentActiveNetwork);
        if (smcConnectionStatus != -1) {
            mCurrentErrorCode = SMCConnectionUtil.getDetailedErrorCode(smcConnectionStatus, statusCode, extras);
            mCurrentConnectionState = smcConnectionStatus;

            //If connected, then update the connectionTimestamp
            if (smcConnectionStatus == 111 && currentSMCNetwork instanceof SMCWiFiNetwork) {
                ((SMCWiFiNetwork) currentSMCNetwork).setConnectionTimeStamp(System.currentTimeMillis());
            }
            // QoE action code passed to status listeners; it stays 0 unless the extras are a
            // QoeState.
            int qoeStatus = 0;
            if (mCurrentExtras != null) {
                if (mCurrentExtras instanceof QoeState) {
                    qoeStatus = ((QoeState) mCurrentExtras).qoeActionCode;
                }
            }
            if (broadcast) {
                postConnectionStatus(mCurrentConnectionState, mCurrentErrorCode, currentSMCNetwork, mCurrentConnectionMode, qoeStatus, mCurrentExtras);
            }

        }
        // Only online and disconnected states produce a connection-available callback, with true
        // for online and false for disconnected; intermediate states such as connecting send
        // nothing here.
        if (SMCConnectionUtil.isOnline(mCurrentConnectionState) || SMCConnectionUtil.isDisconnected(mCurrentConnectionState)) {
            postConnectionAvailable(SMCConnectionUtil.isOnline(mCurrentConnectionState), currentSMCNetwork);
        }
        // The cache is cleared only after listeners have been handed a clone, so a disconnect
        // callback still carries the network that was lost.
        if ((connectionState == ConnectionEventType.DISCONNECTED)) {
            mCurrentActiveNetwork = null;
        }

    }


    /**
     * Lazily creates the single instance; the first caller's context is kept for the lifetime of
     * the manager and later contexts are ignored.
     */
    public static SMCConnectionManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new SMCConnectionManager(context);
        }
        return mInstance;
    }

    /**
     * Returns a clone typed as the concrete subclass; any SMCNetwork that is neither Wi-Fi nor
     * mobile, and null input, give null.
     */
    private SMCNetwork getNetworkClone(SMCNetwork currentActiveNetwork) {

        if(currentActiveNetwork != null) {
            if (currentActiveNetwork instanceof SMCWiFiNetwork) {
                return ((SMCWiFiNetwork) currentActiveNetwork).clone();
            } else if (currentActiveNetwork instanceof SMCMobileNetwork) {
                return ((SMCMobileNetwork) currentActiveNetwork).clone();
            }
        }
        return null;
    }

    /**
     * Dispatch point for events queued through postEvent; event types not listed here are ignored.
     */
    @Override
    public void onEvent(EventThread.Event e) {

        if (e instanceof ConnectionEvent)
        {
            onConnectionEvent((ConnectionEvent)e);
        } else if (e instanceof AvailableNetworksEvent)
        {
            onAvailableNetworksEvent((AvailableNetworksEvent)e);
        }else if (e instanceof WiFiStateChangedEvent)
        {
            onWiFiStateChangedEvent((WiFiStateChangedEvent)e);
        }else if (e instanceof RssiChangedEvent)
        {
            onRssiChangedEvent((RssiChangedEvent)e);
        }
    }

    /**
     * Connection events always broadcast, unlike the polling path in the no-argument
     * updateCurrentStatus.
     */
    private void onConnectionEvent(ConnectionEvent event) {
        updateCurrentStatus(event.mNetwork, event.mConnectionStatus, event.mConnectionMode, event.mStatusCode, event.mExtras, true);
    }

    /**
     * mPreviousState is carried by the event but only the new state is cached and reported.
     */
    private void onWiFiStateChangedEvent(WiFiStateChangedEvent event) {
        mCurrentWifiState = event.mCurrentState;
        Logger2.i(TAG, String.format("Wifi State Change update : CurrentWifiState = %s", SMCConnectionUtil.getHumanReadableWifiState(mCurrentWifiState)));
        synchronized (mWifiStateListeners) {

            for (final ISMCWifiStateListener listener : mWifiStateListeners.keySet()) {
                Handler uiHandler = mWifiStateListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the field when it runs, so a listener reports
                        // whatever Wi-Fi state is current at that moment rather than a value fixed
                        // at posting time.
                        listener.onWiFiRadioStateChanged(mCurrentWifiState);
                    }
                });
            }
        }
    }
    /**
     * Called only from updateCurrentStatus for online or disconnected states; the network may be
     * null and is passed to listeners as is.
     */
    private void postConnectionAvailable(final boolean isConnectionAvailable, final SMCNetwork network) {
        Logger2.i(TAG, String.format("Connection Available = %s, Network = %s", isConnectionAvailable, network == null ? "" : network.toString()));
        synchronized (mConnectionAvailableListeners) {

            for (final ISMCConnectionAvailableListener listener : mConnectionAvailableListeners.keySet()) {
                Handler uiHandler = mConnectionAvailableListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnection(isConnectionAvailable, network);
                    }
                });
            }
        }
    }

    /**
     * status carries the QoE action code worked out in updateCurrentStatus, while statusCode is
     * the detailed error code rather than the raw lower-layer code.
     */
    private void postConnectionStatus(final int connectionState, final int statusCode, final SMCNetwork network, final int connectionMode, final int status, final Object extras) {
        Logger2.i(TAG, "Connection status update : ConnectionState = ", connectionState, " ConnectionStatusCode = ", statusCode, " CurrentNetwork = ", network == null ? "" : network.toString(), " ConnectionMode = ", connectionMode);
        synchronized (mConnectionStatusListeners) {
            for (final ISMCConnectionListener listener : mConnectionStatusListeners.keySet()) {

                Handler uiHandler = mConnectionStatusListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionStatusChanged(connectionState, statusCode, network, connectionMode, status, extras);
                    }
                });
            }
        }
    }

    /**
     * Every listener receives the same cloned list instance, so a listener that changes it affects
     * what later listeners in the same round see.
     */
    private void postNetworksAvailable(final SMCNetworkList smcNetworkList, final int currentUpdateType) {
        synchronized (mNetworksListeners) {

            for (final ISMCNetworksListener listener : mNetworksListeners.keySet()) {

                Handler uiHandler = mNetworksListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onNetworksAvailable(smcNetworkList, currentUpdateType);
                    }
                });
            }
        }
    }


    /**
     * Subscribes the four receivers that feed onEvent; unregisterListeners removes exactly these
     * four.
     */
    private void registerListeners() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMConnectionProgressEvent.class, mConnectionProgressListener);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, mAvailableNetworksReceiver);
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, mWiFiStateChangedReceiver);
        eventCenter.subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);
    }

    /**
     * Clears the status, networks, Wi-Fi state and signal-level maps; the connection-available and
     * connection-quality maps are left as they are.
     */
    private void removeListeners() {
        synchronized (mConnectionStatusListeners) {
            mConnectionStatusListeners.clear();
        }

        synchronized (mNetworksListeners) {
            mNetworksListeners.clear();
        }
        synchronized (mWifiStateListeners) {
            mWifiStateListeners.clear();
        }
        synchronized (mSignalLevelListeners) {
            mSignalLevelListeners.clear();
        }
    }

    private void unregisterListeners() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(mConnectionProgressListener);
        eventCenter.unsubscribe(mAvailableNetworksReceiver);
        eventCenter.unsubscribe(mWiFiStateChangedReceiver);
        eventCenter.unsubscribe(mRssiChangedReceiver);
    }

    /**
     * Delegates directly; retryConnection checks the same condition before attempting a retry.
     */
    @Override
    public boolean canRetryConnection() {
        return mConnectionManagerSM.canRetryConnection();
    }


    /**
     * Rejects the attempt when Wi-Fi is already connected (reason 14) or a connection is in
     * progress or Wi-Fi is active (reason -1), reporting the reason through reportNetworks before
     * returning false; otherwise the active-interface check decides.
     */
    public synchronized boolean checkEnvironmentAndProceedConnection(ConnectionTrigger connectionMode, WiFiNetwork network) {

        if (isWiFiConnected()) {
            Logger2.d(TAG, "Already connected, connection to this network can't be initiated");
            reportNetworks(14);
            return false;
        }
        if (isConnectingPhase()) {
            Logger2.d(TAG, "In connecting phase, connection to this network can't be initiated");
            reportNetworks(-1);
            return false;
        }
        return checkActiveInterfaceAndProceedConnection(connectionMode, network);
    }


    /**
     * Returns the result of the platform scan request, not whether any networks were found.
     */
    @Override
    public boolean checkNetworks() {
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
        return wifiUtil.startScan();
    }


    /**
     * Same validation as updateNetworkKey: null network or empty SSID or security returns false
     * without touching the connection manager; the second argument of delete is true here.
     */
    @Override
    public synchronized boolean deleteNetworkKey(SMCWiFiNetwork network) {
        if (network == null) {
            Logger2.e(TAG, "Cannot delete null network!");
            return false;
        }

        Logger2.i(TAG, String.format("Delete network key called for : Ssid = %s , Security = %s", network.getSsid(), network.getSecurity()));
        if (StringUtils.isNullOrEmpty(network.getSsid()) || StringUtils.isNullOrEmpty(network.getSecurity())) {
            return false;
        }

        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());

        boolean status = mConnectionManagerSM.delete(wiFiNetwork, true);
        Logger2.i(TAG, "Delete network key returned " + status);

        return status;
    }


    /**
     * Suspends auto-connect first so the processor does not reconnect right after the drop, then
     * disconnects with reason DISABLE, no captive portal, and mode 1; it always returns true.
     */
    @Override
    public synchronized boolean disconnect() {
        Logger2.i(TAG, "Disconnect called");
        mSMCNetworkProcessor.suspendAutoConnect(true);
        mConnectionManagerSM.disconnect(ConnectionManager.SwitchReason.DISABLE, false, 1);
        return true;
    }


    /**
     * The network is only checked for null and logged; the disconnect itself is identical to
     * disconnect() and ends whatever connection is active.
     */
    @Override
    public synchronized boolean disconnect(SMCWiFiNetwork network) {

        if (network == null) {
            Logger2.e(TAG, "Cannot disconnect from null network!");
            return false;
        }
        mSMCNetworkProcessor.suspendAutoConnect(true);
        Logger2.i(TAG, "Disconnect called for " + network.toString());
        mConnectionManagerSM.disconnect(ConnectionManager.SwitchReason.DISABLE, false, 1);
        return true;

    }


    /**
     * Internal variant using reason SUSPEND; auto-connect is suspended only when the captive
     * portal is not to be shown, so with the portal shown automatic connection stays available.
     */
    public synchronized boolean disconnect(SMCWiFiNetwork network, boolean showCaptivePortal, Object connectionMode) {
        if (network == null) {
            Logger2.e(TAG, "Cannot disconnect from null network!");
            return false;
        }
        if(!showCaptivePortal){
            mSMCNetworkProcessor.suspendAutoConnect(true);
        }
        Logger2.i(TAG, "Disconnect called form internal " + network.toString());
        mConnectionManagerSM.disconnect(ConnectionManager.SwitchReason.SUSPEND, showCaptivePortal, connectionMode);
        return true;
    }

    /**
     * internal disconnect.
     *
     * @param showCaptivePortal when false, auto-connect is suspended as well
     * @param connectionMode passed on to the connection state machine
     */
    public synchronized boolean disconnect(boolean showCaptivePortal, Object connectionMode) {
        Logger2.i(TAG, "Disconnect called");
        if(!showCaptivePortal){
            mSMCNetworkProcessor.suspendAutoConnect(true);
        }
        mConnectionManagerSM.disconnect(ConnectionManager.SwitchReason.SUSPEND, showCaptivePortal, connectionMode);
        return true;
    }


    @Override
    public synchronized boolean enableWiFi(boolean enable) {
        Logger2.i(TAG, "EnableWifi called with enable = ", enable);
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
        return wifiUtil.enableWiFi(enable);
    }

    /**
     * Returns the trigger of the last started attempt, or UNINITIALIZED if none has been started
     * by this manager.
     */
    public ConnectionTrigger getConnectMode() {
        return mEnumConnectionMode;
    }


    /**
     * Refreshes from the lower layer before building the snapshot, so calling it can also fire
     * connection-available callbacks through the polling path.
     */
    @Override
    public synchronized SMCConnectionState getConnectionState() {
        updateCurrentStatus();
        SMCNetwork clone = mCurrentActiveNetwork!=null? mCurrentActiveNetwork.clone():null;
        SMCConnectionState state = new SMCConnectionState(clone, mCurrentConnectionState, mCurrentConnectionMode, mCurrentErrorCode, mCurrentExtras);
        Logger2.d(TAG, String.format("Current Connection state : ActiveNetwork = %s , ConnectionState = %s, ErrorCode = %s", state.getActiveNetwork() == null ? "" : state.getActiveNetwork(), mCurrentConnectionState, mCurrentErrorCode));
        return state;
    }

    /**
     * With no sorted list the argument is returned unchanged; otherwise
     * SMCConnectionUtil.getWiFiNetwork is called under mSyncLock. Either way the caller gets back
     * the same object it passed in.
     */
    public WiFiNetwork getNetwork(WiFiNetwork wiFiNetwork) {
        if (mSortedNetworkList == null) {
            return wiFiNetwork;
        }

        synchronized (mSyncLock) {
            SMCConnectionUtil.getWiFiNetwork(mSortedNetworkList.getNetworkList(), wiFiNetwork);
            return wiFiNetwork;
        }
    }


    /**
     * Returns a clone so callers cannot alter the list that scan events rebuild.
     */
    @Override
    public synchronized SMCNetworkList getNetworks() {
                return mCurrentNetworkList.clone();
    }


    /**
     * Unlike getConnectionState this does not refresh, so it reflects the last processed event or
     * poll; reachable means the cached state counts as online.
     */
    @Override
    public synchronized SMCReachabilityState getReachabilityState() {
        boolean isReachable = SMCConnectionUtil.isOnline(mCurrentConnectionState);
        SMCNetwork clone = mCurrentActiveNetwork!=null? mCurrentActiveNetwork.clone():null;
        SMCReachabilityState state = new SMCReachabilityState(clone, isReachable);
        Logger2.i(TAG, String.format("Current Reachability state : ActiveNetwork = %s , IsReachable = %s", state.getActiveNetwork() == null ? "" : state.getActiveNetwork(), isReachable));
        return state;
    }


    /**
     * Each call builds a new SMCRatingManager bound to this manager.
     */
    public synchronized ISMCRating getSMCRatingManager() {
        return (new SMCRatingManager(mContext, this));
    }


    /**
     * Reorders the given networks according to mSortedNetworkList under mSyncLock; while the
     * sorted list is null the input list itself is returned.
     */
    public List<WiFiNetwork> getSortedNetworks(List<WiFiNetwork> unsortedNetworks) {
        if (mSortedNetworkList == null) {
            return unsortedNetworks;
        }
        synchronized (mSyncLock) {
            List<WiFiNetwork> smcWiFiNetworks = SMCConnectionUtil.getWifiNetworks(mSortedNetworkList.getNetworkList(), unsortedNetworks);
            return smcWiFiNetworks;
        }
    }


    @Override
    public boolean isAutoConnectEnabled() {
        Config config = Config.getInstance(mContext);
        return config.isAutoConnect();

    }

    /**
     * Delegates to the connection manager, which differs from isConnectingPhase: that also counts
     * an active interface and an attempt in progress.
     */
    public boolean isWiFiConnected() {
        return mConnectionManagerSM.isWifiConnected();
    }


    @Override
    public boolean isWifiEnabled() {
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
        return wifiUtil.isWifiEnabled();
    }


    /**
     * Latency-only results go to the first overload of each quality listener; the handler
     * selection mirrors the other post methods.
     */
    public void postConnectionQualityResult(final SMCLatencyTestStats smcLatencyTestStats) {

        synchronized (mConnectionQualityListeners) {

            for (final ISMCConnectionQualityListener listener : mConnectionQualityListeners.keySet()) {

                Handler uiHandler = mConnectionQualityListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(smcLatencyTestStats);
                    }
                });
            }
        }

    }


    /**
     * Full speed-test results; SpeedTestCompleteReceiver selects between the two overloads by the
     * test mode.
     */
    public void postConnectionQualityResult(final SMCSpeedTestStats smcSpeedTestStats) {

        synchronized (mConnectionQualityListeners) {

            for (final ISMCConnectionQualityListener listener : mConnectionQualityListeners.keySet()) {

                Handler uiHandler = mConnectionQualityListeners.get(listener);
                if (uiHandler == null) {
                    uiHandler = mUiThreadHandler;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(smcSpeedTestStats);
                    }
                });
            }
        }

    }


    @Override
    public synchronized void registerConnectionListener(ISMCConnectionAvailableListener listener) {
        registerConnectionListener(listener, null);
    }


    /**
     * A null listener is ignored; a null handler is stored as is and replaced by the main-thread
     * handler only when callbacks are posted.
     */
    @Override
    public synchronized void registerConnectionListener(ISMCConnectionAvailableListener listener, android.os.Handler handler) {
        if (listener != null) {
            synchronized (mConnectionAvailableListeners) {
                mConnectionAvailableListeners.put(listener, handler);
            }

        }
    }


    @Override
    public void registerConnectionQualityListener(ISMCConnectionQualityListener connectionQualityLister, android.os.Handler handler) {

        if (connectionQualityLister != null) {
            synchronized (mConnectionQualityListeners) {
                mConnectionQualityListeners.put(connectionQualityLister, handler);
            }

        }

    }


    @Override
    public void registerConnectionStatusListener(ISMCConnectionListener listener) {
        registerConnectionStatusListener(listener, null);
    }


    @Override
    public void registerConnectionStatusListener(ISMCConnectionListener listener, android.os.Handler handler) {
        if (listener != null) {
            synchronized (mConnectionStatusListeners) {
                mConnectionStatusListeners.put(listener, handler);
            }
        }
    }


    /**
     * Hands the client's processor to SMCNetworkProcessor, which calls it with sorted networks for
     * auto-connect ordering.
     */
    @Override
    public void registerNetworkProcessor(ISMCNetworkProcessor networksProcessor) {
        mSMCNetworkProcessor.setISMCNetworksProcessor(networksProcessor);
    }


    @Override
    public void registerNetworksListener(ISMCNetworksListener listener) {
        registerNetworksListener(listener, null);
    }


    @Override
    public void registerNetworksListener(ISMCNetworksListener listener, android.os.Handler handler) {
        if (listener != null) {
            synchronized (mNetworksListeners) {
                mNetworksListeners.put(listener, handler);
            }
        }
    }


    @Override
    public void registerSignalLevelListener(ISMCSignalLevelListener listener) {
        registerSignalLevelListener(listener, null);
    }


    @Override
    public void registerSignalLevelListener(ISMCSignalLevelListener listener, android.os.Handler handler) {
        if (listener != null) {
            synchronized (mSignalLevelListeners) {
                mSignalLevelListeners.put(listener, handler);
            }
        }
    }


    @Override
    public void registerWifiStateListener(ISMCWifiStateListener listener) {
        registerWifiStateListener(listener,null);
    }


    @Override
    public void registerWifiStateListener(ISMCWifiStateListener listener, android.os.Handler handler) {
        if (listener != null) {
            synchronized (mWifiStateListeners) {
                mWifiStateListeners.put(listener, handler);
            }
        }
    }


    @Override
    public void removeConnectionListener() {
        // Do Nothing
    }


    /**
     * Removes by identity key; removing a listener that was never registered has no effect.
     */
    @Override
    public void removeConnectionListener(ISMCConnectionListener listener) {
        if (listener != null) {
            synchronized (mConnectionStatusListeners) {
                mConnectionStatusListeners.remove(listener);
            }

        }
    }


    @Override
    public void removeConnectionQualityListener(ISMCConnectionQualityListener connectionQualityLister) {
        if (connectionQualityLister != null) {
            synchronized (mConnectionQualityListeners) {
                mConnectionQualityListeners.remove(connectionQualityLister);
            }
        }
    }


    @Override
    public void removeNetworksListener() {
        // Do Nothing
    }


    @Override
    public void removeNetworksListener(ISMCNetworksListener listener) {
        if (listener != null) {
            synchronized (mNetworksListeners) {
                mNetworksListeners.remove(listener);
            }
        }
    }


    @Override
    public void removeSignalLevelListener() {
        // Do Nothing
    }


    @Override
    public void removeSignalLevelListener(ISMCSignalLevelListener listener) {
        if (listener != null) {
            synchronized (mSignalLevelListeners) {
                mSignalLevelListeners.remove(listener);
            }
        }
    }


    @Override
    public void removeWifiStateListener() {
        // Do Nothing
    }


    @Override
    public void removeWifiStateListener(ISMCWifiStateListener listener) {
        if (listener != null) {
            synchronized (mWifiStateListeners) {
                mWifiStateListeners.remove(listener);
            }
        }
    }


    /**
     * Broadcasts the processor's current network collection together with a no-connection reason;
     * callers here use -1 when an attempt proceeds or is deferred, 3 when the active interface is
     * busy and 14 when already connected.
     */
    public void reportNetworks(int reason) {
        int noConnectionStatus = reason;
        Logger2.i(TAG, String.format("NoConnectReasonConstant status %d",noConnectionStatus));
        OMNetworksProcessedEvent nwProcessedEvent = new OMNetworksProcessedEvent(mSMCNetworkProcessor.getCurrentNetworkCollection(), noConnectionStatus);
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.broadcast(nwProcessedEvent);
    }


    @Override
    public synchronized void resetCaptchaPollingTime() {
        ConnectionManager connectionManagerInternal = ConnectionManager.getInstance(mContext);
        connectionManagerInternal.resetPollTime();
    }


    /**
     * The int mode is converted to a ConnectionTrigger by SMCConnectionUtil.getConnectionMode;
     * when canRetryConnection is false no retry is attempted and false is returned.
     */
    @Override
    public synchronized boolean retryConnection(int connectionMode) {

        Logger2.i(TAG, "called retryConnection, connectionMode=", connectionMode);

        boolean retried = false;
        if (mConnectionManagerSM.canRetryConnection()) {
            retried = mConnectionManagerSM.retryConnection(SMCConnectionUtil.getConnectionMode(connectionMode));
        } else {
            Logger2.i(TAG, "Cannot retry connection. Retry connection will only work if network is in an Associated state or behind a Walled garden");
        }
        return retried;
    }


    @Override
    public void setAvailableNetworksListener(ISMCNetworksListener listener) {
        registerNetworksListener(listener,null);
    }


    @Override
    public void setConnectionStateListener(ISMCConnectionListener listener) {
        registerConnectionStatusListener(listener,null);
    }


    @Override
    public void setSignalLevelListener(ISMCSignalLevelListener listener) {
        registerSignalLevelListener(listener,null);
    }


    /**
     * Accepting records T&C acceptance on the connection manager; declining disconnects with
     * reason DISABLE and the captive portal flag set, without suspending auto-connect.
     */
    @Override
    public void setTncAccepted(boolean status) {
        Logger2.i(TAG, "User has accepted T&C : ", status);
        if (status) {
            mConnectionManagerSM.setNetworkTCAcceptance();
        } else {
            mConnectionManagerSM.disconnect(ConnectionManager.SwitchReason.DISABLE, true, null);
        }
    }


    @Override
    public void setWifiStateListener(ISMCWifiStateListener listener) {
        registerWifiStateListener(listener,null);
    }


    /**
     * Refreshes NetworkService's view of the active network before broadcasting the scan request;
     * the scan results come back later as an available-networks event.
     */
    @Override
    public synchronized void startScanForNetworks() {
        Logger2.i(TAG, "Network scan initiated!");
        NetworkService networkService = NetworkService.getInstance(mContext);
        networkService.getActiveNetwork();
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.broadcast(new OMActiveWiFiScanRequestEvent(0L));

    }

    /**
     * Always returns true; the outcome of the switch is reported later through connection events.
     */
    public synchronized boolean switchNetwork(ConnectionManager.SwitchReason reason, Object extra) {
        Logger2.i(TAG, "Switch from current network called");
        mConnectionManagerSM.switchNetwork(reason, extra);
        return true;
    }


    @Override
    public synchronized void testConnectivity() {
        mConnectionManagerSM.testConnectivity();
    }


    /**
     * Only a Wi-Fi active network is handed to the controller, flagged as managed QoE; a mobile or
     * missing network is only logged, and nothing happens while the controller does not exist,
     * that is, before a successful provisioning callback.
     */
    @Override
    public void triggerQoECheck() {
            SMCNetwork current = getActiveNetwork();
            if (current != null && current instanceof SMCWiFiNetwork) {
                SMCWiFiNetwork smcWifiNetwork = (SMCWiFiNetwork) current;
                smcWifiNetwork.setManagedQoEFlag(true);
                if (mSMCController != null) {
                    mSMCController.triggerQoECheck(smcWifiNetwork);
                }

            } else {
                Logger2.i(TAG, "Current network is not WiFi network");
            }

    }
    /**
     * Unsubscribes first so no new events are queued, clears the listener maps, then shuts down
     * the event thread.
     */
    public void uninitialize() {
        unregisterListeners();
        removeListeners();
        super.shutdown();
    }

    @Override
    public synchronized void unregisterConnectionListener(ISMCConnectionAvailableListener myPortalListener) {

        synchronized (mConnectionAvailableListeners) {
            mConnectionAvailableListeners.remove(myPortalListener);
        }
    }

    /**
     * Reacts only to events with statusCode 1; any other code, and a null event, are ignored.
     */
    private class SpeedTestCompleteReceiver extends EventListener<OMSpeedTestCompleteEvent> {

        @Override
        public void onEvent(OMSpeedTestCompleteEvent speedTestCompleteEvent) {

            if (speedTestCompleteEvent == null || speedTestCompleteEvent.statusCode != 1) {
                return;
            }
            SMCNetwork activeNetwork = getActiveNetwork();
            // The environment monitor is told about the result only when the active network is
            // mobile data and the monitor exists; quality listeners are notified in every
            // successful case.
            if (activeNetwork != null && activeNetwork instanceof SMCMobileNetwork &&
                    mSMCEnvironmentMonitor != null) {

                mSMCEnvironmentMonitor.onSuccessfulSpeedTestEvent(speedTestCompleteEvent, (SMCMobileNetwork) activeNetwork);

            }

            Logger2.i(TAG, "Received successful test completed posting Connection Quality Result");

            // LATENCY_ONLY results are cast to SMCLatencyTestStats for the latency overload; all
            // other modes go to the speed-test overload.
            if (speedTestCompleteEvent.mode == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
                postConnectionQualityResult((SMCLatencyTestStats)speedTestCompleteEvent.stats);
            } else {
                postConnectionQualityResult(speedTestCompleteEvent.stats);
            }

        }
    }

    /**
     * Translates progress events positionally into ConnectionEvent: phase becomes the status,
     * result the network, details the mode, then error code, analytics data and extra.
     */
    private class ConnectionProgressListener extends EventListener<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            ConnectionEvent connectionEvent = new ConnectionEvent(event.connectionPhase, event.connectionResult, event.connectionDetails, event.errorCode, event.analyticsData, event.extra);
            postEvent(connectionEvent);
        }
    }

    private class AvailableNetworksReceiver extends EventListener<OMAvailableNetworksEvent> {

        @Override
        public void onEvent(OMAvailableNetworksEvent event) {
            // The collection is cloned before queuing so later changes to the broadcast object
            // cannot alter what onAvailableNetworksEvent processes.
            NetworkCollection clone = event.networks.clone();
            AvailableNetworksEvent availableNetworkEvent = new AvailableNetworksEvent(event.eventType, clone);
            postEvent(availableNetworkEvent);
        }
    }

    /**
     * Copies the previous and new radio states into a queued event; only the new state is used
     * downstream.
     */
    private class WiFiStateChangedReceiver extends EventListener<OMWiFiStateChangeEvent> {

        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            WiFiStateChangedEvent wiFiStateChangedEvent = new WiFiStateChangedEvent(event.previousState, event.newState);
            postEvent(wiFiStateChangedEvent);
        }
    }

    private class RssiChangedReceiver extends EventListener<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent event) {
            RssiChangedEvent rssiChangedEvent = new RssiChangedEvent(event.rssi);
            postEvent(rssiChangedEvent);
        }
    }

    /**
     * Immutable carrier of one connection progress update, consumed by onConnectionEvent;
     * mAccumulator is stored but not read by updateCurrentStatus.
     */
    private class ConnectionEvent extends EventThread.Event {

        public final ConnectionEventType mConnectionStatus;
        public final PendingRequest mNetwork;
        public final ConnectionTrigger mConnectionMode;
        public final int mStatusCode;
        public final Accumulator mAccumulator;
        public final Object mExtras;

        public ConnectionEvent(ConnectionEventType connectionStatus, PendingRequest network, ConnectionTrigger connectionMode, int statusCode, Accumulator accumulator, Object extras) {
            super("ConnectionEvent");
            mConnectionStatus = connectionStatus;
            mNetwork = network;
            mConnectionMode = connectionMode;
            mStatusCode = statusCode;
            mAccumulator = accumulator;
            mExtras = extras;
        }
    }

    /**
     * Pairs the scan update type with a private copy of the network collection.
     */
    private class AvailableNetworksEvent extends EventThread.Event {
        public final OMAvailableNetworksEvent.NetworkEventType mUpdateType;
        public final NetworkCollection mNetworkCollection;

        public AvailableNetworksEvent(OMAvailableNetworksEvent.NetworkEventType updateType, NetworkCollection networkCollection) {
            super("AvailableNetworksEvent");
            mUpdateType = updateType;
            mNetworkCollection = networkCollection;
        }
    }

    private class WiFiStateChangedEvent extends EventThread.Event {
        public final int mPreviousState;
        public final int mCurrentState;

        public WiFiStateChangedEvent(int previousState, int currentState) {
            super("WiFiStateChangedEvent");
            mPreviousState = previousState;
            mCurrentState = currentState;
        }
    }

    /**
     * Raw RSSI value; conversion to a signal level happens in onRssiChangedEvent.
     */
    private class RssiChangedEvent extends EventThread.Event {
        public final int mRssi;

        public RssiChangedEvent(int rssi) {
            super("RssiChangedEvent");
            mRssi = rssi;
        }
    }

    /**
     * Interface for listeners who would like to be notified about network availability.
     */
    public interface ISMCConnectionAvailableListener {

        /**
         * This callback is called whenever the network connectivity is established or lost.
         *
         * @param isAvailable {@code true} if the network is available for use, {@code false} otherwise.
         * @param activeNetwork {@code SMCNetwork} activeNetwork is currently active network, or null if no network present.
         */
        void onConnection(boolean isAvailable, SMCNetwork activeNetwork);

    }

    /**
     * Interface for listeners who would like to be notified about connection status change.
     */
    public interface ISMCConnectionListener {

        /**
         * On connection status changed.
         *
         * @param connectionState the connection state
         * @param errorConstant the error constant
         * @param network the network
         * @param connectionMode the connection mode
         * @param status the QoE action code, or 0 if none
         * @param extras the extras
         */
        void onConnectionStatusChanged(int connectionState, int errorConstant, SMCNetwork network, int connectionMode, int status, Object extras);

    }

    /**
     * Interface for listeners who would like to be notified about connection quality update.
     */
    public interface ISMCConnectionQualityListener {

        /**
         * Called with the result of a latency-only test.
         *
         * @param smcLatencyTestStats contains information about the connection and testStats
         */
        void onConnectionQualityUpdate(SMCLatencyTestStats smcLatencyTestStats);


        /**
         * Called with the result of a speed test.
         *
         * @param smcSpeedTestStats - contains information about the connection and testStats
         */
        void onConnectionQualityUpdate(SMCSpeedTestStats smcSpeedTestStats);

    }

    /**
     * The listener interface for receiving SMCWifiStateListener events to know the change in the state of the wifi network(interface)
     */
    public interface ISMCWifiStateListener {

        /**
         * This method is called when the wifi state changes.
         *
         * @param state the status of the wifi radio. One of the following:<br>
         * <br>&nbsp;&nbsp;&nbsp;       {@link android.net.wifi.WifiManager#WIFI_STATE_DISABLED}<br> <br>&nbsp;&nbsp;&nbsp;
         * {@link android.net.wifi.WifiManager#WIFI_STATE_DISABLING}<br> <br>&nbsp;&nbsp;&nbsp;{@link android.net.wifi.WifiManager#WIFI_STATE_ENABLED}
         * <br> <br>&nbsp;&nbsp;&nbsp;       {@link android.net.wifi.WifiManager#WIFI_STATE_ENABLING}<br>
         * <br>&nbsp;&nbsp;&nbsp;       {@link android.net.wifi.WifiManager#WIFI_STATE_UNKNOWN}
         */
        void onWiFiRadioStateChanged(int state);
    }
    /**
     * Implemented by the client and passed to registerNetworkProcessor, which forwards it to
     * SMCNetworkProcessor.
     */
    public interface ISMCNetworkProcessor {
        /**
         * This method is called when sorted networks are available.
         * Use these sorted networks to give a priority order of networks to be used for auto
         * connection attempts.
         *
         * @param sortedNetworks sorted list of networks eligible for connection.
         */

        boolean onNetworksAvailable(ArrayList<SMCWiFiNetwork> sortedNetworks);

    }

    /**
     * The listener interface for receiving list of wifi networks from the SDK
     */
    public interface ISMCNetworksListener {
        /**
         * This method is called when networks are scanned
         * @param smcNetworkList List of SMCWiFiNetwork
         * @param updateType States if there has been a WiFi scan
         */
        void onNetworksAvailable(SMCNetworkList smcNetworkList, int updateType);
    }
    /**
     * Listener for RSSI level updates.
     */
    public interface ISMCSignalLevelListener {
        /**
         * On signal level changed.
         *
         * @param signalLevel the signal level
         */
        void onSignalLevelChanged(int signalLevel);
    }


}
