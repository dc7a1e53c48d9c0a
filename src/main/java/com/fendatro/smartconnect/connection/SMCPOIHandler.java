/*
 * Tracks Wi-Fi points of interest reported by geofence events and steers automatic connection
 * toward them. A geofence entry adds its POIs to a map keyed by name and aborts an auto-connect to
 * a network outside that map, and an exit removes them. On each scan list, onUpdateScanList picks
 * the in-range POI network with the highest weight, then the strongest signal, and asks the
 * connection manager to auto-connect to it when conditions allow. A POI whose network has no saved
 * configuration is dropped and a cleanup event is broadcast. The map is guarded by a static lock
 * and the delay timer by mTimerLock.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;

import com.fendatro.smartconnect.SMCException;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;

import app.connection.PendingRequest;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.geofence.GeofencePoi;
import app.geofence.GeofenceTransition;
import logging.connection.ConnectionLogger;
import app.network.NetworkService;
import app.wlan.types.ConnectionTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SMCPOIHandler {

    public final Context mContext;

    public static final String TAG = "SMCPOIHandler";
    public SMCConnectionManager mSMCConnectionManager;
    public SMCNetworkProcessor mSMCNetworkProcessor;
    /**
     * Measured in seconds; startTimer multiplies by 1000, so 5 * 60 = 300 s becomes a 300000 ms
     * delay.
     */
    public static final int AUTO_CONNECT_DELAY_TIMEOUT = 5 * 60;
    /**
     * Replaced together with mDelayTimerTask under mTimerLock; resetTimer sets both back to null.
     */
    public Timer mDelayTimer;
    public DelayTimerTask mDelayTimerTask;
    public final Object mTimerLock = new Object();

    /**
     * Static, so it is one lock shared by every instance, although each instance has its own map.
     */
    public static final Object mPrioritySsidSyncLock = new Object();
    /**
     * Keys are POI names and are matched against scan SSIDs; a non-empty map is what inGeofence
     * treats as being inside a geofence.
     */
    public HashMap<String, GeofencePoi> mPrioritySsids = new HashMap<String, GeofencePoi>();

    public GeofenceTransitionReceiver mGeofenceTransitionReceiver;

    /**
     * Counts a hit on the POI whose name equals the request's SSID; requests that are not
     * WiFiNetwork, or whose SSID is not in the map, are ignored.
     */
    public void updatePoiItem(PendingRequest request) {
        synchronized (mPrioritySsidSyncLock) {
            if (request instanceof WiFiNetwork) {
                WiFiNetwork wiFiNetwork = (WiFiNetwork) request;
                if (mPrioritySsids.containsKey(wiFiNetwork.ssid)) {
                    mPrioritySsids.get(wiFiNetwork.ssid).hits += 1;
                }
            }
        }
    }


    /**
     * Pairs a scanned network with the POI it matched so that both can be sorted together.
     */
    private class PoiNetwork {
        public final WiFiNetwork network;
        public final GeofencePoi poi;
        public PoiNetwork(WiFiNetwork network, GeofencePoi poi) {
            this.network = network;
            this.poi = poi;
        }
    }

    /**
     * Orders ascending by POI weight, then by signal level; a pair with a network sorts above one
     * without.
     */
    private class PoiComparator implements Comparator<PoiNetwork> {

        @Override
        public int compare(PoiNetwork o1, PoiNetwork o2) {
            if (o1.poi.weight < o2.poi.weight) return -1;
            else if (o1.poi.weight > o2.poi.weight) return 1;

            if (o1.network != null && o2.network != null) {
                if (o1.network.signalLevel < o2.network.signalLevel) return  -1;
                else if (o1.network.signalLevel > o2.network.signalLevel) return 1;
                else return 0;
            } else if (o1.network != null) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Builds a PoiNetwork for every POI that has a matching scan result, sorts them and returns
     * the best one; with an empty map or no matches it returns null.
     */
    private WiFiNetwork getPriorityNetwork(List<WiFiNetwork> scanResults) {
        synchronized (mPrioritySsidSyncLock) {
            List<PoiNetwork> poiNetworks = new ArrayList<PoiNetwork>();
            if (mPrioritySsids != null && mPrioritySsids.size() > 0) {
                for (GeofencePoi poi : mPrioritySsids.values()) {
                    WiFiNetwork matchingNetwork = getNetwork(scanResults, poi);
                    if (matchingNetwork != null) {
                        poiNetworks.add(new PoiNetwork(matchingNetwork, poi));
                    }
                }
                // Sorting ascending and then reversing puts the best entry first: weights 3 and 5
                // give weight 5 first, and at equal weight signal level 4 comes before level 2.
                Collections.sort(poiNetworks, new PoiComparator());
                Collections.reverse(poiNetworks);
                if (poiNetworks.size() > 0) {
                    PoiNetwork highestPoiNetwork = poiNetworks.get(0);
                    if (highestPoiNetwork == null || highestPoiNetwork.network == null) {
                        // No usable top entry: schedule a delayed attempt for the next candidate
                        for (int i = 1; i < poiNetworks.size(); i++) {
                            PoiNetwork nextHighestPoiNetwork;
                            if (poiNetworks.get(i) == null) {
                                continue;
                            } else {
                                nextHighestPoiNetwork = poiNetworks.get(i);
                            }
                            if (nextHighestPoiNetwork != null) {
                                if (mSMCNetworkProcessor.canConnectToNetwork(nextHighestPoiNetwork.network)) {
                                    startTimer(nextHighestPoiNetwork.network);
                                }
                            }
                            // Only the first non-null candidate after the top entry is considered,
                            // whether or not a timer was started.
                            break;
                        }
                    } else {
                        return highestPoiNetwork.network;
                    }
                }
            }
        }

        return null;
    }

    private GeofencePoi getPoi(String ssid) {
        synchronized (mPrioritySsidSyncLock) {
            return mPrioritySsids.get(ssid);
        }
    }

    private boolean isNetworkInPriorityList(String ssid) {
        synchronized (mPrioritySsidSyncLock) {
            return mPrioritySsids.containsKey(ssid);
        }
    }

    private void removePoi(String ssid) {
        synchronized (mPrioritySsidSyncLock) {
            if (mPrioritySsids.containsKey(ssid))
                mPrioritySsids.remove(ssid);
        }
    }

    /**
     * Lets other listeners learn that this POI has been dropped from the priority list.
     */
    private void broadcastPoiCleanupEvent(GeofencePoi poi) {
        OMPoiUpdateEvent omPoiUpdateEvent = new OMPoiUpdateEvent(poi);
        EventCenter.getInstance().broadcast(omPoiUpdateEvent);
    }

    /**
     * Runs on whatever thread EventCenter delivers on, so every change to the map goes through the
     * shared lock.
     */
    private class GeofenceTransitionReceiver extends EventListener<OMPoiGeofenceEvent> {
        @Override
        public void onEvent(OMPoiGeofenceEvent omPoiGeofenceEvent) {
            if (omPoiGeofenceEvent.transition == GeofenceTransition.ENTRY) {
                // Stores the new POIs before aborting, so the abort check already treats the newly
                // entered networks as priority networks.
                addItemsToMap(omPoiGeofenceEvent.pois);
                disconnectActiveAutoConnectAttempt();
            } else if (omPoiGeofenceEvent.transition == GeofenceTransition.EXIT) {
                removeItemsFromMap(omPoiGeofenceEvent.pois);
            }
            ConnectionLogger.info(TAG, new Object[]{"Priority List ", mPrioritySsids.values().toString()});
        }

        /**
         * A later POI with the same name replaces the stored object, so hit counts accumulated on
         * the old object are lost.
         */
        private void addItemsToMap(List<GeofencePoi> pois) {
            synchronized (mPrioritySsidSyncLock) {
                for (GeofencePoi poi: pois) {
                    if (mPrioritySsids.containsKey(poi.name)) {
                        mPrioritySsids.remove(poi.name);
                    }
                    mPrioritySsids.put(poi.name, poi);
                }
            }
        }

        /**
         * Names that are not in the map are skipped.
         */
        private void removeItemsFromMap(List<GeofencePoi> pois) {
            synchronized (mPrioritySsidSyncLock) {
                for (GeofencePoi poi: pois) {
                    if (mPrioritySsids.containsKey(poi.name))
                        mPrioritySsids.remove(poi.name);
                }
            }
        }
    }

    /**
     * Subscribes to geofence events immediately; onSuspendState undoes the subscription.
     */
    public SMCPOIHandler(Context context, SMCConnectionManager smcConnectionManager, SMCNetworkProcessor smcNetworkProcessor) {
        mContext = context;
        mSMCConnectionManager = smcConnectionManager;
        mSMCNetworkProcessor = smcNetworkProcessor;

        mGeofenceTransitionReceiver = new GeofenceTransitionReceiver();
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, mGeofenceTransitionReceiver);
    }

    /**
     * Returns true only when the connection manager reports that it proceeded with an auto-connect
     * to priorityNetwork.
     */
    private boolean attemptPriorityConnect(WiFiNetwork priorityNetwork) {
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
        boolean iAttemptedToConnect = false;

        if (!mSMCConnectionManager.hasSavedWifiConfigurations(priorityNetwork.ssid, priorityNetwork.security)) {
            // getPoi must run before removePoi, otherwise the event would carry null instead of
            // the POI.
            broadcastPoiCleanupEvent(getPoi(priorityNetwork.ssid));
            removePoi(priorityNetwork.ssid);
        } else {
            // Switches only during a connecting phase on Wi-Fi and never overrides a user-started
            // connection. It also requires that the current SSID is not a priority network itself,
            // or that the target is secured; the saved-configuration check there is already known
            // to be true.
            if (mSMCConnectionManager.isConnectingPhase() &&
                    activeNetwork != null &&
                    (activeNetwork instanceof SMCWiFiNetwork) &&
                    mSMCNetworkProcessor.canConnectToNetwork(priorityNetwork) &&
                    mSMCConnectionManager.getConnectMode() != ConnectionTrigger.USER_CONN &&
                    (!isNetworkInPriorityList(((SMCWiFiNetwork) activeNetwork).getSsid()) ||
                            (priorityNetwork.isSecured() && mSMCConnectionManager.
                                    hasSavedWifiConfigurations(priorityNetwork.ssid, priorityNetwork.security)))) {
                ConnectionLogger.info(TAG, new Object[] {"Priority network : ", priorityNetwork.toString()});
                iAttemptedToConnect = mSMCConnectionManager.checkActiveInterfaceAndProceedConnection(ConnectionTrigger.AUTO_CONN, priorityNetwork);
            }
        }

        return iAttemptedToConnect;
    }

    /**
     * Called on geofence entry: an automatic Wi-Fi attempt to a non-priority SSID is stopped so
     * that a later scan can pick a priority network.
     */
    private void disconnectActiveAutoConnectAttempt() {
        SMCNetwork activeNetwork = mSMCConnectionManager.getActiveNetwork();
        if ((activeNetwork instanceof SMCWiFiNetwork) && mSMCConnectionManager.isConnectingPhase() &&
                !isNetworkInPriorityList(((SMCWiFiNetwork) activeNetwork).getSsid()) &&
                mSMCConnectionManager.getConnectMode() == ConnectionTrigger.AUTO_CONN) {
            try {
                mSMCConnectionManager.disconnect(true, new Integer(20));
            } catch (SMCException exception) {
                // A failed disconnect is only logged, and the geofence update still completes.
                ConnectionLogger.error(TAG, "Exception ", exception.toString());
            }
        }
    }

    // Returns -1 when a priority connection was attempted, 2 when inside a geofence
    // without a matching priority network in range, 0 otherwise
    public int onUpdateScanList(List<WiFiNetwork> scanResults) {
        // Serializes scan updates so that two scan lists cannot select and connect at the same
        // time.
        synchronized (this) {
            int status;

            WiFiNetwork priorityNetwork = getPriorityNetwork(scanResults);
            if (priorityNetwork != null) {
                if (attemptPriorityConnect(priorityNetwork)) {
                    status = -1;
                } else {
                    status = 0;
                }
            } else {
                if (inGeofence()) {
                    status = 2;
                } else {
                    status = 0;
                }
            }

            return status;
        }
    }

    /**
     * Returns the first scan result whose SSID matches the POI name, or null for a null list or no
     * match.
     */
    private WiFiNetwork getNetwork(List<WiFiNetwork> scanResults, GeofencePoi geofencePoi) {
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); ++i) {
                WiFiNetwork wiFiNetwork = scanResults.get(i);
                if (wiFiNetwork.isSsidSame(geofencePoi.name))
                    return wiFiNetwork;
            }
        }
        return null;
    }

    private void startTimer(WiFiNetwork wifi) {
        // An already queued timer for the same SSID is left running, so repeated scans do not keep
        // pushing its deadline back. A different SSID, or a task that has already run, restarts
        // the timer.
        if (mDelayTimerTask == null || !mDelayTimerTask.isTimerQueued() || !mDelayTimerTask.getWiFiNetwork().isSsidSame(wifi.ssid)) {
            resetTimer();

            synchronized (mTimerLock) {
                mDelayTimer = new Timer();
                mDelayTimerTask = new DelayTimerTask(wifi);
                ConnectionLogger.info(TAG, new Object[]{"Starting timer for ", wifi.ssid});
                // Timer creates its own thread, so the task's connection attempt runs outside the
                // synchronized onUpdateScanList.
                mDelayTimer.schedule(mDelayTimerTask, (long) AUTO_CONNECT_DELAY_TIMEOUT * 1000);
            }
        }
    }

    /**
     * Returns true while any POI from an entered geofence remains in the map.
     */
    private boolean inGeofence() {
        return mPrioritySsids != null && mPrioritySsids.size() > 0;
    }

    private class DelayTimerTask extends TimerTask {
        public static final String TAG = "AutoConnectMgr.DelayTimerTask";
        public final WiFiNetwork mWiFiNetwork;
        /**
         * Starts true and is cleared after run, which lets startTimer schedule the same SSID
         * again.
         */
        public boolean mIsTimerQueued = true;

        public DelayTimerTask(WiFiNetwork wifiNetwork) {
            super();
            mWiFiNetwork = wifiNetwork;
        }

        public WiFiNetwork getWiFiNetwork() {
            return mWiFiNetwork;
        }

        public boolean isTimerQueued() {
            return mIsTimerQueued;
        }

        @Override
        public void run() {
            if (mWiFiNetwork != null) {
                ConnectionLogger.info(TAG, new Object[]{"Timed out! Attempting connection to ", mWiFiNetwork.ssid});
                NetworkService networkService = NetworkService.getInstance(mContext);
                // Looks the network up again by SSID and security, so the attempt uses current
                // data instead of the one captured five minutes earlier.
                WiFiNetwork actualNetwork = networkService.fetchNetwork(mWiFiNetwork.ssid, mWiFiNetwork.security);
                if (actualNetwork != null) {
                    attemptPriorityConnect(actualNetwork);
                }
            }
            mIsTimerQueued = false;
        }
    }

    /**
     * Cancelling and then nulling the task makes the next startTimer call schedule a new one
     * unconditionally.
     */
    public void resetTimer() {
        synchronized (mTimerLock) {
            if (mDelayTimer != null) {
                ConnectionLogger.info(TAG, new Object[]{"Resetting timer"});
                mDelayTimerTask = null;
                mDelayTimer.cancel();
                mDelayTimer.purge();
                mDelayTimer = null;
            }
        }
    }

    /**
     * Stops geofence updates, so the priority map keeps whatever it held at this point.
     */
    public void onSuspendState() {
        EventCenter.getInstance().unsubscribe(mGeofenceTransitionReceiver);
    }
}
