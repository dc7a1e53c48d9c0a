/*
 * Drives connections to Wi-Fi networks through Android's WifiManager and reports their progress as
 * link events to one listener. connect, saveConfiguration and updatekey find, add, remove, enable
 * and persist saved WifiConfiguration entries through shared helpers such as findConfiguration,
 * addConfiguration, enableNetwork and saveConfig. Once initialize has subscribed three listeners
 * to the EventCenter, Wi-Fi state, network state and supplicant state events reach
 * onWifiStateChanged, onNetworkStateChanged and onSupplicantStateChanged. These update the shared
 * fields (currentNetwork, wifiLinkState, supplicantState, associated, wasConnected, timedOut) and
 * emit events. A Handler message with code 2 is the connect timeout: startConnectTimeout arms it,
 * removeTimeout cancels it, and if it fires TimeoutHandler reports an IP or association failure.
 */
package wifi.network;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.connection.ISMCNetworkConfigStore;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

import app.resources2.BoolResIds;
import app.config.NetworkRecord;
import app.connection.CredentialInfo;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.device.state.AppUtils;
import app.device.state.DeviceInfoUtil;
import app.device.state.StringUtils;
import app.wlan.types.LinkState;
import app.wlan.types.SupplicantState2;

import java.util.ArrayList;
import java.util.List;

/**
 * Only disconnect synchronizes on the instance. Every other method, the event listeners and the
 * timeout handler read and write the public state fields below without a lock.
 */
public class WiFiManager
{
    private static final String TAG = "OM.WifiManager";

    /**
     * Bit flags for the action argument of addConfiguration, and they can be combined. 1 enables
     * the new network after adding it, 2 persists the configuration, and 3 does both. With 0 the
     * network is only added.
     */
    private static final int WIFI_ENABLE_NETWORK = 1;
    private static final int WIFI_PERSIST_CONFIGURATION = 2;
    /**
     * Sentinel that updatekey writes into network.connectionState before it looks the id up again.
     * It stays there when no saved configuration matches.
     */
    private static final int CONFIGURATION_NOT_CONFIGURED = -2;

    /**
     * Link state last stored by onNetworkStateChanged. connect and updateConnectionInfo reset it
     * to LINK_IDLE. TimeoutHandler and the disconnect branch check it for LINK_OBTAINING_IPADDR to
     * decide whether an IP failure is reported.
     */
    public LinkState wifiLinkState;
    /**
     * Supplicant state from the previous event. onSupplicantStateChanged stores it only after
     * handling, so it can tell whether the state before the current one was FOUR_WAY_HANDSHAKE.
     */
    public SupplicantState2 supplicantState;
    /**
     * Last adapter state passed to onWifiStateChanged. It stays WIFI_STATE_UNKNOWN until the first
     * event, and while it does, a DISABLED event sends no LinkDisconnectedEvent.
     */
    public int wifiState;
    /**
     * Wall-clock milliseconds at which connect last started.
     */
    public long connectStartTime;
    /**
     * True while a connection is taken to be in progress. connect and the connecting and
     * authenticating events set it. Disconnects, key and authentication failures, and the
     * connected network state clear it. Together with wasConnected, it decides whether a
     * disconnect event is sent.
     */
    public boolean associated;
    /**
     * Set by TimeoutHandler when the timeout fires and cleared by startConnectTimeout. When it is
     * set, onNetworkStateChanged does not send a second LinkIPFailedEvent for the same attempt.
     */
    public boolean timedOut;
    /**
     * Set when a LinkConnectedEvent is sent and cleared once the disconnected states have been
     * handled. It lets a disconnect be reported even after associated was cleared on connect.
     */
    public boolean wasConnected;

    /**
     * Network being connected or tracked. An empty ssid means there is none. Events are built from
     * clone() results, not from this object, because it is later cleared or replaced.
     */
    public WiFiNetwork currentNetwork;
    /**
     * Configuration chosen by the last successful enable in connect. Below API 26 its networkId
     * and priority are overwritten with the results of the priority update.
     */
    public WifiConfiguration currentConfig;

    public Context context; // System Context
    public WifiManager wifiManager;
    public WifiStateListener wifiStateListener;
    public NetworkChangeListener networkChangeListener;
    public SupplicantStateListener supplicantListener;
    public WifiLinkListener linkListener;
    public EventCenter eventBus;
    /**
     * Optional store consulted by delete(WifiConfiguration, boolean). When it is non-null and
     * removal is not forced, it can veto removing a configuration.
     */
    public ISMCNetworkConfigStore networkConfigStore;
    /**
     * Both locks are created only in initialize and stay null before it runs.
     */
    public WifiLockManager fullLock;
    public WifiLockManager scanLock;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this object, and timeout messages run on that thread.
     */
    public Handler timeoutHandler = new TimeoutHandler();

    /**
     * Sets the initial idle and unknown states and builds the listeners, but subscribes nothing.
     * initialize must run afterwards before any state event or lock is available.
     */
    public WiFiManager(Context context, WifiLinkListener listener)
    {
        wifiLinkState = LinkState.LINK_IDLE;
        supplicantState = SupplicantState2.UNINITIALIZED;
        wifiState = WifiManager.WIFI_STATE_UNKNOWN;

        new ArrayList<>();
        wasConnected = false;
        timedOut = false;
        associated = false;
        connectStartTime = 0;

        ConnectionLogger.i(TAG, new Object[]{String.format("constructor %d", hashCode())});

        this.context = context;
        linkListener = listener;
        // Every WifiManager call in the class goes through this service reference.
        wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        // Placeholder with an empty SSID. The isNullOrEmpty(currentNetwork.ssid) checks treat it
        // as no current network, and updateConnectionInfo sees any real SSID as a change from it.
        currentNetwork =  new WiFiNetwork("", "", "", 0, 0.0, "");
        eventBus = EventCenter.getInstance();

        wifiStateListener = new WifiStateListener();
        networkChangeListener = new NetworkChangeListener();
        supplicantListener = new SupplicantStateListener();
    }

