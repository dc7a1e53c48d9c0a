/*
 * Handles a connection that ended up in a walled garden, with two kinds of payload. With an
 * EntriesRequest it posts PreAmIonEvent, either at once when Themis already says the network has
 * no authentication, or after such a Themis result arrives. With a SimpleRequest it records
 * telemetry and broadcasts DISCONNECTED connectivity and CONNECTED_WALLED. For a network without
 * authentication it also polls AmIOn every 30 seconds through a Handler: message 1 runs a test,
 * and a CONNECTED result queues message 2, which posts a WifiConnectedEvent. onExit drops the
 * Themis listener and every pending message.
 */
package app.connection.states;

import android.os.Handler;
import android.os.Message;

import app.connection.ConnectionManager;
import openmobile.session.amiontest.AmIOnTester;
import net.ixrino.ConnectivityState;
import net.rentarex.EntriesRequest;
import net.rentarex.NetworkRequest2;
import net.rentarex.SimpleRequest;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import wifi.network.WiFiNetwork;
import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.sqm2.ClientUtil;
import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionStatus2;
import app.wlan.types.ConnectionTrigger;

import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class WalledGardenState extends BaseConnectionState
{
    public AmIOnTester amIOnTester;
    public WalledGardenThemisListener themisStatusListener = null;
    /**
     * Holds the state only weakly, so queued delayed messages do not keep it alive; messages that
     * arrive after the state is collected are ignored.
     */
    private static class WalledGardenHandler extends Handler
    {
        public final WeakReference<WalledGardenState> owner;

        public WalledGardenHandler(WalledGardenState owner)
        {
            this.owner = new WeakReference<WalledGardenState>(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WalledGardenState walledGardenState = owner.get();
            if (walledGardenState != null)
            {
                if (msg == null)
                {
                    ConnectionLogger.error("WalledGardenState", "Message is null!");
                    return;
                }

                // Message 1 is a poll tick and message 2 is the switch to connected; other values
                // are ignored.
                switch (msg.what)
                {
                    case 1:
                        if (walledGardenState.amIOnTester == null)
                        {
                            ConnectionLogger.error("WalledGardenState", "mTestAmIOn is null!");
                        }
                        else
                        {
                            // The test runs when isNetworkAvailable reports false; when it reports
                            // true, NetworkAccessSuspendedEvent is posted instead and nothing here
                            // schedules another poll.
                            if (!walledGardenState.isNetworkAvailable())
                            {
                                ConnectionLogger.info("WalledGardenState", "testing AmIOn start...");
                                // The outcome arrives later in AmIOnResultListener, which decides
                                // whether to poll again.
                                walledGardenState.amIOnTester.testConnection(walledGardenState.mAppContext, 109, 20, false);
                            }
                            else
                            {
                                walledGardenState.postNetworkSuspended();
                            }
                        }
                        break;
                    case 2:
                        postWifiConnected(walledGardenState);
                        break;
                }
            }
        }
    }

    /**
     * Created only on the SimpleRequest path for a network without authentication, and set to null
     * in onExit, so the poll helpers and callbacks do nothing when it is null.
     */
    public WalledGardenHandler walledGardenHandler;

    /**
     * Starts the 30-second wait of a pending periodic AmIOn check again from now.
     */
    public void resetPollTime()
    {
        // Does nothing unless a poll tick is already pending, so it can only delay a poll, never
        // start one.
        if (walledGardenHandler != null && walledGardenHandler.hasMessages(1))
        {
            walledGardenHandler.removeMessages(1);
            walledGardenHandler.sendEmptyMessageDelayed(1, 30000L);
        }
    }

    /**
     * The tester is created once and reused, since onExit does not clear it.
     */
    public final void ensureAmIOnTester(){
        if (this.amIOnTester == null)
        {
            this.amIOnTester = new AmIOnTester();
            this.amIOnTester.listener = new AmIOnResultListener();
        }
    }

    public static void postWifiConnected(WalledGardenState state){

        NetworkRequest2 payload = (NetworkRequest2) state.mPayload;

        ConnectionTrigger trigger = payload.session;
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        AccessType accessType = network.getAccessType();

        // Code selection, checked in order: EAP on an iPass-identified network gives 21050; no
        // authentication with an OS_CONN or UNINITIALIZED trigger gives 14407; no authentication
        // with any other trigger gives 23000; anything else keeps 14407.
        int code = 14407;

        if(network.supportsEap() && network.isIpassIdentifiedNetwork()){
            code = 21050;
        }else if(!network.supportsAuthentication() &&
                (trigger == ConnectionTrigger.OS_CONN || trigger== ConnectionTrigger.UNINITIALIZED)){
            code = 14407;
        }else if(!network.supportsAuthentication()){
            code = 23000;
        }

        WifiConnectedEvent wifiConnectedEvent = new WifiConnectedEvent(code,
                trigger, accessType, network, CaptivePortalCheck.WALLED_GARDEN,null);

        wifiConnectedEvent.mAccumulator = state.mAccumulator;
        state.postEvent(wifiConnectedEvent);
    }

    /**
     * Reads entries, trigger and network from either payload type; any other payload type posts
     * nothing.
     */
    public void postNetworkSuspended()
    {
        ConnectionLogger.info("WalledGardenState", "posting network suspended event");
        List<AmIOnEntry> amIOnEntryList = null;
        ConnectionTrigger sessionTrigger = null;
        WiFiNetwork wifiNetwork = null;
        boolean postEvent = false;

        if (mPayload instanceof EntriesRequest)
        {
            EntriesRequest request = (EntriesRequest) mPayload;
            amIOnEntryList = request.amIonEntries;
            sessionTrigger = request.session;
            wifiNetwork = (WiFiNetwork) request.network;
            postEvent = true;

        }
        else if(mPayload instanceof SimpleRequest)
        {
            SimpleRequest request = (SimpleRequest) mPayload;
            amIOnEntryList = request.entries;
            sessionTrigger = request.session;
            wifiNetwork = (WiFiNetwork) request.network;
            postEvent = true;
        }

        if(postEvent){
            NetworkAccessSuspendedEvent networkSuspendedEvent = new NetworkAccessSuspendedEvent(amIOnEntryList, sessionTrigger, wifiNetwork);
            networkSuspendedEvent.mAccumulator = mAccumulator;
            postEvent(networkSuspendedEvent);
        }
    }



    public WalledGardenState(ConnectionManager cMgr)
    {
        super("WalledGardenState", cMgr);

    }

    public final void postPreAmIon()
    {
        // Needs an EntriesRequest payload; checkAmIOnAfterThemis checks the type before calling,
        // and onEnter calls it only on that path.
        EntriesRequest entriesRequest = (EntriesRequest)mPayload;
        PreAmIonEvent preAmIonEvent = new PreAmIonEvent(entriesRequest.session, (WiFiNetwork)entriesRequest.network);
        preAmIonEvent.mAccumulator = mAccumulator;
        postEvent(preAmIonEvent);
    }


    @Override
    public void onEnter()
    {
        super.onEnter();

        WiFiNetwork network;
        if(mPayload instanceof EntriesRequest)
        {
            EntriesRequest request = (EntriesRequest) mPayload;
            network = (WiFiNetwork)request.network;
            // PreAmIon goes out at once only when Themis already knows the network lacks
            // authentication; an unknown status, or one saying it supports authentication, waits
            // for a Themis result.
            if(network.isThemisStatusKnown() && !network.supportsAuthentication()){
                postPreAmIon();
            }
            else
            {
                themisStatusListener = new WalledGardenThemisListener();
                EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisStatusListener);
                // On this path the tester is created but no handler exists, so no poll is
                // scheduled.
                ensureAmIOnTester();
            }
        }
        else
        {
            // Any payload that is not an EntriesRequest is treated as a SimpleRequest.
            SimpleRequest request = (SimpleRequest) mPayload;
            network = (WiFiNetwork)request.network;
            boolean wasConnected = false;
            // An enabled request means internet connectivity was lost after being online; it
            // records the disconnect end time and marks the connectivity state as lost.
            if (request.enabled)
            {
                ConnectionLogger.info("WalledGardenState","entering WalledGardenState because internet connectivity is lost");
                ConnectionAccumulatorHelper.getInstance(mAppContext).setDisconnectEndTime();
                wasConnected = true;

            }
            else
            {
                // The base session id leaf is added to this state's accumulator and also to its
                // "connectionFlow" child when that exists.
                LeafAccumulator baseSessionIdAccumulator = new LeafAccumulator("baseSessionId",stateMachine.getCurrentSessionId());
                addLeafAccumulator(baseSessionIdAccumulator);
                Accumulator acc = mAccumulator.getAccumulator("connectionFlow");
                if(acc!= null){ acc.addChild(baseSessionIdAccumulator);}
                if(!network.isIpassIdentifiedNetwork()) {
                    // Networks that are not iPass-identified close their connection record here
                    // with status 0, code 19113 and both end-time leaves.
                    setConnectionStatus(mAccumulator, 0, 19113);
                    addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
                    addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
                }
                if (!network.supportsAuthentication())
                {

                    ConnectionLogger.info("WalledGardenState","starting periodic AmIOn check for walled network: ", network.ssid);
                    ensureAmIOnTester();
                    ConnectionLogger.info("WalledGardenState","initiated periodic AmIOn check..");
                    if (walledGardenHandler == null)
                    {
                        walledGardenHandler = new WalledGardenHandler(this);
                    }

                    // The first poll runs 30 seconds after entry; later ones are scheduled by
                    // AmIOnResultListener.
                    this.walledGardenHandler.sendEmptyMessageDelayed(1, 30000L);
                }
            }
            boolean newSsid = request.retry;
            ConnectivityState connectivityState = new ConnectivityState();
            // False on the path that did not come from lost connectivity.
            connectivityState.internetConnectivityLost = wasConnected;
            //Broadcast Converged Connectivity Event.
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionStatus2.DISCONNECTED, "wifi"));
            broadcastConnectionEventDetailed(ConnectionEventType.CONNECTED_WALLED, network, 0, connectivityState);

        }
    }

    public final void checkAmIOnAfterThemis(WiFiNetwork network, boolean isSuccess){

        // Only a successful result saying the network lacks authentication moves on; any other
        // result leaves the state waiting.
        if(isSuccess && !network.supportsAuthentication()){
            ConnectionLogger.info("WalledGardenState", "Moving to AmIon state as Themis says network non ipass");
            if(mPayload instanceof EntriesRequest) { postPreAmIon();}
        }
    }

    @Override
    public void onExit()
    {
        if(this.themisStatusListener!=null){
            EventCenter.getInstance().unsubscribe(themisStatusListener);
            themisStatusListener = null;
        }
        if (this.walledGardenHandler != null)
        {
            // Clearing all callbacks and messages stops both a pending poll and a pending message
            // 2; with the field set to null, later test results cannot reschedule.
            walledGardenHandler.removeCallbacksAndMessages(null);
            walledGardenHandler = null;
        }

    }

    private class WalledGardenThemisListener extends EventListener{
        @Override
        public void onEvent(OMEvent event) {
            OMFindThemisStatusResultEvent themisResultEvent = (OMFindThemisStatusResultEvent) event;
            checkAmIOnAfterThemis(themisResultEvent.status, themisResultEvent.success);
        }
    }

    /**
     * A CONNECTED result is passed on as message 2, so postWifiConnected runs on the handler's
     * thread; any other result polls again after 30 seconds, but only for non-EntriesRequest
     * payloads. Results that arrive while the handler is null are dropped.
     */
    private class AmIOnResultListener  implements AmIOnTester.TestCallback{

        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int requestId)
        {
            if (status == AmIOnTester.AmIOnStatus.CONNECTED)
            {
                ConnectionLogger.info("WalledGardenState", "AmIOn is true, sending connected event");
                if (WalledGardenState.this.walledGardenHandler != null)
                    WalledGardenState.this.walledGardenHandler.sendEmptyMessage(2);
            }
            else if (!(WalledGardenState.this.mPayload instanceof EntriesRequest ))
            {
                ConnectionLogger.info("WalledGardenState", "AmIOn is false, will check after 30 seconds");
                if (WalledGardenState.this.walledGardenHandler != null)
                    WalledGardenState.this.walledGardenHandler.sendEmptyMessageDelayed(1, 30000);
            }
        }
    }
}
