package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeStarted;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import app.resources2.DimenIds;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.connection.CredentialInfo;
import net.ixrino.FailoverConfig;
import wifi.network.WiFiNetwork;
import app.device.state.ActivityDetectionUtil;
import app.device.state.Logger2;
import app.device.state.NaiUtils;
import app.events.EventCenter;
import app.events.EventManager;
import app.events.HandledEvent;
import app.events.TypedEventListener;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.network.NetworkCollection;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.List;

public class SMCNetworkProcessor
{
    public static final String TAG = "SMCNetworkProcessor";

    // The context
    public final Context mContext;

    // Instance of SMCNetworkSelector
    public SMCNetworkSelector mSMCNetworkSelector;

    // Event receivers
    public ConnectionProgressReceiver mConnectionProgressReceiver;
    public AvailableNetworksEventReceiver mAvailableNetworksEventReceiver;
    public WiFiRadioEventReceiver mWiFiRadioEventReceiver;
    public ScreenEventListener mScreenEventListener;
    public ThemisProbeStartReceiver mThemisProbeStartReceiver;

    // Receiver for account change
    public TypedEventListener<HandledEvent> mAccountChangedEvent;

    // Preference profile to be used by the network selector
    public ISMCPreferenceProfile mPreferenceProfile;

    // Connection manager instance
    public final SMCConnectionManager mSMCConnectionManager;

    // Flag to disable AutoConnect if any password failure event occurred
    public boolean mHasAuthFailed;

    // Flag to check if the SDK is managing the disconnections by itself
    public boolean mIsSDKManagedDisconnect = true;

    // Suspend counter that is used by the auto connect engine when user takes any action that needs AutoConnect to be suspended for that interval
    public long mSuspendTime;

    // Interval for suspending AutoConnect on user request or on a user initiated native disconnect.
    public final long mUserSuspendInterval;

    // Interval for suspending AutoConnect when the device loses the network association.
    // This will affect only if the user is still having the configuration for the network
    public final long mDisconnectLagInterval;

    // Latest known Wi-Fi radio state
    public boolean mIsWiFiEnabled;

    //keep latest network collection
    public NetworkCollection mNetworkCollection;

    public SMCPOIHandler mSMCPOIHandler;

    public ScreenTracker mScreenTracker;

    public SMCConnectionManager.ISMCNetworkProcessor mISMCNetworksProcessor;

    public PreferenceProfileChangeReceiver mPreferenceProfileChangeReceiver;

    class ScreenTracker {
        public boolean mScreenOn;
        public long mLastScreenEventTs = System.currentTimeMillis();

        /**
         * Two minutes in milliseconds: 2 * 60 * 1000 = 120,000.
         */
        public final long DARK_PERIOD = 2 * 60 * 1000;

        /**
         * Turning the screen on clears any AutoConnect suspension; turning it off leaves the
         * suspension as it is.
         */
        public void onScreenStateChanged(boolean screenOn) {
            mScreenOn = screenOn;
            mLastScreenEventTs = System.currentTimeMillis();

            // If screen is turned On, then remove suspension of AutoConnect
            if (mScreenOn) {
                suspendAutoConnect(false);
            }
        }

        /**
         * The timestamp updates on both on and off events, so the two minutes count from the last
         * change.
         */
        public boolean isDark() {
            // If the screen is ON, then isDark = false
            // If screen is OFF then the screen would be called as DARK only if it is like this for some interval (2 minutes)
            return !mScreenOn && ((System.currentTimeMillis() - mLastScreenEventTs) > DARK_PERIOD);
        }

        public boolean isScreenOn() {
            return mScreenOn;
        }
    }

    /**
     * Stores an absolute deadline, not a duration. At 1,000,000 ms with a 300,000 ms interval,
     * AutoConnect stays suspended until 1,300,000 ms.
     */
    private void suspendAutoConnect(long suspendInterval)
    {
        mSuspendTime = System.currentTimeMillis() + suspendInterval;
    }