    /**
     * Must run after the constructor, because WifiLockManager calls createWifiLock on the
     * wifiManager field it assigns. The subscriptions route the three event types to the listener
     * objects built in the constructor.
     */
    public void initialize()
    {
        ConnectionLogger.i(TAG, new Object[]{"initialize"});

        fullLock = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
        scanLock = new WifiLockManager(WifiManager.WIFI_MODE_SCAN_ONLY);
        //Register for Wi-Fi State change
        eventBus.subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);
        //Register for Wi-Fi Network change
        eventBus.subscribe(OMWiFiNetworkChangedEvent.class, networkChangeListener);
        //Register for Supplicant State change
        eventBus.subscribe(OMWiFiSupplicantStateEvent.class, supplicantListener);
    }


    //connect to a network
    public boolean connect(WiFiNetwork network, CredentialInfo credentials)
    {
        // Returns true both when the enable requests went out and when it stopped early with
        // WifiKeyRequiredEvent. It returns false only when adding or enabling the configuration
        // failed, after a LinkAssociationFailedEvent. The outcome of the connection itself arrives
        // later as link events or as the timeout, not as this return value.
        ConnectionLogger.logDiagInfoEx(TAG, "Association to " +network.toString()+" started");

        // An old timer still pending could otherwise fire during this attempt and report a failure
        // for it.
        removeTimeout();
        notifyLinkEvent(new LinkInitiatedEvent(network));

        // Later state events clone from this copy, so changes the caller makes to its own object
        // do not affect them.
        currentNetwork = network.clone();

        connectStartTime = System.currentTimeMillis();
        // Resetting the state stops a LINK_OBTAINING_IPADDR left over from an earlier attempt from
        // turning this attempt's timeout into an IP failure.
        wifiLinkState = LinkState.LINK_IDLE;
        WifiConfiguration config = null;
        // A saved entry must match both the quoted SSID and the security string from
        // getSecurityType. The same SSID saved with different security is not reused here.
        config = findConfiguration(network.ssid, network.security);

        if (config != null)
        {
            ConnectionLogger.v(TAG, " WiFiManager::connectToNetwork. Found configured network " +describeConfig(config));
        }
        if(network.currentRecord != null && network.currentRecord.networkType == NetworkRecord.NetworkType.DIRECTORY && network.currentRecord.passwordEnabled)
        {
            // Directory network with password: drop the saved config so a new one gets added
            if(delete(network, false) || DeviceInfoUtil.getAndroidSdkVersion() < 23)
            {
                // The saved entry is dropped when delete(network) succeeded, or always below API
                // 23. From API 23 on, a failed delete keeps the old configuration, and it is
                // reused in the else branch below.
                config = null;
            }
        }

        // With no reusable configuration, a new one is added with action 0, so addConfiguration
        // neither enables nor persists it. Both happen further down in this method.
        if (config == null)
        {
            // PSK not available; notify listener
            if (!isPskAvailable(network))
            {
                notifyLinkEvent(new WifiKeyRequiredEvent(network));
                return true;
            }

            // On success, addConfiguration has already written the new id into
            // network.connectionState, which is the id enableNetwork uses.
            if ((config = addConfiguration(network, 0, credentials)) == null)
            {
                ConnectionLogger.e(TAG, "WiFiManager::connectToNetwork. Config is still null, even after attempting to add configuration.");
                notifyAssociationFailed(currentNetwork.clone());
                return false;
            }
        }
        else
        {
            // enableNetwork reads the id from connectionState, so the saved entry's id is copied
            // there.
            network.connectionState = config.networkId;
        }
        // First enable, without disabling others. From API 23 enableNetwork runs asynchronously
        // and returns true, so only below 23 can this branch see a failure.
        boolean enabled = enableNetwork(network, false);

        if (enabled)
        {
            // config may be the saved entry or the new one. The priority code below changes this
            // same object through currentConfig.
            currentConfig = config;
            // start timeout
            startConnectTimeout(network);

            // Below API 26 the network is also raised in priority. It takes one more than the
            // priority of the first configuration that is not disabled, has a non-negative
            // priority and has this SSID. For example, a match with priority 4 gives 5, and no
            // match leaves 0.
            if (Build.VERSION.SDK_INT < 26)
            {
                // Make this the current network by updating the priority
                @SuppressLint("MissingPermission")
                List<WifiConfiguration> wcList = wifiManager.getConfiguredNetworks();
                int newPriority = 0;
                if (wcList != null)
                {
                    for (WifiConfiguration w : wcList)
                    {
                        int currentPriority = w.priority;

                        if (w.status != WifiConfiguration.Status.DISABLED && currentPriority >= 0
                                && matchesSsid(w, network.ssid))
                        {
                            newPriority = currentPriority + 1;
                            break;
                        }
                    }

                    // Update the priority of the accessPt
                    WifiConfiguration accessPt = new WifiConfiguration();
                    // A bare configuration carrying only networkId and priority. updateNetwork
                    // applies the new priority to the existing entry and returns its id, or -1.
                    accessPt.networkId = network.connectionState;
                    accessPt.priority = newPriority;
                    int updatedNetId = wifiManager.updateNetwork(accessPt);
                    WifiConfiguration cc = this.currentConfig;
                    // currentConfig takes the id that updateNetwork returned, so it holds -1 after
                    // a failed update.
                    cc.networkId = updatedNetId;
                    cc.priority = newPriority;
                    if (updatedNetId == -1)
                    {
                        ConnectionLogger.e(TAG, String.format("FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d",
                                (accessPt.networkId), (accessPt.priority)));
                        network.connectionState = accessPt.networkId;
                    }
                }
            }

            ConnectionLogger.i(TAG, new Object[]{"Configuration got : " + describeConfig(config)});
            // The configuration is persisted before the second enable.
            saveConfig();
            // The second enable disables all other networks so the system joins this one. A
            // failure here is only logged, and connect still returns true with the timeout
            // running.
            if (!enableNetwork(network, true))
            {
                ConnectionLogger.e(TAG, "Could not enable network ID " + network.connectionState);
            }

            ConnectionLogger.i(TAG, new Object[]{" Enabled network " + network.connectionState});
            associated = true;
        }
        else
        {
            ConnectionLogger.e(TAG, "WiFiManager::connectToNetwork. Could not enable network ID " + network.connectionState);
            notifyAssociationFailed(currentNetwork.clone());
            return false;
        }
        return true;
    }

    /**
     * Keeps at most one pending timeout, because the old message is removed first. A directory
     * record that is 802.1X gets 60000 ms and anything else 30000 ms. timedOut is cleared so the
     * new attempt can report its own IP failure.
     */
    public final void startConnectTimeout(WiFiNetwork network)
    {
        removeTimeout();

        NetworkRecord currentRecord = network.currentRecord;
        boolean is8021x = currentRecord != null && currentRecord.networkType == NetworkRecord.NetworkType.DIRECTORY
                && currentRecord.is8021X();
        timeoutHandler.sendEmptyMessageDelayed(2, is8021x ? 60000 : 30000);
        timedOut = false;
    }

    /**
     * Removes every saved configuration with this SSID, whatever its security. result holds the
     * outcome of the latest matching removal and stays true when nothing matched. The method
     * returns true only when that outcome and saveConfiguration are both true.
     */
    public boolean delete(WiFiNetwork network, boolean forceRemove)
    {
        List<WifiConfiguration> wcList = getConfiguredAccessPt();
        boolean result = true;
        for (WifiConfiguration wc : wcList)
        {
            if (matchesSsid(wc, network.ssid))
            {
                ConnectionLogger.i(TAG, new Object[]{"Found configured accessPt - " + wc.SSID});
                // still in the saved list
                result = delete(wc, forceRemove);
                if (result)
                {
                    ConnectionLogger.i(TAG, new Object[]{String.format("Removed network ID %d %s", wc.networkId, wc.SSID)});
                }
                else
                {
                    ConnectionLogger.e(TAG, String.format("FAILED TO REMOVE NETWORK ID %d %s", wc.networkId, wc.SSID));
                }
            }
        }
        // The configuration list is saved even when no entry matched or a removal failed.
        boolean delConfig = wifiManager.saveConfiguration();
        ConnectionLogger.i(TAG, new Object[]{"Removed Config = " + result + " ," + "Saved Config = " + delConfig});
        if (delConfig && result)
        {
            return true;
        }

        return false;
    }

    /**
     * Only an entry matching both SSID and security is disabled. It returns false when none is
     * saved.
     */
    public boolean disableNetwork(WiFiNetwork network)
    {
        WifiConfiguration config = findConfiguration(network.ssid
                , network.security);
        if (config != null)
        {
            return wifiManager.disableNetwork(config.networkId);
        }
        return false;
    }

    public boolean disconnect()
    {
        boolean result;

        synchronized (this)
        {
            // Holding the lock on this instance serializes concurrent disconnect calls.
            result = wifiManager.disconnect();
        }
        return result;
    }

    /**
     * Returns false in one case only: the network is non-null, has no saved configuration,
     * requiresPsk() is true and its passphrase is null or empty. A null network, or any saved
     * match, gives true.
     */
    public boolean isPskAvailable(WiFiNetwork network)
    {
        if (network != null)
        {
            WifiConfiguration config = findConfiguration(
                    network.ssid, network.security);
            if (config == null)
            {
                if (network.requiresPsk())
                {
                    boolean bCredentials = (network.passphrase != null) && (network.passphrase.length() > 0);

                    if (!bCredentials)
                    {
                        ConnectionLogger.i(TAG, new Object[]{network.ssid, "requires preshared key"});
                        return false;
                    }
                }
            }
            else
            {
                ConnectionLogger.i(TAG, new Object[]{"Found configured network ", describeConfig(config)});
            }
        }
        return true;
    }

    public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent supEvent)
    {
        // The error code is only used in the ordinal-4 case, to detect an 802.1X authentication
        // error.
        int err = supEvent.errorCode;
        SupplicantState2 state = supEvent.supplicantState;
        ConnectionLogger.i(TAG, new Object[]{"onSupplicantStateChanged:", "SupplicantState:", state.toString(), "EXTRA_SUPPLICANT_ERROR=", err});

        // both switches go by the ordinal of the supplicant state
        boolean isSupplicantStateClear = false;
        // For ordinals 4, 5, 8, 9, 10 and 12 the connection info is left alone. Any other state
        // calls updateConnectionInfo with an empty BSSID and no NetworkInfo first. That call can
        // replace currentNetwork and send disconnect and connecting events before the switch below
        // runs.
        switch (state.ordinal())
        {
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 12:
                isSupplicantStateClear = true;
                break;
        }
        if (!isSupplicantStateClear)
        {
            updateConnectionInfo("", null);
        }

        WifiLinkEvent event;

        switch (state.ordinal())
        {
            case 4:
                ConnectionLogger.i(TAG, new Object[]{"Last Supplicant state:", supplicantState});
                // Chooses one of three outcomes. After FOUR_WAY_HANDSHAKE with a non-802.1X
                // record, the key is reported invalid. With an 802.1X record and
                // ERROR_AUTHENTICATING, authentication failure is reported. Otherwise, for 802.1X
                // on API 21 or later with a known SSID, a disconnect is reported. Each outcome
                // clears associated.
                boolean hs = supplicantState == SupplicantState2.FOUR_WAY_HANDSHAKE;
                boolean is8021x = currentNetwork.currentRecord != null && currentNetwork.currentRecord.is8021X();
                if (hs)
                {
                    // After a handshake, a null record or an 802.1X record sends nothing, and the
                    // other branches are not tried.
                    if (currentNetwork.currentRecord != null && !is8021x)
                    {
                        event = new WifiKeyInvalidEvent(currentNetwork.clone());
                        notifyLinkEvent(event);
                        removeTimeout();
                        associated = false;
                    }
                }
                else if (is8021x && err == WifiManager.ERROR_AUTHENTICATING)
                {
                    ConnectionLogger.e(TAG, "8021x authentication failed");
                    notifyLinkEvent(new LinkAuthenticationFailed(currentNetwork.clone()));
                    removeTimeout();
                    associated = false;
                }
                else if (isLollipopAnd8021x(currentNetwork) && !StringUtils.isNullOrEmpty(currentNetwork.ssid))
                {
                    // Disconnect path for 802.1X networks on API 21 and later.
                    // onNetworkStateChanged skips its own disconnect event for exactly those
                    // networks.
                    ConnectionLogger.i(TAG, new Object[]{"disconnected from 8021x network - ", currentNetwork.ssid, currentNetwork.bssid});
                    notifyLinkEvent(new LinkDisconnectedEvent(currentNetwork.clone()));
                    currentNetwork.clear();
                    associated = false;
                }
                break;
            case 1:
                // Connecting is reported only when a network is being tracked, meaning it has a
                // non-empty SSID.
                if (!StringUtils.isNullOrEmpty(currentNetwork.ssid))
                {
                    event = new LinkConnectingEvent(currentNetwork.clone());
                    notifyLinkEvent(event);
                    associated = true;
                }
                break;
            case 2:
                 // Unlike the connecting case, authenticating is reported even when currentNetwork
                 // has an empty SSID.
                 event = new LinkAuthenticatingEvent(currentNetwork.clone());
                 notifyLinkEvent(event);
                 associated = true;
                break;
            default:
                break;
        }

        // Stored last, so the ordinal-4 case compares against the state that came before this
        // event.
        supplicantState = state;
    }

    /**
     * Finds the entry by SSID and security. It returns false without touching anything when none
     * is saved.
     */
    public boolean removeNetworkConfig(WiFiNetwork network)
    {
        WifiConfiguration config = findConfiguration(
                network.ssid, network.security);
        boolean result = false;
        if (config != null)
        {
            result = removeConfiguration(config);
        }
        else
        {
            ConnectionLogger.i(TAG, new Object[]{"no saved configuration found for ssid", network.ssid});
        }

        return result;
    }

    /**
     * Returns true only when the removal (subject to the config store's veto) and
     * saveConfiguration both succeed. A null config returns false without saving.
     */
    public final boolean removeConfiguration(WifiConfiguration config)
    {
        boolean delconf = false;
        boolean delConfig = false;

        if (config != null)
        {
            ConnectionLogger.i(TAG, new Object[]{String.format("removeNetworkConfig WiFiNetwork %s (%d)",
                    config.SSID, config.networkId)});

            if (delete(config, false))
            {
                delconf = true;

            }

            ConnectionLogger.i(TAG, new Object[]{String.format(
                    "removeNetworkConfig WiFiNetwork: removeNetwork returned %b %s (%d)", delconf,
                    config.SSID, config.networkId)});

            // The list is saved even if the removal failed.
            boolean saveRetVal = wifiManager.saveConfiguration();
            if (saveRetVal)
            {
                delConfig = true;
            }

            ConnectionLogger.i(TAG, new Object[]{String.format(
                    "disconnect WiFiNetwork: saveConfiguration returned %b", saveRetVal)});
        }
        if (delconf && delConfig)
        {
            return true;
        }
        return false;
    }

    /**saveConfiguration saves the configuration in the
     * WifiManager configuration list.
     *
     * @param network
     * @return true on success
     */
    public boolean saveConfiguration(WiFiNetwork network, CredentialInfo credentials)
    {

        // Unlike connect, a saved match is always deleted first. delete(network) removes every
        // entry with this SSID, whatever its security, and a fresh configuration is then added.
        WifiConfiguration config = findConfiguration(
                network.ssid, network.security);

        if (config != null)
        {
            ConnectionLogger.v(TAG, "saveConfiguration. Found configured network " + describeConfig(config));
            delete(network, false);
        }

        // PSK not available; notify listener
        if (!isPskAvailable(network))
        {
            // As in connect, a missing key is reported as an event and the call still returns
            // true.
            notifyLinkEvent(new WifiKeyRequiredEvent(network));
            return true;
        }

        // Added with action 0 and then enabled without disabling others and persisted in separate
        // steps, so this does not switch the device to the network.
        if ((config = addConfiguration(network, 0, credentials)) == null)
        {
            ConnectionLogger.e(TAG, "saveConfiguration. Config is still null, even after attempting to add configuration.");
            return false;
        }

        if (!enableNetwork(network, false))
        {
            ConnectionLogger.e(TAG, "saveConfiguration. Could not enable network ID ", network.connectionState);
            return false;
        }

        saveConfig();

        return true;
    }

    public boolean updatekey(WiFiNetwork network)
    {
        // When nothing is saved, a new entry is added and enabled. Otherwise the new security
        // settings are written into the saved entry and updated in place. In both cases the list
        // is persisted, and the id is then looked up again.
        WifiConfiguration config = findConfiguration(network.ssid, network.security);

        if (config == null)
        {
            // WIFI_ENABLE_NETWORK enables but does not persist. The saveConfig call below does the
            // persisting. Credentials are null here.
            if ((config = addConfiguration(network, WIFI_ENABLE_NETWORK, null)) == null)
            {
                ConnectionLogger.e(TAG, "Could not save configuration, call to addConfiguration failed.");
                return false;
            }
        }
        else
        {
            // save the new password
            network.configureSecurity(context, config, null);

            // update the corresponding network
            if (wifiManager.updateNetwork(config) == -1)
            {
                ConnectionLogger.e(TAG, "Could not update configuration, call to WifiManager failed.");
                return false;
            }
        }

        // persist the configuration
        if (!saveConfig())
        {
            ConnectionLogger.e(TAG, "Could not save configuration, call to WifiManager failed.");
            return false;
        }

        // update the network id
        network.connectionState = CONFIGURATION_NOT_CONFIGURED;
        // The id is read back after saving. It stays CONFIGURATION_NOT_CONFIGURED when no entry
        // matches SSID and security.
        config = findConfiguration(network.ssid, network.security);
        if (config != null)
        {
            network.connectionState = config.networkId;
        }

        return true;
    }

    /**
     * Never returns null. A null list, or an exception from getConfiguredNetworks that is logged
     * here, becomes an empty list, so callers iterate without checks.
     */
    public List<WifiConfiguration> getConfiguredAccessPt()
    {
        List<WifiConfiguration> wifiConfiguration = null;
        try
        {
            wifiConfiguration = wifiManager.getConfiguredNetworks();
        }
        catch (Exception ex)
        {
            ConnectionLogger.e(TAG, "Exception:", ex.getMessage());
        }
        if (wifiConfiguration == null)
        {
            wifiConfiguration = new ArrayList<WifiConfiguration>();
        }

        return wifiConfiguration;
    }

    public final WifiConfiguration addConfiguration(WiFiNetwork accessPt, int action, CredentialInfo credentials)
    {
        WifiConfiguration config = new WifiConfiguration();

        Context context = this.context;

        // hiddenSSID is copied from accessPt.passwordRequired.
        config.priority = accessPt.priority;
        config.hiddenSSID = accessPt.passwordRequired;
        // WifiConfiguration SSIDs are stored in double quotes, and matchesSsid compares against
        // that form.
        config.SSID = WiFiNetwork.convertToQuotedString(accessPt.ssid);
        config.networkId = accessPt.connectionState; // Setting 'config.networkId' to the network id previously saved in the accessPt object, so the 'configureSecurity' method can use it
        accessPt.configureSecurity(context, config, credentials);

        // Logged through describeConfigSafe with returnPassword false, which masks credentials for
        // 802.1X or recordless networks.
        ConnectionLogger.i(TAG, new Object[]{new StringBuilder("addConfiguration:Updated Configuration ").append(describeConfigSafe(config, accessPt, credentials, false))
                .toString()});

        // addNetwork returns -1 on failure. The method then returns null, and accessPt keeps its
        // old connectionState.
        int networkId = wifiManager.addNetwork(config);

        if (networkId == -1)
        {
            return null;
        }

        // update network id
        config.networkId = networkId;
        ConnectionLogger.i(TAG, new Object[]{new StringBuilder("addConfiguration:Network Id from addNetwork ").append(String.valueOf(config.networkId)).toString()});
        // Callers and enableNetwork read the new id from accessPt.connectionState.
        accessPt.connectionState = networkId;

        if(!accessPt.savedFlag)
        {
            accessPt.savedFlag = true;
        }

        // enable it
        if ((action & WIFI_ENABLE_NETWORK) != 0)
        {
            // When enabling or persisting fails, null is returned even though the network has
            // already been added and accessPt.connectionState already holds its id.
            if (!enableNetwork(accessPt, false))
            {
                return null;
            }
        }

        // save the configuration
        if ((action & WIFI_PERSIST_CONFIGURATION) != 0)
        {
            if (!saveConfig())
            {
                return null;
            }
        }

        ConnectionLogger.i(TAG, new Object[]{new StringBuilder("addConfiguration:Returned config ").append(describeConfigSafe(config, accessPt, credentials, false))
                .toString()});

        return config;
    }

    /**
     * Unlike startConnectTimeout, this checks only that the record is 802.1X and not its network
     * type. It also requires API 21 or higher.
     */
    public boolean isLollipopAnd8021x(WiFiNetwork currentAccessPoint)
    {
        boolean is8021x = currentAccessPoint.currentRecord != null && currentAccessPoint.currentRecord.is8021X();
        boolean isLollipop = DeviceInfoUtil.getAndroidSdkVersion() >= 21;
        return is8021x && (isLollipop);
    }

    /**
     * Scans from the end of the list, so the last matching entry wins. security must not be null,
     * because equals is called on it. It is compared with the strings getSecurityType returns:
     * WEP, Open, EAP, 8021X, WPA2 and WPA.
     */
    public WifiConfiguration findConfiguration(String ssid, String security)
    {
        List<WifiConfiguration> wcList = getConfiguredAccessPt();

        for (int index = wcList.size() - 1; index >= 0; index--)
        {
            WifiConfiguration config = wcList.get(index);

            String tmpSecurity = getSecurityType(config);
            boolean matchSsid = matchesSsid(config, ssid);

            boolean findNet = matchSsid && security.equals(tmpSecurity);
            if (findNet)
            {
                return config;
            }
        }

        return null;
    }

    /**
     * Calls getConfiguredNetworks directly rather than getConfiguredAccessPt, so a thrown
     * exception is not caught here. A null list or no id match gives null.
     */
    public final WifiConfiguration findConfigById(int id)
    {
        List<WifiConfiguration> wcList = wifiManager.getConfiguredNetworks();
        if (wcList != null)
        {
            for (WifiConfiguration w : wcList)
            {
                if (w.networkId == id)
                {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * The order of checks decides the result. No key management means WEP or Open. Then come
     * WPA_EAP and IEEE8021X. Then, by protocol only, RSN gives WPA2 before WPA. So a PSK entry
     * with both RSN and WPA returns WPA2, and an entry with none of these bits falls back to Open.
     */
    public String getSecurityType(WifiConfiguration cfg)
    {
        if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        {
            // WEP: a WEP40 or WEP104 group cipher without CCMP
            if (!cfg.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP) && (cfg.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                    || cfg.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)))
            {
                return "WEP";
            }
            else
            {
                return "Open";
            }
        }
        else if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
        {
            return "EAP";
        }
        else if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
        {
            return "8021X";
        }
        else if (cfg.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
        {
            return "WPA2";
        }
        else if (cfg.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
        {
            return "WPA";
        }
        ConnectionLogger.w(TAG, "Unknown security type from WifiConfiguration, falling back on open.");
        return "Open";
    }

    public final void removeTimeout()
    {
        // Only message code 2 is ever used, so this cancels the single connect timeout if one is
        // pending.
        if (timeoutHandler.hasMessages(2))
        {
            ConnectionLogger.i(TAG, new Object[]{"remove timeout message"});
            timeoutHandler.removeMessages(2);
        }
    }

    /**
     * From API 23 the enable call runs on a new thread, and KillThreadTask interrupts that thread
     * if it is still alive after 3000 ms. The method returns true without waiting, so the result
     * then says nothing about success. Below 23 the call is synchronous and its result is
     * returned.
     */
    public final boolean enableNetwork(WiFiNetwork network, boolean disableOthers)
    {
        boolean result = true;
        ConnectionLogger.i(TAG, new Object[]{new StringBuilder("NEtwork Id").append(network.connectionState).toString()});
        if(DeviceInfoUtil.getAndroidSdkVersion() >= 23)
        {
            int netId = network.connectionState;
            try
            {
                EnableNetworkTask task = new EnableNetworkTask(netId,disableOthers);
                Thread t = new Thread(task);
                t.start();
                // new Handler() needs a Looper on the calling thread, and throws otherwise. That
                // exception is caught below after the worker thread has already started, and the
                // result stays true.
                Handler handler = new Handler();
                handler.postDelayed(new KillThreadTask(t),3000);
            }
            catch (Exception ex)
            {
                ConnectionLogger.e(TAG, ex.getMessage());
            }
        }
        else
        {
            if(wifiManager.enableNetwork(network.connectionState, disableOthers))
            {
                ConnectionLogger.i(TAG, new Object[]{new StringBuilder("Enabled Network Id = ").append(network.connectionState).toString()});
            }else{
                result = false;
            }
        }
        return result;
    }

    public final boolean saveConfig()
    {
        return wifiManager.saveConfiguration();
    }

    /**
     * The comparison is exact and case-sensitive against the quoted form. For example, ssid Home
     * matches a config whose SSID is "Home" in quotes. A null ssid becomes the quoted text null
     * through string concatenation.
     */
    public final boolean matchesSsid(WifiConfiguration config,
                                String ssid)
    {
        if (config == null || config.SSID == null)
        {
            ConnectionLogger.e(TAG, "config/ssid is null");
            return false;
        }

        String quoted = "\"" + ssid + "\"";
        return config.SSID.equals(quoted);
    }

    public final void updateConnectionInfo(String bssid, NetworkInfo networkInfo)
    {

        // Reads the live connection from WifiInfo. If the SSID differs from currentNetwork, a new
        // tracked network is started. If it is the same, its BSSID and signal are refreshed.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null)
        {
            ConnectionLogger.e(TAG, "getConnectionInfo() is null!");
            return;
        }

        String connectionInfo = wifiInfo.toString();
        // The connection info is logged, passed through an AppUtils helper together with the MAC
        // address when one is reported.
        ConnectionLogger.i(TAG, new Object[]{"Current Connection Info: ", wifiInfo.getMacAddress() != null ?
                AppUtils.obfuscateParam(connectionInfo, wifiInfo.getMacAddress().toString(), 1, true) : connectionInfo});

        // Without a network id there is no connection to track, and currentNetwork is left
        // unchanged.
        if (wifiInfo.getNetworkId() == -1)
        {
            return;
        }

        String ssid = StringUtils.null2Empty(wifiInfo.getSSID());
        String macAddr = StringUtils.null2Empty(wifiInfo.getBSSID());
        if (ssid.equals("<unknown ssid>") || ssid.isEmpty())
        {
            ConnectionLogger.i(TAG, new Object[]{"SSID is <unknown ssid> or empty."});

            // When WifiInfo hides the SSID but the supplicant is COMPLETED, the SSID comes from
            // NetworkInfo's extra info and the BSSID from the event argument.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && networkInfo != null)
            {
                ConnectionLogger.i(TAG, new Object[]{"current ssid:", networkInfo.getExtraInfo()});
                ssid = StringUtils.null2Empty(networkInfo.getExtraInfo());
                macAddr = StringUtils.null2Empty(bssid);
            }
        }
        int rssi = wifiInfo.getRssi();

        if(DeviceInfoUtil.getAndroidSdkVersion() >= 17)
        {
            // From API 17 WifiInfo reports SSIDs in quotes. They are stripped here so the value
            // compares equal to currentNetwork.ssid.
            ssid = WiFiNetwork.stripSsidQuotes(ssid);
        }

        if (ssid == null || ssid.length() <= 0 || ssid.equals("<unknown ssid>"))
        {
            return;
        }
        // On a change, any tracked network is first reported disconnected and cleared. A new
        // currentNetwork is then built from the capability and security strings derived below, the
        // timeout is armed, and connecting is reported.
        if (!ssid.equals(currentNetwork.ssid))
        {
            ConnectionLogger.i(TAG, new Object[]{"connecting ssid changed,", "Previous:", currentNetwork.ssid, "Current:" , ssid});

            if (!StringUtils.isNullOrEmpty(currentNetwork.ssid))
            {
                WiFiNetwork network = currentNetwork.clone();
                notifyLinkEvent(new LinkDisconnectedEvent(network));
                associated = false;
                currentNetwork.clear();
            }

            String serviceSet;
            WifiInfo wifiInfo1 = wifiManager.getConnectionInfo();
            // Builds a capability string from the saved entry of the current network id. For
            // example, WPA_PSK with RSN gives [ESS][WPA2-PSK]. For EAP and IEEE8021X, protocol
            // bits 2 and then 1 select the CCMP or TKIP suffix. Without a saved entry it is just
            // [ESS].
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("[ESS]");
            if (wifiInfo1 != null && wifiInfo1.getNetworkId() != -1)
            {
                WifiConfiguration wifiConfiguration = findConfigById(wifiInfo1.getNetworkId());
                if (wifiConfiguration != null)
                {
                    if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                    {
                        if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                        {
                            stringBuffer.append("[WPA2-PSK]");
                        }
                        else
                        {
                            stringBuffer.append("[WPA-PSK]");
                        }
                    }
                    if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                    {
                        if (wifiConfiguration.allowedProtocols.get(2))
                        {
                            stringBuffer.append("[WPA-EAP-CCMP]");
                        }
                        else if (wifiConfiguration.allowedProtocols.get(1))
                        {
                            stringBuffer.append("[WPA-EAP-TKIP]");
                        }
                        else
                        {
                            stringBuffer.append("[WPA-EAP]");
                        }
                    }
                    if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
                    {
                        if (wifiConfiguration.allowedProtocols.get(2))
                        {
                            stringBuffer.append("[IEEE8021X-CCMP]");
                        }
                        else if (wifiConfiguration.allowedProtocols.get(1))
                        {
                            stringBuffer.append("[IEEE8021X-TKIP]");
                        }
                        else
                        {
                            stringBuffer.append("[IEEE8021X]");
                        }
                    }
                }
            }

            serviceSet = stringBuffer.toString();

            String security;
            WifiInfo wifiInfo2;

            // The security string is derived differently from getSecurityType. Open key management
            // with SHARED authentication gives WEP, and WPA_PSK without RSN or WPA gives Open. No
            // id, or no saved entry, also gives Open.
            wifiInfo2 = wifiManager.getConnectionInfo();

            if (wifiInfo2 != null && wifiInfo2.getNetworkId() != -1)
            {
                WifiConfiguration wifiConfiguration = findConfigById(wifiInfo2.getNetworkId());
                if (wifiConfiguration != null)
                {
                    if (!wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
                    {
                        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                        {
                            if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                            {
                                security = "WPA2";
                            }
                            else if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
                            {
                                security = "WPA";
                            }
                            else
                            {
                                security = "Open";
                            }
                        }
                        else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                        {
                            security = "EAP";
                        }
                        else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
                        {
                            security = "8021X";
                        }
                        else
                        {
                            security = "Open";
                        }
                    }
                    else if (wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
                    {
                        security = "WEP";
                    }
                    else
                    {
                        security = "Open";
                    }
                }
                else
                {
                    security = "Open";
                }
            }
            else
            {
                security = "Open";
            }

            currentNetwork = new WiFiNetwork(ssid, "", serviceSet, 0, 0.0, security);
            currentNetwork.setBssid(macAddr);
            currentNetwork.setSignal(rssi);

            // The new network starts its link state from idle, so an earlier LINK_OBTAINING_IPADDR
            // cannot affect the new timeout.
            wifiLinkState = LinkState.LINK_IDLE;

            startConnectTimeout(currentNetwork);

            WiFiNetwork network = currentNetwork.clone();
            notifyLinkEvent(new LinkConnectingEvent(network));
            associated = true;
        }
        else
        {
            // Same SSID: an empty or all-zero BSSID is ignored. Otherwise the BSSID is updated
            // and, when the frequency is positive and the RSSI is above -127, recorded with both
            // values through addHopOnAccessPoint.
            if (macAddr != null && macAddr.length() > 0)
            {
                if (!macAddr.equals("00:00:00:00:00:00"))
                {
                    currentNetwork.setBssid(macAddr);
                    int sdkVersion = Build.VERSION.SDK_INT;

                    if (wifiInfo.getFrequency() > 0 && wifiInfo.getRssi() > -127)
                    {
                        currentNetwork.addHopOnAccessPoint(macAddr, wifiInfo.getRssi(), wifiInfo.getFrequency());
                    }
                }
            }

            currentNetwork.setSignal(rssi);
        }
    }

    /**
     * Returns WifiConfiguration.toString(). It is returned unchanged when the record exists and is
     * not 802.1X. With a null or 802.1X record, the password is replaced by the same number of
     * stars, for example abc12 becomes five stars. The user name is replaced by an
     * AppUtils-filtered form, and on production builds the anonymous identity becomes five stars.
     * Passing returnPassword true keeps the password.
     */
    public final String describeConfigSafe(WifiConfiguration wifiConfiguration, WiFiNetwork accessPoint, CredentialInfo creds, boolean returnPassword)
    {
        StringBuilder buf = new StringBuilder();

        if (wifiConfiguration == null || accessPoint == null)
        {
            return "config or accessPt is null";
        }

        String wifiConfigAsString = wifiConfiguration.toString();
        if (accessPoint.currentRecord != null && !accessPoint.currentRecord.is8021X())
        {
            ConnectionLogger.i(TAG, new Object[]{"wifiConfigToString(): Not an 802.1x network. Returning "
                    + "WifiConfiguration.toString() AS IS"});
            return wifiConfigAsString;
        }

        String password = "";
        if (creds != null)
        {
            password = creds.password;
        }
        if (password == null)
        {
            password = "";
        }

        // Builds a mask with one star per password character, used only when the password is
        // non-empty.
        for (int i = 0; i < password.length(); i++)
        {
            buf.append('*');
        }
        try
        {
            if (!returnPassword && password.length() > 0)
            {
                ConnectionLogger.i(TAG, new Object[]{"wifiConfigToString(): Modifying WifiConfiguration.toString() for 802.1x"});
                wifiConfigAsString = wifiConfigAsString.replace(password, buf.toString());
            }

            // replace the user name with an encrypted one
            if (creds != null && !StringUtils.isNullOrEmpty(creds.userName))
            {
                String encUserName = AppUtils.addEncDelimiter(AppUtils.getLogFilteredString(creds.userName, 2));
                wifiConfigAsString = wifiConfigAsString.replace(creds.userName, encUserName);
            }

            if (context.getResources().getBoolean(BoolResIds.production_build))
            {
                int sdkVersion = Build.VERSION.SDK_INT;
                String anonId = wifiConfiguration.enterpriseConfig.getAnonymousIdentity();
                if (!StringUtils.isNullOrEmpty(anonId))
                {
                    wifiConfigAsString = wifiConfigAsString.replace(anonId, "*****");
                }
            }
        }
        catch (Exception ex)
        {
            ConnectionLogger.e(TAG, ex.getMessage());
        }
        return wifiConfigAsString;
    }

    /**
     * Status is shown by name when it indexes into WifiConfiguration.Status.strings, and as the
     * raw number otherwise.
     */
    public final String describeConfig(WifiConfiguration config)
    {
        StringBuilder buf = new StringBuilder("ID: ").append(config.networkId)
                .append(" SSID: ").append(config.SSID)
                .append(" BSSID: ").append(config.BSSID)
                .append(" PRIO: ").append(config.priority)
                .append(" STATUS: ")
                .append(config.status < WifiConfiguration.Status.strings.length ? WifiConfiguration.Status.strings[config.status] : config.status);
        return buf.toString();
    }

    public boolean delete(WifiConfiguration config, boolean forceRemove)
    {
        // The ternary has the lowest precedence, so the store is asked only when it is non-null
        // and removal is not forced. In every other case removal goes ahead. The store gets the
        // SSID without quotes. Nothing is persisted here, because the callers call
        // saveConfiguration.
        ISMCNetworkConfigStore store = this.networkConfigStore;
        // the config store may veto the removal unless it is forced
        boolean canRemove = store != null && !forceRemove
                ? store.canRemoveNetworkConfig(WiFiNetwork.stripSsidQuotes(config.SSID), config.BSSID) : true;
        boolean removed = false;
        if (canRemove)
        {
            try
            {
                if (wifiManager.removeNetwork(config.networkId))
                {
                    removed = true;
                }
            }
            catch (NullPointerException ex)
            {
                ConnectionLogger.e(TAG, "Exception : " + ex.getMessage());
            }
        }
        return removed;
    }

    @Override
    public String toString()
    {
        // Produces a multi-line dump of the adapter, link and supplicant states followed by the
        // live WifiInfo, or an empty line when that is null.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String connectionInfo;

        if (wifiInfo == null)
        {
            ConnectionLogger.e(TAG, "getConnectionInfo() is null!");
            connectionInfo= "";
        }
        else
        {
            connectionInfo = wifiInfo.toString();
        }
        StringBuilder buf = new StringBuilder("### WiFiManager\n")
                .append("wifiState=").append(getHumanReadableWifiState(wifiState)).append("\n")
                .append("detailedState=")
                .append(wifiLinkState.toString()).append("\n")
                .append("supState=").append(supplicantState.toString()).append("\n")
                .append(connectionInfo).append("\n");

        return buf.toString();
    }

    @Override
    public void finalize()
            throws Throwable
    {
        // The hash code logged here pairs with the one logged by the constructor.
        super.finalize();
        ConnectionLogger.i(TAG, new Object[]{String.format(
                "finalize %d", hashCode())});
    }

    public final void notifyAssociationFailed(WiFiNetwork accessPt)
    {
        notifyLinkEvent(new LinkAssociationFailedEvent(accessPt));
    }

    /**
     * A null event is logged and dropped. The listener is cast to WifiStateMachine because
     * WifiLinkListener declares no methods, so any other implementation would make this cast
     * throw.
     */
    public final void notifyLinkEvent(WifiLinkEvent event)
    {
        if (event == null)
        {
            ConnectionLogger.e(TAG, "error... received null WifiStateEvent");
            return;
        }

        if (linkListener != null)
        {
            ((WifiStateMachine) linkListener).onWifiLinkNotification(event);
        }
    }

    /**
     * Runs on the Looper the handler was created on. When message code 2 fires, an IP failure is
     * reported if the link was obtaining an address, and an association failure otherwise.
     * timedOut then stops onNetworkStateChanged from repeating the IP failure.
     */
    private class TimeoutHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 2)
            {
                if (wifiLinkState == LinkState.LINK_OBTAINING_IPADDR)
                {
                    ConnectionLogger.e(TAG, "timeout, failed to obtain ip!");
                    notifyLinkEvent(new LinkIPFailedEvent(currentNetwork.clone()));
                }
                else
                {
                    ConnectionLogger.e(TAG, "timeout, failed to associate!");
                    notifyLinkEvent(new LinkAssociationFailedEvent(currentNetwork.clone()));
                }
                timedOut = true;
            }
        }
    }

    /**
     * Maps the five WifiManager state constants to their names, and any other value to a fixed
     * fallback string.
     */
    public static String getHumanReadableWifiState(int wifiState)
    {
        switch (wifiState)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            default:
                return "Some other state!";
        }
    }

    public final void onWifiStateChanged(int wifiState, int previousState)
    {
        ConnectionLogger.i(TAG, new Object[]{ new StringBuilder("Received Wi-Fi status changed from ").append(getHumanReadableWifiState(previousState))
                .append(" to ").append(getHumanReadableWifiState(wifiState)).toString()});

        // A disconnect is sent on DISABLED only when an earlier state has already been recorded.
        // Notification id 0 is cancelled in either case, and currentNetwork itself is not cleared.
        // The new state is stored in every case.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED)
        {
            ConnectionLogger.i(TAG, new Object[]{"WIFI disabled - sending LinkDisconnected"});
            if(this.wifiState != WifiManager.WIFI_STATE_UNKNOWN)
            {
                LinkDisconnectedEvent event = new LinkDisconnectedEvent(currentNetwork.clone());
                associated = false;
                notifyLinkEvent(event);
            }
            ConnectionLogger.i(TAG, new Object[]{"WIFI disabled"});

            NotificationManager nm = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancel(0);
        }
        this.wifiState = wifiState;
    }

    /**
     * Worker body for enableNetwork from API 23 on. Only success is logged, and a failure leaves
     * no trace.
     */
    private class EnableNetworkTask implements Runnable
    {
        private int netId;
        private boolean disableOthers;
    EnableNetworkTask(int netId, boolean disableOthers)
        {
            this.netId = netId;
            this.disableOthers = disableOthers;
        }

        public void run()
        {
            boolean success = wifiManager.enableNetwork(netId, disableOthers);
            if(success)
            {
                ConnectionLogger.i(TAG, new Object[]{new StringBuilder("Enabled Network Id = ").append(netId).toString()});
            }
        }
    }

    /**
     * Posted 3000 ms after the worker starts. interrupt only sets the thread's interrupt flag, and
     * EnableNetworkTask does not check it.
     */
    private class KillThreadTask implements Runnable
    {
        private Thread thread;
       KillThreadTask(Thread thread)
        {
            this.thread = thread;
        }
        public void run()
        {
            if(thread != null && thread.isAlive())
            {
                thread.interrupt();
            }
        }
    }

    /**
     * Casts and forwards each OMWiFiStateChangeEvent to onWifiStateChanged. The null check runs
     * after the cast, so an event of another type would throw ClassCastException instead.
     */
    private class WifiStateListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMWiFiStateChangeEvent omEvent =(OMWiFiStateChangeEvent) event;
            if(omEvent != null)
            {
                int previousWiFiState = omEvent.getPreviousWiFiState();
                int wifiState = omEvent.newState;
                onWifiStateChanged(wifiState, previousWiFiState);
            }
        }
    }

    public final void onNetworkStateChanged(LinkState detailedState, String bssid, NetworkInfo networkInfo)
    {
        // The first switch skips updateConnectionInfo for ordinals 6, 7 and 8 and refreshes it for
        // every other state. The second switch sends the matching link event. The state is stored
        // at the end unless the obtaining-IP state must be kept.
        ConnectionLogger.i(TAG, new Object[]{"onNetworkStateChanged", " BSSID: ", bssid, " detailed state: ", detailedState});
        // both switches go by the ordinal of the link state
        boolean isNetworkStateClear = false;
        switch (detailedState.ordinal())
        {
            case 6:
            case 7:
            case 8:
                isNetworkStateClear = true;
                break;
        }
        if (!isNetworkStateClear)
            updateConnectionInfo(bssid, networkInfo);

        boolean saveLinkState = true;
        WifiLinkEvent event;
        switch (detailedState.ordinal())
        {
            // Connecting is reported only for a tracked network with a non-empty SSID.
            case 5:
                if (!StringUtils.isNullOrEmpty(currentNetwork.ssid))
                {
                    notifyLinkEvent(new LinkConnectingEvent(currentNetwork.clone()));
                    associated = true;
                }
                break;
            case 1:
                event = new LinkAuthenticatingEvent(currentNetwork.clone());
                notifyLinkEvent(event);
                break;
            // The IP stage is reported only when an SSID is tracked.
            case 10:
                ConnectionLogger.i(TAG, new Object[]{"obtaining ip address"});
                if (!StringUtils.isNullOrEmpty(currentNetwork.ssid))
                {
                    event = new ObtainIPAddrEvent(currentNetwork.clone());
                    notifyLinkEvent(event);
                }
                break;
            case 0:
            case 11:
            case 13:
                // Ordinals 0, 11 and 13 do not overwrite LINK_OBTAINING_IPADDR. That keeps
                // TimeoutHandler and the disconnect branch able to report an IP failure.
                if (wifiLinkState == LinkState.LINK_OBTAINING_IPADDR)
                {
                    //If WiFi is already trying to obtain IP address, do not change the WiFi state
                    saveLinkState = false;
                }
                break;
            case 4:
                // associated is cleared on this state whether or not the event is a duplicate.
                // wasConnected then carries the connected status for the disconnect check.
                associated = false;

                if (wifiLinkState == LinkState.LINK_CONNECTED)
                {
                    ConnectionLogger.i(TAG, new Object[]{"ignoring duplicate CONNECTED state"});
                }
                else
                {
                    // Connected is reported only once per connection, and the pending timeout is
                    // cancelled so it cannot fail a link that has come up.
                    wasConnected = true;
                    removeTimeout();

                    event = new LinkConnectedEvent(currentNetwork.clone());
                    notifyLinkEvent(event);
                }
                break;
            case 6:
            case 8:
                // On these disconnected states the timeout is cancelled. An IP failure is reported
                // if the link was still obtaining an address and the timer had not already
                // reported it.
                removeTimeout();
                if (wifiLinkState == LinkState.LINK_OBTAINING_IPADDR)
                {
                    if (timedOut == false)
                    {
                        ConnectionLogger.e(TAG, "failed to obtain ip!");
                        notifyLinkEvent(new LinkIPFailedEvent(currentNetwork.clone()));
                    }
                }
                // 802.1X networks on API 21 and later are excluded here, because
                // onSupplicantStateChanged reports their disconnects instead.
                if ((associated || wasConnected) && !isLollipopAnd8021x(currentNetwork))
                {
                    ConnectionLogger.i(TAG, new Object[]{"disconnected from", currentNetwork.ssid, currentNetwork.bssid});
                    notifyLinkEvent(new LinkDisconnectedEvent(currentNetwork.clone()));
                    currentNetwork.clear();
                    associated = false;
                }
                wifiLinkState = LinkState.LINK_IDLE;
                wasConnected = false;
                break;
            case 7:
                event = new LinkDisconnectingEvent(currentNetwork.clone());
                notifyLinkEvent(event);
                break;
            default:
                break;
        }
        // The stored state is what the next call, TimeoutHandler and connect's reset all work
        // from.
        if (saveLinkState)
        {
            wifiLinkState = detailedState;
        }
    }

    /**
     * Forwards OMWiFiNetworkChangedEvent to onNetworkStateChanged, passing the event's ssid field
     * as the bssid argument.
     */
    private class NetworkChangeListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent theEvent)
        {
            OMWiFiNetworkChangedEvent event = (OMWiFiNetworkChangedEvent) theEvent;
            if(event != null)
            {
                LinkState detailedState = event.detailedState;
                String bssid = event.ssid;
                NetworkInfo networkInfo =event.networkInfo;
                onNetworkStateChanged(detailedState, bssid, networkInfo);
            }
        }
    }

    /**
     * Wraps one WifiLock created with the given mode. acquire and release check isHeld first, so
     * each acts at most once per call, and each returns the lock's held state afterwards. A null
     * lock makes both return false.
     */
    public class WifiLockManager
    {
        public WifiManager.WifiLock lock;

        public WifiLockManager(int lockMode)
        {
            lock = wifiManager.createWifiLock(lockMode, "OM.WifiLockManager");
        }

        public boolean acquire()
        {
            boolean isLockAcquired = false;
            if (lock != null)
            {
                ConnectionLogger.i("OM.WifiLockManager", new Object[]{new StringBuilder("Lock :").append(lock.toString())
                        .toString()});

                if (!lock.isHeld())
                {
                    ConnectionLogger.i("OM.WifiLockManager", new Object[]{"Acquiring lock"});
                    lock.acquire();
                }
                isLockAcquired = lock.isHeld();
            }

            ConnectionLogger.i("OM.WifiLockManager", new Object[]{"Lock Acquired? " + isLockAcquired});
            return isLockAcquired;
        }

        public boolean release()
        {
            boolean isLockReleased = false;
            if (lock != null)
            {
                ConnectionLogger.i("OM.WifiLockManager", new Object[]{new StringBuilder("Lock :").append(lock.toString())
                        .toString()});

                if (lock.isHeld())
                {
                    ConnectionLogger.i("OM.WifiLockManager", new Object[]{"Releasing lock"});
                    lock.release();
                }
                isLockReleased = !lock.isHeld();
            }
            ConnectionLogger.i("OM.WifiLockManager", new Object[]{"Lock Released? " + isLockReleased});
            return isLockReleased;
        }
    }

    /**
     * Forwards each OMWiFiSupplicantStateEvent to onSupplicantStateChanged, and throws for any
     * other event type because of the cast.
     */
    private class SupplicantStateListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent theEvent)
        {
            OMWiFiSupplicantStateEvent supEvent = (OMWiFiSupplicantStateEvent) theEvent;
            if(supEvent != null)
            {
                onSupplicantStateChanged(supEvent);
            }
        }
    }


    /**
     * Delegates to the static WifiManager.calculateSignalLevel, which maps an RSSI to a level
     * between 0 and numLevels minus 1.
     */
    public int calculateSignalLevel(int rssi, int numLevels)
    {
        int level = WifiManager.calculateSignalLevel(rssi, numLevels);
        return level;
    }

    /**
     * Declares no methods, so notifyLinkEvent delivers events by casting the listener to
     * WifiStateMachine.
     */
    interface WifiLinkListener
    {
    }
}
