/*
 * Requests the Wi-Fi transport and, once it is available, posts a PreAmIonEvent carrying the
 * configured Am-I-On entries. If requestNetwork already reports AVAILABLE, the check starts at
 * once. Otherwise TransportAvailableListener starts it on an available event, and
 * transportAvailable suppresses repeats until a lost event clears it. The listeners are subscribed
 * on entry and unsubscribed on exit.
 */
package app.connection.states;

import android.net.Network;

import app.config.Config;
import app.connection.ConnectionManager;
import app.connection.NetworkHolder;
import app.connection.NetworkTransportHelper;
import app.device.state.AmIOnEntry;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.TransportNetwork;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.statemachine.StateMachineEvent;
import logging.connection.ConnectionLogger;
import net.rentarex.BasicRequest;
import net.rentarex.EntriesRequest;
import net.rentarex.NetworkRequest2;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;

public class WifiTransportRequestState extends BaseConnectionState {

    private NetworkTransportHelper networkManager;
    private WiFiNetwork network;
    private TransportAvailableListener availableListener;
    private TransportLostListener lostListener;
    /**
     * Cleared on entry and on a lost event. Set once an available event has started the check.
     */
    private boolean transportAvailable;

    public WifiTransportRequestState(ConnectionManager sm) {
        super("WifiTransportRequestState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        transportAvailable = false;

        // The payload must be a BasicRequest. A null payload returns before any listener is
        // subscribed or transport requested.
        NetworkRequest2 payload = (BasicRequest) mPayload;
        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload in WifiTransportRequestState");
            return;
        }

        availableListener = new TransportAvailableListener();
        lostListener = new TransportLostListener();
        EventCenter.getInstance()
                .subscribe(OMTransportAvailableEvent.class, availableListener);
        EventCenter.getInstance()
                .subscribe(OMTransportLostEvent.class, lostListener);

        // Stored so the available listener can name this network in its broadcast.
        network = (WiFiNetwork) payload.network;

        // Notify that we are about to do a connection switch from current to new.
        ConnectionManager.ConnectionSwitchListener listener = stateMachine.switchListener;
        if (listener != null) {
            listener.notifyConnectionSwitch();
        }

        networkManager = NetworkTransportHelper.getInstance(mAppContext);
        // If no helper instance is returned, no request is made and nothing here starts a check.
        if (networkManager != null) {
            NetworkTransportHelper.RequestState requestState =
                    networkManager.transport.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_WIFI);
            if (requestState == NetworkTransportHelper.RequestState.AVAILABLE) {
                // Wi-Fi transport is already available, start the internet check right away
                startInternetCheck();
            } else {
                ConnectionLogger.i(TAG, "Request network transport to Wi-Fi");
            }
        }
    }

    @Override
    public void onExit() {
        EventCenter.getInstance().unsubscribe(availableListener);
        EventCenter.getInstance().unsubscribe(lostListener);
        availableListener = null;
        lostListener = null;
    }

    /**
     * Re-reads the payload on each call. The new event's payload must be an EntriesRequest to
     * receive the configured Am-I-On list.
     */
    private void startInternetCheck() {
        NetworkRequest2 payload = (BasicRequest) mPayload;
        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) payload.network;
        StateMachineEvent event = new PreAmIonEvent(payload.session, network);
        ArrayList<AmIOnEntry> amIOnList =
                Config.getInstance(mAppContext).getAmIOnList();
        ((EntriesRequest) event.mPayload).setAmIOnEntries(amIOnList);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    private class TransportAvailableListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMTransportAvailableEvent availableEvent = (OMTransportAvailableEvent) event;
            // Ignores null events, and any event after one has already started the check.
            if (availableEvent == null) return;
            if (transportAvailable) return;

            NetworkHolder holder = availableEvent.getTransportNetwork();
            if (holder != null) {
                Network newNetwork = holder.network;
                ConnectionLogger.i(TAG, "onAvailable:", newNetwork);

                broadcastConnectionEvent(ConnectionEventType.WIFI_TRANSPORT_AVAILABLE, network);
                startInternetCheck();
                transportAvailable = true;
            } else {
                ConnectionLogger.e(TAG, "invalid active transport");
            }
        }
    }

    private class TransportLostListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMTransportLostEvent availableEvent = (OMTransportLostEvent) event;
            if (availableEvent == null) return;

            // Clearing the flag lets the next available event start another internet check.
            transportAvailable = false;
            NetworkHolder holder = availableEvent.transport;
            if (holder != null) {
                Network newNetwork = holder.network;
                ConnectionLogger.i(TAG, "onLost:", newNetwork);
            }
        }
    }
}
