package com.fendatro.smartconnect.connection;

import android.os.Handler;

import com.fendatro.smartconnect.SMCException;

/**
 * Contract of the SMC connection manager. The listener types are nested in SMCConnectionManager,
 * so callers of this interface depend on that class too. Register overloads that take a Handler
 * deliver events through it. Several remove methods come in pairs: the no-argument form drops the
 * currently registered listener, and the other drops the listener passed in.
 */
public interface ISMCConnectionManager {

    /**
     * Injects the network configuration store that the implementation works with.
     */
    void setNetworkConfigStore(ISMCNetworkConfigStore configStore);

    /**
     * Use this method to register for available networks events
     */
    void setAvailableNetworksListener(SMCConnectionManager.ISMCNetworksListener mHandler);

    /**
     * Use this method to register for connection events
     */
    void setConnectionStateListener(SMCConnectionManager.ISMCConnectionListener mHandler);

    /**
     * Use this method to register for WiFi state events
     */
    void setWifiStateListener(SMCConnectionManager.ISMCWifiStateListener mHandler);

    /**
     * Use this method to register for signal level events
     */
    void setSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener mHandler);

    /**
     * Returns nothing, so a caller can see the outcome only through the registered listeners.
     */
    void testConnectivity();

    /**
     * Records the Tnc acceptance flag exactly as the caller passes it.
     */
    void setTncAccepted(boolean flag);

    /**
     * This method registers the listener with connection manager
     */
    void registerConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener listener);

    /**
     * This method registers the listener with connection manager, with the handler for event delivery
     */
    void registerConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener listener,
                                    Handler appHandler);

    /**
     * This method unregisters the listener from ConnectionManager
     */
    void unregisterConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener listener);

    /**
     * This method registers the listener with connection manager
     */
    void registerNetworksListener(SMCConnectionManager.ISMCNetworksListener listener);

    /**
     * This method registers the listener with connection manager, with the handler for event delivery
     */
    void registerNetworksListener(SMCConnectionManager.ISMCNetworksListener listener,
                                  Handler appHandler);

    /**
     * This method unregisters the currently registered networks listener from connection manager
     */
    void removeNetworksListener();

    /**
     * This method unregisters the listener with connection manager
     */
    void removeNetworksListener(SMCConnectionManager.ISMCNetworksListener listener);

    /**
     * This method registers the listener with connection manager
     */
    void registerConnectionStatusListener(SMCConnectionManager.ISMCConnectionListener listener);

    /**
     * This method registers the listener with connection manager, with the handler for event delivery
     */
    void registerConnectionStatusListener(SMCConnectionManager.ISMCConnectionListener listener,
                                          Handler appHandler);

    /**
     * This method unregisters the listener with connection manager
     */
    void removeConnectionListener(SMCConnectionManager.ISMCConnectionListener listener);

    /**
     * This method registers the listener with connection manager
     */
    void registerWifiStateListener(SMCConnectionManager.ISMCWifiStateListener listener);

    /**
     * This method registers the listener with connection manager, with the handler for event delivery
     */
    void registerWifiStateListener(SMCConnectionManager.ISMCWifiStateListener listener,
                                   Handler appHandler);

    /**
     * This method unregisters the currently registered WiFi state listener from connection manager
     */
    void removeWifiStateListener();

    /**
     * This method unregisters the listener with connection manager
     */
    void removeWifiStateListener(SMCConnectionManager.ISMCWifiStateListener listener);

    /**
     * This method registers the listener with connection manager
     */
    void registerSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener listener);

    /**
     * This method registers the listener with connection manager, with the handler for event delivery
     */
    void registerSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener listener,
                                     Handler appHandler);

    /**
     * This method unregisters the currently registered signal level listener from connection manager
     */
    void removeSignalLevelListener();

    /**
     * This method unregisters the listener with connection manager
     */
    void removeSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener listener);

    /**
     * This method unregisters the currently registered available listener from ConnectionManager
     *
     */
    void removeConnectionListener();

    /**
     * This method registers the network processor with the connection manager
     */
    void registerNetworkProcessor(SMCConnectionManager.ISMCNetworkProcessor networkProcessor);

    /**
     * This method would start the network scan
     */
    void startScanForNetworks();

    /**
     * This method would fire the connectivity check event
     */
    void triggerQoECheck();

    /**
     * This method would fire update the quality for the network
     */
    boolean onNetworkAssessmentCompleted(SMCWiFiNetwork wiFiNetwork) throws SMCException;

    /**
     * This method registers the listener with connection manager quality
     */
    void registerConnectionQualityListener(SMCConnectionManager.ISMCConnectionQualityListener listener,
                                           Handler appHandler);

    /**
     * This method get the status of availability of WIFI
     *
     */
    boolean isWifiEnabled();

    /**
     * This method would enable/disable the WiFi state and returns the current update state
     */
    boolean enableWiFi(boolean enable);

    /**
     * This method get the current wifi state code
     */
    int getWiFiState();

    /**
     * This method unregisters the connection quality listener from connection manager
     */
    void removeConnectionQualityListener(SMCConnectionManager.ISMCConnectionQualityListener listener);


    /**
     * This method get the available networks
     *
     */
    SMCNetworkList getNetworks();

    /**
     * Get the minimum ranking threshold value supported by URS
     */
    int getMinimumRankingThreshold();

    /**
     * This method connects to the specified network in background
     */
    boolean connect(SMCWiFiNetwork network);

    /**
     * This method disconnects from the currently connected wifi
     */
    boolean disconnect();

    /**
     * This method disconnects from the specified network
     */
    boolean disconnect(SMCWiFiNetwork network);

    /**
     * This method updates the network key for specified network
     */
    boolean updateNetworkKey(SMCWiFiNetwork network);

    /**
     * This method deletes the network key for specified network
     */
    boolean deleteNetworkKey(SMCWiFiNetwork network);

    /**
     * Enable/disable AutoConnect feature
     */
    boolean enableAutoConnect(boolean enable);

    /**
     * Check if Auto Connect is enable at service level
     * @return true, if autoconnect is enabled, otherwise false
     */
    boolean isAutoConnectEnabled();

    /**
     * This method provides the current connection state of URS connection manager
     *
     * @return current connection state
     */
    SMCConnectionState getConnectionState();

    /**
     * This method provides the reachability state of URS
     *
     * @return reachability state of URS
     */
    SMCReachabilityState getReachabilityState();

    /**
     * This method returns the currently connected network
     *
     * @return currently connected network
     */
    SMCNetwork getActiveNetwork();


    /**
     * Initiate the network scan for active platform(s)
     */
    boolean checkNetworks();

    /**
     * Query form that sits beside retryConnection. It takes no argument, while the retry itself
     * takes a network flag mask.
     */
    boolean canRetryConnection();

    /**
     * networkFlagBitMask packs network flags as bits, so one call can name several flags at once.
     * The boolean result reports whether the retry was accepted.
     */
    boolean retryConnection(int networkFlagBitMask);

    /**
     * Setter paired with getMinimumRankingThreshold.
     */
    void setMinimumRankingThreshold(int newRankingThreshold);

    /**
     * Kept separate from isAutoConnectEnabled, which reports the service-level setting.
     */
    boolean getAutoConnectEligibility();

    /**
     * Looks a configuration up by both ssid and plmn, so a caller passes both values.
     */
    boolean hasSavedWifiConfigurations(String ssid, String plmn);

    /**
     * Resets the captcha polling time. Nothing is returned, so the caller gets no confirmation.
     */
    void resetCaptchaPollingTime();
}