    // Main constructor
    public SMCNetworkProcessor(Context context, SMCConnectionManager connManager)
    {
        // Setting the deadline to the current time means AutoConnect starts unsuspended, since the
        // suspension checks use a strict less-than.
        mSuspendTime = System.currentTimeMillis(); // Assume the suspend should be from the instance being created
        mHasAuthFailed = false;
        mContext = context;
        mSMCConnectionManager = connManager;
        // The resources hold seconds; multiplying by 1000 gives milliseconds, for example 60
        // becomes 60,000.
        mUserSuspendInterval = mContext.getResources().getInteger(DimenIds.autoconnect_user_suspend_interval) * 1000;
        mDisconnectLagInterval = mContext.getResources().getInteger(DimenIds.autoconnect_disconnect_lag_interval) * 1000;

        // Build all the receivers
        mAvailableNetworksEventReceiver = new AvailableNetworksEventReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        mThemisProbeStartReceiver = new ThemisProbeStartReceiver();
        mWiFiRadioEventReceiver = new WiFiRadioEventReceiver();
        mScreenEventListener = new ScreenEventListener();
        mScreenTracker = new ScreenTracker();
        mPreferenceProfileChangeReceiver = new PreferenceProfileChangeReceiver();
        mISMCNetworksProcessor = null;

        // Register for all the receivers
        registerAccountChangedEvent();
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, mAvailableNetworksEventReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, mWiFiRadioEventReceiver);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, mThemisProbeStartReceiver);
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,mPreferenceProfileChangeReceiver);
    }

    private class PreferenceProfileChangeReceiver extends EventListener<OMPreferenceProfileChangeEvent>
    {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent omPreferenceProfileChangeEvent)
        {
            Logger2.info(TAG,"Preference profile is changed");
            onPreferenceProfileChanged();
        }
    }

    private void onPreferenceProfileChanged()
    {
        try
        {
            ISMCPreferenceProfileManager preferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
            if (preferenceProfileManager != null)
            {
                mPreferenceProfile = preferenceProfileManager.getActive();
                if(mPreferenceProfile != null)
                {
                    // Set movement flag for activity detection
                    if(mPreferenceProfile.getIsMotionTrackingEnabled())
                        ActivityDetectionUtil.movementLevel = mPreferenceProfile.getMotionFlag();

                    if (mPreferenceProfile.getIsWiFiPOIEnable())
                    {
                        // A new POI handler replaces any previous one on each profile change with
                        // POI enabled. When POI is disabled, the existing handler is kept.
                        mSMCPOIHandler = new SMCPOIHandler(mContext, mSMCConnectionManager,this);
                    }
                }
            }
        }
        catch (SMCException e)
        {
            Logger2.error(TAG,AppHelpers.appendExceptionString(e,AppHelpers.wrapStringBuilder("Exception in PreferenceProfileChangeReceiver")));
        }
    }

    // Receiver for all the connection events
    private class ConnectionProgressReceiver extends EventListener<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // The switch below matches on ordinal(), so adding, removing or reordering
            // ConnectionEventType constants silently changes which branch each event takes.
            ConnectionEventType mEventType = event.connectionPhase;
            // The POI timer is reset on every connection event, including those that return early
            // from the switch.
            if (mSMCPOIHandler != null) {
                mSMCPOIHandler.resetTimer();
            }
            // Cases are ordinals of the connection status
            switch(mEventType.ordinal())
            {
            case 11:
                // Disconnections following this are not handled by the SDK
                mIsSDKManagedDisconnect = false;
                return;
            case 36:
            case 40:
                mIsSDKManagedDisconnect = true;
                return;
            case 3:
            case 4:
            case 13:
            case 15:
            case 19:
                if (mSMCPOIHandler != null) {
                    mSMCPOIHandler.updatePoiItem(event.connectionResult);
                }
                // Events from triggers other than AUTO_CONN or USER_CONN leave the disconnect
                // ownership flag unchanged.
                if(isClientInitiated(event.connectionDetails) == false)
                    return;

                mIsSDKManagedDisconnect = true;//so all subsequent disconnects should be handled by the SDK
                break;
            case 0:
                // Disconnects without a WiFiNetwork request are ignored.
                if(event.connectionResult == null || !(event.connectionResult instanceof WiFiNetwork))
                    return;

                WiFiNetwork activeNetwork = (WiFiNetwork) event.connectionResult;

                // If disconnection is initiated by SDK, then return back as no action is needed
                if(mIsSDKManagedDisconnect)
                    return;

                // If the device still has the active Wi-Fi configuration, then suspend the AutoConnect for a short interval
                if(mSMCConnectionManager.hasSavedWifiConfigurations(activeNetwork.ssid, activeNetwork.security))
                {
                    Logger2.info(TAG, "Device has lost association to the network. Suspending AutoConnect for a short interval");
                    // This branch uses the disconnect lag interval and returns without resetting
                    // mIsSDKManagedDisconnect. A later disconnect is therefore again treated as
                    // native until another event sets the flag true.
                    suspendAutoConnect(mDisconnectLagInterval);
                    return;
                }
                else
                {
                    // No Wi-Fi configuration for this network is left, so treat it as a user initiated native disconnect
                    // and suspend for the user suspend interval
                    Logger2.info(TAG, "User initiated native disconnect. Suspending AutoConnect ", activeNetwork.ssid);
                    // Passing true selects mUserSuspendInterval.
                    suspendAutoConnect(true);
                }
                mIsSDKManagedDisconnect = true;//so any actual disconnect should be handled by the SDK.
                break;
            case 29:
                // Reset the auth failure flag for credential based networks, unless the credentials are auto-assigned
                if(UserPrefs.getInstance(mContext).isAutoAssignedCredentials() == false)
                {
                    if(event.connectionResult != null && event.connectionResult instanceof WiFiNetwork
                            && ((WiFiNetwork) event.connectionResult).requiresUsernamePassword())
                    {
                        mHasAuthFailed = false;
                    }
                }
                break;
            case 30:
                if (mSMCPOIHandler != null) {
                    mSMCPOIHandler.updatePoiItem(event.connectionResult);
                }
                // 17100 is the error code this class treats as a login failure, here and in
                // checkFailoverLoginReject.
                if(event.errorCode == 17100)
                {
                    // Currently, we will not disable the auto connect for auto-assigned credential based networks on a authentication failure message
                    if(UserPrefs.getInstance(mContext).isAutoAssignedCredentials() == false)
                    {
                        Logger2.info(TAG, "Login failed. Disabling AutoConnect for credential based networks");
                        mHasAuthFailed = true;
                    }
                }
                else if(event.errorCode == 21001)
                    {
                        // Only auto-assigned credentials with a client-initiated trigger hand the
                        // disconnect to the SDK. Otherwise 21001 reaches the break with no state
                        // change.
                        if (UserPrefs.getInstance(mContext).isAutoAssignedCredentials() && isClientInitiated(event.connectionDetails)) {
                            // SDK should handle this disconnection itself

                            mIsSDKManagedDisconnect = true;
                            return;
                        }

                    }
                else
                {
                    // Check if login request was rejected for failover network
                    checkFailoverLoginReject(event.extra, UserPrefs.getInstance(mContext).isAutoAssignedCredentials());
                }
                break;
            default: break;
            }
        }

        /**
         * Sets mHasAuthFailed only when details is a FailoverConfig whose error list contains
         * 17100 and the credentials are not auto-assigned. It never clears the flag.
         */
        private void checkFailoverLoginReject(Object details, boolean isAutoAssignedCrendentials)
        {
            boolean isFailoverLogin = false;

            // Check if login request was rejected for failover network
            if(details != null && details instanceof FailoverConfig)
            {
                FailoverConfig failoverConfig = (FailoverConfig)details;
                List<Integer> failoverErrors = failoverConfig.failoverErrorList;
                if ((failoverErrors != null) && failoverErrors.contains(17100))
                {
                    isFailoverLogin = true;
                }
            }

            if(isFailoverLogin && isAutoAssignedCrendentials == false)
            {
                ConnectionLogger.info(TAG, "Login failed during failover. Disabling AutoConnect for credential based networks");
                mHasAuthFailed = true;
            }
        }

        /**
         * Only automatic and user connection triggers count as client initiated. Any other value,
         * including null, returns false.
         */
        private boolean isClientInitiated(ConnectionTrigger connectTrigger)
        {
            if(connectTrigger == ConnectionTrigger.AUTO_CONN || connectTrigger == ConnectionTrigger.USER_CONN)
                return true;

            return false;
        }
    }

    // Receiver for available networks
    private class AvailableNetworksEventReceiver extends EventListener<OMAvailableNetworksEvent>
    {
        @Override
        public void onEvent(OMAvailableNetworksEvent aEvent)
        {
            // Events other than ScanCompleted are considered only while AutoConnect is on, and
            // only AssessmentUpdate is acted on.
            if(aEvent.eventType == OMAvailableNetworksEvent.NetworkEventType.ScanCompleted)
            {
                // Got the event for available networks
                mNetworkCollection = aEvent.networks;
                List<WiFiNetwork> aNetworks = mNetworkCollection.getAllNetworks();
                // An external processor registered through setISMCNetworksProcessor sees the scan
                // first. Returning true from onNetworksAvailable skips all SDK selection and
                // reporting below.
                if(mISMCNetworksProcessor != null) {
                  ArrayList<SMCWiFiNetwork> mSMCWiFiNetworkList = new ArrayList<SMCWiFiNetwork>();
                  if(mNetworkCollection != null) {
                    for(WiFiNetwork nw: aNetworks) {
                      // Convert the non-null networks to SMCWiFiNetwork
                      if(nw != null) {
                        SMCWiFiNetwork smcWifiNetwork = new SMCWiFiNetwork(nw);
                        mSMCWiFiNetworkList.add(smcWifiNetwork);
                      }
                    }
                  }

                  // If the network processor indicates that it handles the Wi-Fi selection, just return
                  if(mISMCNetworksProcessor.onNetworksAvailable(mSMCWiFiNetworkList)) {
                    return;
                  }
                }

                // If the SDK is deactivated or not yet provisioned, do not process any networks to process auto connect
                if(mSMCNetworkSelector == null)
                {
                    // The checks from here run in a fixed order, and each returns after reporting
                    // its own reason code, so only the first matching reason is reported. 15 is
                    // reported while no selector exists, which includes the time after
                    // onSuspendState.
                    reportNetworks(15, true);
                    Logger2.info(TAG, "SDK is not in Activated state, don't process networks for selection");
                    return;
                }

                if (mSMCPOIHandler != null) {
                    int poiNoConnectReasonConstant = mSMCPOIHandler.onUpdateScanList(aNetworks);
                    // Zero from the POI handler means it has no objection. Any other value is
                    // reported as the reason and stops selection.
                    if (poiNoConnectReasonConstant != 0) {
                        Logger2.debug(TAG, String.format("NoConnectReasonConstant from Network Selector = %d", poiNoConnectReasonConstant));
                        reportNetworks(poiNoConnectReasonConstant, true);
                        return;
                    }
                }

                if (mSMCConnectionManager.isConnectingPhase()) {
                    Logger2.debug(TAG, "Device is in connecting phase or already connected");
                    reportNetworks(14, true);
                    return;
                }

                // If AutoConnect is disabled, then do nothing as processing the available networks and taking no action is not helpful
                if(Config.getInstance(mContext).isAutoConnect() == false)
                {
                    Logger2.debug(TAG, "AutoConnect is disabled, don't do any action for selecting the network");
                    reportNetworks(10, true);
                    return;
                }

                // Check if auto connect is suspended temporarily due to user interaction
                boolean isSuspended = (System.currentTimeMillis() < mSuspendTime);
                // The comparison is strict, so a deadline equal to the current time, as set by an
                // interval of zero, is not a suspension.
                if(isSuspended)
                {
                    Logger2.debug(TAG, "AutoConnect is suspend because of user interaction");
                    reportNetworks(4, true);
                    return;
                }

                // The selector returns -1 or lower when it has nothing to report. Only this path
                // keeps activity detection running, since it passes false to reportNetworks.
                int aReason = mSMCNetworkSelector.onUpdateScanList(aNetworks, mPreferenceProfile, mHasAuthFailed);
                if (aReason > -1) {
                    Logger2.debug(TAG, String.format("NoConnectReasonConstant from Network Selector %d", aReason));
                    reportNetworks(aReason, false);
                }
            }
            else if(Config.getInstance(mContext).isAutoConnect())
            {
                // Check if this is an assessment completion event, and based on the result of the assessment, we may need to retry login
                if(aEvent.eventType == OMAvailableNetworksEvent.NetworkEventType.AssessmentUpdate)
                    onAssessmentCompletedRetryLogin(aEvent);
            }
        }

        private void stopActivityDetection()
        {
            ActivityDetectionUtil.stopDetection(mContext);
        }

        /**
         * Every early exit in onEvent passes true to stop activity detection; only a selector
         * result passes false.
         */
        private void reportNetworks(int networkCode, boolean stopActivity) {
            if (stopActivity)
                stopActivityDetection();
            mSMCConnectionManager.reportNetworks(networkCode);
        }
    }

    /**
     * Verify if the AutoConnect logic should retry login on the active Wi-Fi network, based on
     * the latest assessment & the available credentials
     */
    private void onAssessmentCompletedRetryLogin(OMAvailableNetworksEvent aEvent)
    {
        // Only connection status code 107 on an active SMCWiFiNetwork leads to a retry. Any other
        // assessment update changes nothing, not even mNetworkCollection.
        SMCConnectionState connectionState = mSMCConnectionManager.getConnectionState();
        SMCNetwork mActivatedNetwork = mSMCConnectionManager.getActiveNetwork();

        // Only consider the retry flow for status code 107 on an active Wi-Fi network
        if(connectionState.getConnectionStatusCode() == 107 &&
                mActivatedNetwork != null && mActivatedNetwork instanceof SMCWiFiNetwork)
        {
            // Update the network collection object with the latest data so that we apply the selection logic on the latest results
            mNetworkCollection = aEvent.networks;

            SMCWiFiNetwork mSMCWiFiNetwork = (SMCWiFiNetwork) mActivatedNetwork;
            // The active network is looked up by SSID and security in the new collection. If it is
            // no longer listed, no retry happens.
            WiFiNetwork activeNetwork = mNetworkCollection.getNetwork(mSMCWiFiNetwork.getSsid(), mSMCWiFiNetwork.getSecurity());
            if(activeNetwork != null)
            {
                ConnectionManager connectionManager = ConnectionManager.getInstance(mContext);
                CredentialInfo currentProfile = connectionManager.getCredentials(activeNetwork);

                // Retry the login only if the Themis response is not empty and the credentials needed by the network are available
                if(activeNetwork.hasEmptyThemisNetworksResponse() == false && canProceedForLogin(activeNetwork, currentProfile))
                {
                    mSMCConnectionManager.retryConnection(connectionState.getConnectionMode());
                }
            }
        }
    }

    /**
     * Networks that do not need a username and password always pass. Otherwise a profile is
     * required, and it passes if its credentials are valid or it carries an SMC credential.
     */
    private boolean canProceedForLogin(WiFiNetwork wifi, CredentialInfo mProfile)
    {
        if(wifi.requiresUsernamePassword())
        {
            if(mProfile == null || (!NaiUtils.hasCredentials(mContext, mProfile.userName, mProfile.password, mProfile.domain, mProfile.prefix) && mProfile.hasSmcCredential == false))
            {
                Logger2.debug(TAG, "Will not proceed to login as credentials are missing");
                return false;
            }
        }
        return true;
    }

    // Receiver for Wi-Fi Radio event
    private class WiFiRadioEventReceiver extends EventListener<OMWiFiStateChangeEvent>
    {
        @Override
        public void onEvent(OMWiFiStateChangeEvent aWiFiEvent)
        {
            // A null event is treated as Wi-Fi enabled, which also clears any AutoConnect
            // suspension. Any state other than WIFI_STATE_ENABLED, including the enabling and
            // unknown states, counts as disabled.
            int aState = (aWiFiEvent != null) ? aWiFiEvent.newState : WifiManager.WIFI_STATE_ENABLED;
            mIsWiFiEnabled = (aState == WifiManager.WIFI_STATE_ENABLED);
            onWifiStateChange(mIsWiFiEnabled);
        }
    }

    // This method is called when the Wi-Fi radio state changes
    private void onWifiStateChange(boolean isEnabled)
    {
        // Disabling the radio changes nothing here; enabling it clears the suspension deadline.
        if(isEnabled)
        {
            // Inform the network selector
            if(mSMCNetworkSelector != null)
                mSMCNetworkSelector.onWifiStateEnabled();

            // Clear the suspension of AutoConnect
            suspendAutoConnect(false);
        }
    }

    // Receiver for screen ON/OFF
    private class ScreenEventListener extends EventListener<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent aEvent)
        {
            if(aEvent != null)
            {
                // True - If screen is ON
                boolean isOn = aEvent.screenOn;
                if(mSMCNetworkSelector != null)
                    mSMCNetworkSelector.onScreenStateChanged(isOn);
            }
        }
    }

    // Receiver for themis probe start event
    private class ThemisProbeStartReceiver extends EventListener<OMThemisProbeStarted>
    {
        @Override
        public void onEvent(OMThemisProbeStarted aEvent)
        {
            // Disconnections following a Themis probe are handled by the SDK
            mIsSDKManagedDisconnect = true;
        }
    }

    /**
     * Called once provisioned: loads the preference profile, creates the network selector
     * and registers the post provisioning event listeners
     */
    public void onProvisioned()
    {
        // The profile is loaded before the selector is created, so the first scan handed to the
        // selector already has mPreferenceProfile set.
        onPreferenceProfileChanged();

        // Register for account changed event
        registerAccountChangedEvent();

        // Create instance of network selector to process the available networks
        mSMCNetworkSelector = new SMCNetworkSelector(mContext, mSMCConnectionManager, mScreenTracker);

        // Register for connection events
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);

        // Register for native Wi-Fi state
        EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, mWiFiRadioEventReceiver);

        // Register for screen event
        EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);

        // Register for themis probe start event
        EventCenter.getInstance().subscribe(OMThemisProbeStarted.class, mThemisProbeStartReceiver);

        //onPreferenceProfile Changed
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
    }

    // Method called when SDK enters suspended state
    public void onSuspendState()
    {
        // One last check to confirm if the Network Selector instance exists
        if(mSMCNetworkSelector == null)
        {
            Logger2.info(TAG, "Auto Connect is not initialized");
            return;
        }

        // Pause Auto connect
        mSMCNetworkSelector.pauseAutoConnect();

        // Remove listener for account change
        EventManager.getInstance().detachListener(mAccountChangedEvent);

        // Remove all the connection related, Wi-Fi state, screen, etc. receivers
        EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
        EventCenter.getInstance().unsubscribe(mWiFiRadioEventReceiver);
        EventCenter.getInstance().unsubscribe(mScreenEventListener);
        EventCenter.getInstance().unsubscribe(mThemisProbeStartReceiver);

        // Clean up the network selector instance
        mSMCNetworkSelector.onSuspendState();
        if(mSMCPOIHandler != null)
            mSMCPOIHandler.onSuspendState();
        // With the selector null, later scans still reach AvailableNetworksEventReceiver, which
        // stays subscribed, and are reported with reason 15 instead of being selected.
        mSMCNetworkSelector = null;
        mSMCPOIHandler = null;
    }

    // To check if the network can be considered for connection or not
    public boolean canConnectToNetwork(WiFiNetwork aNetwork)
    {
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
        // With no active Wi-Fi network, every candidate is allowed, even while AutoConnect is
        // suspended.
        if(activeNetwork == null || (activeNetwork instanceof SMCWiFiNetwork) == false)
            return true;

        // Compare the suspend time and then network SSID
        boolean isSuspended = (System.currentTimeMillis() < mSuspendTime);

        // If auto connect is suspended or if the Active Network SSID is same as candidate, then do not process the candidate
        if(isSuspended || aNetwork.isSsidSame(((SMCWiFiNetwork)activeNetwork).getSsid()))
            return false;

        return true;
    }

    private void registerAccountChangedEvent()
    {
        // Each call creates and attaches a new listener and overwrites mAccountChangedEvent.
        // onSuspendState detaches only the one held in this field.
        mAccountChangedEvent = new TypedEventListener<HandledEvent>(HandledEvent.class)
        {
            @Override
            public void onEvent(HandledEvent e)
            {
                ConnectionLogger.info(TAG, "account changed");
                mHasAuthFailed = false; // re-enable AutoConnect attempts for the new account
                if (mSMCNetworkSelector != null)
                {
                    mSMCNetworkSelector.onAccountChange();
                }
            }
        };
        EventManager.getInstance().attachListener(mAccountChangedEvent);
    }

    /**
     * Method that provides access to the latest available network collection as read from
     * the most recent network discovery processing.
     * @return the latest network collection
     */
    public NetworkCollection getCurrentNetworkCollection()
    {
        return mNetworkCollection;
    }

    // Indicates Wi-Fi suspension or resumption. If suspending, pass the flag as true
    // If resuming, pass the flag as false as Auto Connect will resume right away
    public void suspendAutoConnect(boolean isSuspend)
    {
        // Passing false gives an interval of 0, which sets the deadline to now. The strict
        // comparisons treat that as not suspended.
        long suspendInterval = 0;
        if(isSuspend)
            suspendInterval = mUserSuspendInterval;

        suspendAutoConnect(suspendInterval);
    }

    /**
     * Sets the network processor that is notified of the available networks before the network processing occurs
     * @param ismcNetworkProcessor The network processor to be notified
     */
    public void setISMCNetworksProcessor(SMCConnectionManager.ISMCNetworkProcessor ismcNetworkProcessor) {
       // Passing null restores normal processing, since the scan handler consults this processor
       // only when it is non-null.
       mISMCNetworksProcessor = ismcNetworkProcessor;
    }
}
