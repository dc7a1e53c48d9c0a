package wifi.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.format.DateFormat;

import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.connection.ConnectionManager;
import app.connection.CredentialInfo;
import app.connection.telemetry.LazySsidManager.LazySsidEntry;
import app.link.payload.LinkPayload;
import app.link.state.ExitState;
import app.link.state.IdleState;
import app.link.state.LinkConnectedState;
import app.link.state.LinkConnectingState;
import app.link.state.LinkDisconnectedState;
import app.link.state.LinkDisconnectingState;
import app.link.state.LinkInitiatedState;
import app.link.state.ObtainingIPState;
import app.device.state.DeviceInfoUtil;
import app.device.state.StringUtils;
import logging.connection.ConnectionLogger;
import app.statemachine2.AnyState;
import app.statemachine2.State;
import app.statemachine2.StateMachine;

import java.util.Iterator;
import java.util.List;

/**
 * State machine tracking the WiFi link states. Link events are posted to the
 * machine and forwarded to the registered {@link WifiNotificationCallback}.
 * Configuration, connection info and DHCP info requests are passed on to the
 * {@link WiFiManager} helper.
 */
public class WifiStateMachine extends StateMachine implements WiFiManager.WifiLinkListener {

    /**
     * Marker type with no methods. notifyCallback casts the registered instance to
     * ConnectionManager, so any other implementation fails there with ClassCastException.
     */
    public static interface WifiNotificationCallback {
    }

    public WifiNotificationCallback callback;

    // Individual states
    public IdleState idleState;
    public AnyState associatedState;
    public LinkInitiatedState initiatedState;
    public LinkConnectingState connectingState;
    public ObtainingIPState obtainingIpState;
    public LinkConnectedState connectedState;
    public LinkDisconnectingState disconnectingState;
    public LinkDisconnectedState disconnectedState;
    public ExitState finalState;

    /**
     * Set by onWifiLinkNotification and cleared by filterAndPostEvent or on delivery. The same event is also
     * queued for delivery under id DELAYED_MSG_ID.
     */
    public WifiLinkEvent delayedDisconnectEvent;
    public WifiHandler receiver;
    public WiFiManager helper;

    public boolean initialized = false;

    /**
     * Resolves a pending delayed disconnect against the next link event. A different SSID means a
     * network switch, and the held disconnect is sent at once. The same SSID means a reconnect,
     * and the held disconnect is cancelled and dropped. A repeated LinkDisconnectedEvent is
     * ignored so the original timer keeps running.
     */
    public final void filterAndPostEvent(WifiLinkEvent event) {
        boolean networkSwitch = false;
        boolean postEvent = true;

        if (null != delayedDisconnectEvent) {
            // this is not a switch if there is no state or if the current state has no payload
            app.statemachine2.State currentState = mCurrentState;
            // Without a LinkPayload in the current state there is nothing to compare.
            // networkSwitch stays false and the pending disconnect is treated as a reconnect.
            if (null != currentState && (null != currentState.getPayload()) && (currentState.getPayload() instanceof LinkPayload)) {
                LinkPayload currPayload = (LinkPayload) currentState.getPayload();
                // The incoming event must carry a LinkPayload with a non-null link; any other
                // payload throws here.
                LinkPayload newPayload = (LinkPayload) event.mPayload;
                WiFiNetwork currentNetwork = currPayload.link;
                WiFiNetwork connectingNetwork = newPayload.link;
                // compare the two
                networkSwitch = !(connectingNetwork.isSsidSame(currentNetwork));
                String dbgStrFormat = "Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s";
                ConnectionLogger.i("OM.WifiStateMachine", String.format(dbgStrFormat, currentState.toString(),
                        currentNetwork.toString(),
                        connectingNetwork.toString(), Boolean.valueOf(networkSwitch))); // log switch check
            }

            if (networkSwitch) {
                // We're not doing a re-connect
                if (event instanceof WifiKeyInvalidEvent) {
                    // broadcast WifiKeyInvalid first, in the payload context of the old network
                    ((LinkPayload) event.mPayload).link = ((LinkPayload) mCurrentState.getPayload()).link; // switch payload to the OLD link
                    ConnectionLogger.i("OM.WifiStateMachine", "Got WifiKeyInvalidEvent. Broadcasting this first");
                    // Posted before the held disconnect, so the key failure is reported while the
                    // old network is still current. postEvent is cleared so the event is not
                    // posted a second time below.
                    postEvent(event, 0L, MY_EVENT);
                    postEvent = false;
                }
                // broadcast disconnected without delay in the NEW payload context.
                removeEvent(DELAYED_MSG_ID);
                ConnectionLogger.i("OM.WifiStateMachine", new StringBuilder("Broadcasting delayed LinkDisconnected because we received ").append(event.mName).toString());
                // The held disconnect goes out immediately, bypassing both the 2 second delay and
                // the filtering in this method.
                super.postEvent(delayedDisconnectEvent/*  broadcast immediate */);
            } else {
                if (event instanceof LinkDisconnectedEvent) {
                    ConnectionLogger.i("OM.WifiStateMachine", "Ignoring second instance of LinkDisconnected");
                    // Returns before removeEvent, so the first delayed disconnect stays scheduled
                    // and delayedDisconnectEvent stays set.
                    return;
                }
            }
        }

        // Reached on both the switch and the reconnect path. Cancelling the queued copy here is
        // what makes a same-SSID reconnect swallow the disconnect.
        removeEvent(DELAYED_MSG_ID);
        delayedDisconnectEvent = null;

        // Old/New payloads OK, post this event.
        if (postEvent) {
            postEvent(event, 0L, MY_EVENT);
        }
    }

