/*
 * Turns Wi-Fi connection result events into client history records. The constructor subscribes a
 * listener to OMConnectionResultEvent. The listener keeps Wi-Fi results in two connection phases
 * and tags each with a 0 or 1 flag, and recordInBackground hands it to a ConnectionResultTask on a
 * new thread. On that thread recordConnectionHistory builds one ConnectionInfo and writes it to
 * ClientHistoryStore, first for the connected BSSID and then for each other BSSID associated with
 * the SSID. It then broadcasts an OMRecentConnectionHistoryEvent carrying that record, and
 * failures are logged instead of thrown.
 */
package app.config;

import android.content.Context;

import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.NetworkService;
import app.wifi.db.ClientHistoryStore;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import wifi.network.WiFiNetwork;

import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;

import java.util.Date;

/**
 * Records Wi-Fi connection results in the client connection history.
 */

public class ClientHistoryRecorder  {

    private static final String LOG_TAG = "EventReciverClientHistory";

    public static ClientHistoryRecorder instance;
    public Context context;

    /**
     * Each instance subscribes its own listener. The background thread later uses the stored
     * context to reach Config, UserPrefs, ClientHistoryStore and NetworkService.
     */
    public ClientHistoryRecorder(Context ctxt) {
        context = ctxt;
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class,
                new ConnectionResultListener());
    }

    public static void dispatchConnectionResult(
            ClientHistoryRecorder clientHistoryRecorder,
            OMConnectionResultEvent event,
            int resultCode) {
        clientHistoryRecorder.recordInBackground(event, resultCode);
    }

    /**
     * Each result gets its own thread. If creating or starting the thread fails, the failure is
     * logged and that result is dropped.
     */
    public final void recordInBackground(OMConnectionResultEvent event, int resultCode) {
        try {
            final ConnectionResultTask task = new ConnectionResultTask(this, event, resultCode);
            NamedThread thread = new NamedThread(task, "OM.recordHistory");
            thread.start();
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex.getMessage());
        }
    }

    /*
     * Records the connection history for a Wi-Fi connection result.
     */
    public final void recordConnectionHistory(OMConnectionResultEvent event, int rssi) {
        // The rssi parameter receives the listener's 0 or 1 flag and is stored unchanged as
        // signalLevel. Any failure, including a result that is not a WiFiNetwork at the cast
        // below, reaches the outer catch, which skips both the writes and the broadcast.
        try {
            WiFiNetwork result = (WiFiNetwork) event.connectionResult;
            String BSID = result.ssid;
            boolean pending = result.pendingUpdate;
            String bssid = "";
            String dirID = pending ? "" : result.getDirID();
            // Returning here writes nothing and broadcasts nothing.
            if (StringUtils.isNullOrEmpty(BSID)) {
                Logger2.info(LOG_TAG, "SSID is null or empty, not writing ClientHistory");
                return;
            }

            ConnectionTrigger reason = event.connectionDetails;
            int quality = event.errorCode;

            // user becomes networkId. It is -1 for networks without authentication support and 0
            // when the credential check is disabled. It is 50, 100 or 1 for AUTHENTICATED,
            // REJECTED or UNRESOLVED, and any other stored string leaves -1.
            int user = -1;
            int rank = 0;
            int auth = 0;
            if (result.supportsAuthentication()) {
                if (Config.getInstance(context).isCheckCredEnabled()) {
                    // A null stored result throws at equals, so the outer catch drops the whole
                    // record.
                    String checkCred = UserPrefs.getInstance(context).getAuthCheckResult();
                    if (checkCred.equals("AUTHENTICATED")) {
                        user = 50;
                    } else if (checkCred.equals("REJECTED")) {
                        user = 100;
                    } else if (checkCred.equals("UNRESOLVED")) {
                        user = 1;
                    }
                } else {
                    user = 0;
                }

                // The rank comes from the event's extra string, if there is one.
                Object extra = event.extra;

                // Example: extra "3" gives rank 3; "abc" is logged and rank stays 0; a non-String
                // extra is ignored.
                if (extra != null && extra instanceof String && !StringUtils.isNullOrEmpty((String) extra)) {
                    String rtnStatus = (String) extra;
                    try {
                        rank = Integer.parseInt(rtnStatus);
                    } catch (NumberFormatException nfe) {
                        Logger2.error(LOG_TAG, "rtnStatus: ", nfe.getMessage());
                    }
                }
                // auth is stored as failures and is 1 only for networks that support
                // authentication.
                auth = 1;
            }

            ClientHistoryStore store = ClientHistoryStore.getInstance(context);
            ConnectionInfo connection = new ConnectionInfo();
            connection.ssid = BSID;
            String networkBssid = result.bssid;
            connection.displayName = networkBssid;
            if (networkBssid != null) {
                bssid = networkBssid;
            }
            connection.signalLevel = rssi;
            connection.quality = quality;

            try {
                // The inner catch does not cover a null trigger; its NullPointerException reaches
                // the outer catch and aborts the record.
                connection.attempts = reason.ordinal();
            } catch (EnumConstantNotPresentException eex) {
                Logger2.error(LOG_TAG, eex.getMessage());
            }
            connection.securityType = dirID;
            connection.rank = rank;
            connection.networkId = user;
            connection.failures = auth;
            boolean exclusive = result.isExclusive();
            // The formatted local date and time goes into the record's bssid field, while the
            // network's BSSID went into displayName above.
            String timeStamp = StringUtils.getDateTimeString(new Date(), context);
            connection.bssid = timeStamp;

            connection.timestamp = System.currentTimeMillis();
            store.recordRecentConnection(connection, 1);

            // Store a connection entry for each associated BSID for the current SSID.
            if (BSID != null) {
                // The same ConnectionInfo is reused, with displayName and timestamp overwritten
                // for each associated BSSID other than the connected one. Null entries are
                // skipped. Example: connected A with associated A, B and C gives the writes A with
                // 1, B with 0 and C with 0.
                for (String b : NetworkService.getInstance(context).omNetworkStore.getAssociatedBSSIDs(BSID)) {
                    if (b != null && !b.equals(bssid)) {
                        connection.displayName = b;
                        connection.timestamp = System.currentTimeMillis();
                        store.recordRecentConnection(connection, 0);
                    }
                }
            }

            // Notify listeners that we've recorded a connection.
            OMRecentConnectionHistoryEvent recentConsEvent =
                    new OMRecentConnectionHistoryEvent(connection);
            // Because the object is reused, its displayName is the last BSSID written.
            EventCenter.getInstance().broadcast(recentConsEvent);

        } catch (NumberFormatException nfex) {
            Logger2.error(LOG_TAG, nfex.getMessage());
        } catch (Exception rex) {
            Logger2.error(LOG_TAG, rex.getMessage());
        }
    }

    private class ConnectionResultListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMConnectionResultEvent connResultEvent = (OMConnectionResultEvent) event;
            ConnectionEventType connPhase = connResultEvent.connectionPhase;
            NetworkTransport connStatus = connResultEvent.connectionStatus;
            if (connStatus.equals(NetworkTransport.WIFI)) {
                // Only two connection phases are recorded; the flag tells them apart.
                switch (connPhase.ordinal()) {
                    // Phase ordinal 4 dispatches flag 0, ordinal 33 dispatches flag 1, and other
                    // phases are dropped. Reordering ConnectionEventType would change which phases
                    // are recorded.
                    case 4:
                        dispatchConnectionResult(
                                ClientHistoryRecorder.this,
                                connResultEvent,
                                0);
                        break;
                    case 33:
                        dispatchConnectionResult(
                                ClientHistoryRecorder.this,
                                connResultEvent,
                                1);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