    /**
     * Make a safe copy of the {@link WifiInfo}.
     */
    @SuppressLint("NewApi")
    public WifiInfo2 getConnectionInfo() {
        // Never returns null; a missing WifiInfo yields a placeholder.
        WifiInfo info = helper.wifiManager.getConnectionInfo();

        if (info != null) {
            // WifiInfo.getFrequency exists only from API 21, so older devices report -1.
            int freq = -1;
            if (DeviceInfoUtil.getAndroidSdkVersion() >= 21) {
                freq = info.getFrequency();
            }

            String ssid = info.getSSID();
            String bssid = info.getBSSID();
            boolean hiddenSSID = false;
            // A failure reading the hidden flag is logged and treated as not hidden rather than
            // aborting the copy.
            try {
                hiddenSSID = info.getHiddenSSID();
            } catch (Exception e) {
                ConnectionLogger.e("OM.WifiStateMachine", e.getMessage());
            }
            int ip = info.getIpAddress();
            int linkSpeed = info.getLinkSpeed();
            String mac = info.getMacAddress();
            int networkId = info.getNetworkId();
            int rssi = info.getRssi();

            return new WifiInfo2(ssid, bssid, hiddenSSID, ip, linkSpeed, mac,
                    networkId, rssi, freq);
        } else {
            ConnectionLogger.e("OM.WifiStateMachine", "getConnectionInfo() is null!");
            // Placeholder values are an empty SSID, BSSID and MAC, IP 0, network id -1 and
            // frequency -1.
            return new WifiInfo2("", "", false, 0, 0, "", -1, 0, -1);
        }
    }

    /**
     * Make a safe copy of the {@link DhcpInfo}.
     */
    public DhcpInfo2 getDhcpInfo() {
        DhcpInfo info = helper.wifiManager.getDhcpInfo();
        if (info != null) {
            int dns1 = info.dns1;
            int dns2 = info.dns2;
            int gateway = info.gateway;
            int ipAddress = info.ipAddress;
            int leaseDuration = info.leaseDuration;
            int serverAddress = info.serverAddress;

            return new DhcpInfo2(dns1, dns2, gateway, ipAddress, leaseDuration,
                    serverAddress);
        }

        ConnectionLogger.e("OM.WifiStateMachine", "DHCPInfo is null");
        // Unlike getConnectionInfo, this returns null when the platform has no DHCP info, so
        // callers must check.
        return null;
    }

    /**
     * Get IP address of current WiFi connection.
     *
     * @return the string format of the IP
     */
    public String getIpAddress() {
        WifiInfo info = helper.wifiManager.getConnectionInfo();
        if (info != null) {
            return StringUtils.ipAddressToString(info
                    .getIpAddress());
        }
        ConnectionLogger.e("OM.WifiStateMachine", "ConnectionInfo is null!");
        // Returns an empty string, not null, when there is no connection info.
        return "";
    }

    public boolean isConnectedOrConnecting() {
        WiFiManager manager = helper;
        // A disabled radio wins over the 10 second grace window below. A recent connect attempt
        // does not count while Wi-Fi is off.
        if (!manager.wifiManager.isWifiEnabled()) {
            return false;
        }
        boolean connectedOrConnecting = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) manager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo wifiInfo = null;
            // From API 23 the first network of type TYPE_WIFI among all networks is used; older
            // releases use the per-type lookup.
            if (DeviceInfoUtil.getAndroidSdkVersion() >= 23) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiInfo = networkInfo;
                        break;
                    }
                }
            } else {
                wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            if (wifiInfo != null) {
                connectedOrConnecting = wifiInfo.isConnectedOrConnecting();
            }
        }
        // a connection attempt within the last 10 seconds also counts as connecting
        return connectedOrConnecting || System.currentTimeMillis() - manager.connectStartTime < 10000L;
    }

    /**
     * notifies the registered callback of the link events handled by the state machine.
     *
     * @param event the event to handle
     * @return true if the event was handled, otherwise false.
     */
    @Override
    public boolean onEvent(StateMachineEvent event) {
        Class<?> eventClass = event.getClass();
        // Matching is by exact class, so a subclass of any of these events falls through to false.
        if (eventClass.equals(LinkInitiatedEvent.class)) {
            return true;
        }
        if (eventClass.equals(LinkConnectingEvent.class)) {
            notifyCallback((LinkConnectingEvent) event);
            return true;
        }
        if (eventClass.equals(ObtainIPAddrEvent.class)) {
            notifyCallback((ObtainIPAddrEvent) event);
            return true;
        }
        if (eventClass.equals(LinkIPFailedEvent.class)) {
            notifyCallback((LinkIPFailedEvent) event);
            return true;
        }
        if (eventClass.equals(LinkConnectedEvent.class)) {
            // A second LinkConnectedEvent while already connected is not forwarded, so the
            // callback is not told twice.
            if (mCurrentState == connectedState) {
                ConnectionLogger.i("OM.WifiStateMachine", "already LinkConnected, ignoring duplicate");
                return false;
            }
            notifyCallback((LinkConnectedEvent) event);
            return true;
        }
        if (eventClass.equals(LinkAssociationFailedEvent.class)) {
            notifyCallback((LinkAssociationFailedEvent) event);
            return true;
        }
        if (eventClass.equals(WifiKeyRequiredEvent.class)) {
            notifyCallback((WifiKeyRequiredEvent) event);
            return true;
        }
        if (eventClass.equals(WifiKeyInvalidEvent.class)) {
            notifyCallback((WifiKeyInvalidEvent) event);
            return true;
        }
        if (eventClass.equals(LinkAuthenticatingEvent.class)) {
            notifyCallback((LinkAuthenticatingEvent) event);
            return true;
        }
        if (eventClass.equals(LinkAuthenticationFailed.class)) {
            notifyCallback((LinkAuthenticationFailed) event);
            return true;
        }
        if (eventClass.equals(LinkDisconnectingEvent.class)) {
            notifyCallback((LinkDisconnectingEvent) event);
            return true;
        }
        if (eventClass.equals(LinkDisconnectedEvent.class)) {
            if (event == delayedDisconnectEvent) {
                delayedDisconnectEvent = null;
            }
            // A disconnect in the idle state has no link to report, so it is dropped.
            if (mCurrentState != idleState) {
                notifyCallback((LinkDisconnectedEvent) event);
                return true;
            }
            return false;
        }
        // LinkInitiatedEvent and LinkDisconnectDoneEvent are acknowledged without notifying the
        // callback.
        if (eventClass.equals(LinkDisconnectDoneEvent.class)) {
            return true;
        }
        return false;
    }


    /**
     * possible (unique) lock types supported by the Android WifiManager. they can be held at any
     * time.
     */
    public enum LockType {
        WIFI_FULLPOWER_LOCK, WIFI_SCAN_LOCK
    }

    /**
     * acquires an issued WifiLock instance of the specified type.
     *
     * @param type the WifiLock type to acquire an instance of.
     * @return true if the lock was held successfully, otherwise false.
     */
    public boolean acquireLock(final LockType type) {
        switch (type) {
            case WIFI_FULLPOWER_LOCK:
                return (helper.fullLock.acquire());
            case WIFI_SCAN_LOCK:
                return (helper.scanLock.acquire());
            // Unreachable for the two current lock types. A new LockType needs its own case here
            // and in releaseLock, or it always reports false.
            default:
                break;
        }
        return (false);
    }

    /**
     * associate to the specified access point.
     *
     * @param network    the object describing the access point to associate to
     * @param credential the credentials for the access point
     */
    public void connect(WiFiNetwork network, CredentialInfo credential) {
        ConnectionLogger.i("OM.WifiStateMachine", "associating to access point: ", network.ssid);
        helper.connect(network, credential);
        ConnectionLogger.i("OM.WifiStateMachine", "initiated association procedure");
    }

    // -------------------------------------------------------------------------

    @Override
    public void createStates() {
        // create individual states
        idleState = new IdleState(this);
        // associatedState is the source state for the LinkConnectedEvent and LinkDisconnectedEvent
        // transitions below.
        associatedState = new AnyState(this);
        initiatedState = new LinkInitiatedState(this);
        connectingState = new LinkConnectingState(this);
        obtainingIpState = new ObtainingIPState(this);
        connectedState = new LinkConnectedState(this);
        disconnectingState = new LinkDisconnectingState(this);
        disconnectedState = new LinkDisconnectedState(this);

        finalState = new ExitState(this);
    }

    /**
     * delete the specified Wifi configuration.
     *
     * @param config  the configuration to be deleted
     * @param dropRef true to remove a reference held on the WifiConfiguration, otherwise false.
     */
    public void delete(final WifiConfiguration config, final boolean dropRef) {
        // Configuration changes go through this monitor, which serialises them with saveNetwork,
        // disconnect and removeNetworkConfigOrDisable.
        synchronized (this) {
            helper.delete(config, dropRef);
        }
    }

    /**
     * delete the Wifi configuration for the specified network.
     *
     * @param name the name for the network to be deleted
     */
    public boolean delete(final WiFiNetwork name, final boolean dropRef) {
        synchronized (this) {
            return helper.delete(name, dropRef);
        }
    }

    public void disableNetwork(final WiFiNetwork network) {
        ConnectionLogger.i("OM.WifiStateMachine", "Disabling network..");                
        helper.disableNetwork(network);        
    }

    /**
     * disconnect from the currently connected access point.
     */
    public void disconnect() {
        synchronized (this) {
            boolean success = helper.disconnect();
            if (!success) {
                ConnectionLogger.e("OM.WifiStateMachine", "disconnect returns: ", success);
            }
        }
    }

    /**
     * get the list of configured Wifi (access point) entries.
     *
     * @return the list of configured access points
     */
    public List<WifiConfiguration> getConfiguredAccessPts() {
        return (helper.getConfiguredAccessPt());
    }

    @Override
    public app.statemachine2.State getFinalState() {
        return finalState;
    }

    @Override
    public app.statemachine2.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return null;
    }

    /**
     * get the security type (WEP, WPA, etc.) of the specified {@link WiFiNetwork} configuration
     *
     * @param config the {@link WifiConfiguration} to identify
     * @return the security type of the configuration
     */
    public String getWifiConfigurationSecurity(final WifiConfiguration config) {
        synchronized (this) {
            return (helper.getSecurityType(config));
        }
    }

    /**
     * called in response to a WiFi link event to notify the registered listener of any events on
     * the link
     *
     * @param linkEvent the link event to process
     */
    public void onWifiLinkNotification(WifiLinkEvent linkEvent) {
        // if we are currently connecting OR initiated an association and we get a link DISCONNECTED
        // event delay processing it - because it may just be a precursor to a connect
        if (((mCurrentState == connectingState) || (mCurrentState == initiatedState))
                && (linkEvent instanceof LinkDisconnectedEvent)) {
            // Only the latest held disconnect is kept in the field. filterAndPostEvent decides,
            // when the next event arrives, whether to flush or cancel it.
            delayedDisconnectEvent = linkEvent;
            // deferred disconnect. we expect a connect after this event. save it.
            ConnectionLogger.i("OM.WifiStateMachine", new StringBuilder("Delaying ").append(linkEvent.mName).toString());
            // posted after 2 seconds under id DELAYED_MSG_ID so that it can be removed again
            super.postEvent(linkEvent, 2000L, DELAYED_MSG_ID);
        } else {
            // post all events except deferred disconnect events.
            filterAndPostEvent(linkEvent);
        }
    }

    /**
     * initialize the state machine.
     */
    public void initialize(final Context context, boolean shouldScanResult, boolean deferRegister) {
        // Repeated calls are no-ops. The flag is set only after the receiver has been created.
        if (initialized) return;
        super.start();
        helper.initialize();
        receiver = new WifiHandler(context, shouldScanResult);
        // With deferRegister true the receiver is created but not registered; the caller must call
        // registerEvent on receiver later.
        if (!deferRegister) {
            receiver.registerEvent();
        }
        initialized = true;
    }

    @Override
    public void initializeTransitionTable() {
        // transitions to the initiated state
        addTransition(LinkInitiatedEvent.class, idleState, initiatedState);
        // transitions to the connecting state
        addTransition(LinkConnectingEvent.class, initiatedState,
                connectingState);
        // A connect may arrive without a prior LinkInitiatedEvent, so idle also leads straight to
        // connecting.
        addTransition(LinkConnectingEvent.class, idleState, connectingState);
        // multi-ap roaming
        addTransition(LinkConnectingEvent.class, connectedState, connectingState);
        // transitions to the obtaining IP address state
        addTransition(ObtainIPAddrEvent.class, connectingState,
                obtainingIpState);
        // transitions to the connected state
        addTransition(LinkConnectedEvent.class, associatedState,
                connectedState);
        addTransition(LinkConnectedEvent.class, obtainingIpState,
                connectedState);
        // transitions to the disconnected state
        addTransition(LinkIPFailedEvent.class, obtainingIpState, disconnectedState);
        addTransition(LinkAssociationFailedEvent.class, initiatedState, disconnectedState);
        addTransition(LinkAssociationFailedEvent.class, connectingState, disconnectedState);
        addTransition(LinkAssociationFailedEvent.class, obtainingIpState, disconnectedState);
        // WifiKeyInvalidEvent moves to disconnected only from initiated or connecting; in other
        // states it triggers no transition.
        addTransition(WifiKeyInvalidEvent.class, initiatedState, disconnectedState);
        addTransition(WifiKeyInvalidEvent.class, connectingState, disconnectedState);

        // transitions to the disconnecting state
        addTransition(LinkDisconnectingEvent.class, connectedState,
                disconnectingState);
        addTransition(LinkDisconnectingEvent.class, obtainingIpState,
                disconnectingState);
        addTransition(LinkDisconnectingEvent.class, connectingState, // case when we're switching networks.
                disconnectingState);
        // transitions to the idle state
        addTransition(LinkDisconnectedEvent.class, associatedState, disconnectedState);
        // Idle is reachable only through disconnected, once LinkDisconnectDoneEvent arrives.
        addTransition(LinkDisconnectDoneEvent.class, disconnectedState, idleState);

        // state timeouts
        setStateTimeout(disconnectingState, 3);
    }

    /**
     * release an owned WifiLock instance of the specified type.
     *
     * @param type the type of lock to release.
     * @return true on success, otherwise false.
     */
    public boolean releaseLock(final LockType type) {
        switch (type) {
            case WIFI_FULLPOWER_LOCK:
                return (helper.fullLock.release());
            case WIFI_SCAN_LOCK:
                return (helper.scanLock.release());
            default:
                break;
        }
        return (false);
    }

    /**
     * remove the Wifi configuration for all the ssids in the lazy list that has expired
     *
     * @param lazySsids the lazy ssid entries to check
     */
    public void removeConfiguredNetworks(final List<LazySsidEntry> lazySsids) {
        // A null or empty list does nothing.
        if (lazySsids != null && lazySsids.size() > 0) {
            long cut = System.currentTimeMillis();
            // The current SSID is read once, and the entry matching it is kept even if it has
            // expired.
            String ssid = getConnectionInfo().getSSID();
            // flush all configuration that is available in the lazy list and has expired
            for (Iterator<LazySsidEntry> it = lazySsids.iterator(); it.hasNext(); ) {
                LazySsidEntry entry = it.next();
                // An entry is expired once the current time reaches its expiration. For example,
                // an expiration of 1000 ms with a current time of 1000 ms flushes the entry.
                long expire = entry.expiration;
                // if it is configured and it is not the current ssid
                if (!entry.ssid.equals(ssid) && cut >= expire) {
                    // expired flush ssid
                    ConnectionLogger.i("OM.WifiStateMachine", "flushing lazy entry ", "Lazy ssid:" + entry.ssid + " expiration:" + DateFormat.format("yyyy/MM/dd HH:mm:ss", entry.expiration).toString() + " mode:" + entry.mode.toString());
                    // Removes the entry from the caller's list, so that list must support
                    // Iterator.remove. The entry is removed even if no Android configuration
                    // matches it.
                    it.remove();
                    String lazySsid = entry.ssid;
                    if ((lazySsid != null) && (lazySsid.length() > 0)) {
                        // The configured list is fetched again for each expired entry. Every
                        // matching configuration is deleted, not just the first.
                        List<WifiConfiguration> configured_list = getConfiguredAccessPts();
                        if ((configured_list != null) && (configured_list.size() > 0)) {
                            for (WifiConfiguration node : configured_list) {
                                // strip quotes
                                String ssidFromAndroid = WiFiNetwork.stripSsidQuotes(node.SSID);
                                // if it matches, remove it from the list
                                if (ssidFromAndroid.equals(lazySsid)) {
                                    ConnectionLogger.i("OM.WifiStateMachine",
                                            "removing ssid from Android ", lazySsid);
                                    // Hidden-SSID configurations are left in place even when their
                                    // lazy entry has expired.
                                    if (!node.hiddenSSID)
                                        delete(node, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * save the wireless configuration for the specified access point, identified by the specified
     * {@link WiFiNetwork} and {@link CredentialInfo}.
     *
     * @param ap the object describing the Android network configuration
     * @param ac the object describing the user's credentials for the specified access point
     * @return true on success, otherwise false.
     */
    public boolean saveNetwork(final WiFiNetwork ap, final CredentialInfo ac) {
        synchronized (this) {
            return (helper.saveConfiguration(ap, ac));
        }
    }

    /**
     * Tries these steps in order: remove the configuration for wifi, then remove the configuration
     * of the current connection by network id, then on API 23+ disable wifi, and finally
     * disconnect. Each later step runs only if every earlier removal failed.
     */
    public void removeNetworkConfigOrDisable(WiFiNetwork wifi) {
        synchronized (this) {
            ConnectionLogger.i("OM.WifiStateMachine", "initiating  disconnect to: ", wifi.ssid);
            boolean success = helper.removeNetworkConfig(wifi);
            if (!success) {
                // fall back to removing the configuration of the current connection
                WifiInfo info = helper.wifiManager.getConnectionInfo();
                if (info != null) {
                    try {
                        // Any exception from the lookup or the removal counts as a failed removal.
                        success = helper.removeConfiguration(helper.findConfigById(info.getNetworkId()));
                    } catch (Exception e) {
                        ConnectionLogger.e("OM.WifiManager", e.getMessage());
                        success = false;
                    }
                } else {
                    ConnectionLogger.i("OM.WifiManager", "disconnect: getConnectionInfo() returned null");
                    success = false;
                }
            }

            // If remove fails, disable the network
            if (!success && DeviceInfoUtil.getAndroidSdkVersion() >= 23) {
                ConnectionLogger.i("OM.WifiStateMachine", "Disabling Network for MarshMallow and above");
                helper.disableNetwork(wifi);
            }

            // If remove fails, disconnect from the network
            if(!success){
                // Runs whenever removal failed, after the disable step on API 23+.
                helper.disconnect();
            }
        }
    }

    public final void notifyCallback(WifiLinkEvent event) {
        // With no callback registered, the event is logged and lost.
        if (this.callback != null) {
            ((ConnectionManager) this.callback).onWifiNotification(event);
        } else {
            ConnectionLogger.e("OM.WifiStateMachine", "Unable to notify ConnectionManager on connection progress. Callback is null.");
        }
    }


    public WifiStateMachine(Context context, WifiNotificationCallback callback) {
        super(context, "OM.WifiStateMachine", "OM.WifiStateMachine");
        this.callback = callback;
        // The helper gets this machine as its WifiLinkListener, so it exists from construction
        // onward, before initialize is called.
        this.helper = new WiFiManager(context, this);
    }

}
