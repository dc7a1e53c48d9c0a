/*
 * Walks a set of probe candidates from the entry payload, one at a time, testing each one's
 * network with a ThemisProbeStateMachine. A candidate is used only when NetworkService finds its
 * SSID with a BSSID. For such a candidate the state creates a probe machine, connects with
 * placeholder credentials and broadcasts STARTED. The ThemisProbeEvent listener drives the walk.
 * THEMIS_CONTINUE_PROBING moves to the next candidate, LINK_CONNECTED broadcasts ASSOCIATED, and
 * the event is otherwise forwarded to the live probe. When no candidates remain, an
 * AbortThemisProbeEvent is posted and onExit leaves the network config alone. The lock and the
 * exited flag keep onExit and startProbe from racing on the probe machine.
 */
package app.connection.states;

import app.connection.CredentialInfo;
import app.connection.ConnectionManager;
import net.rentarex.CertificateSet;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import wifi.network.WiFiNetwork;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.network.NetworkService;
import themis.ThemisApResponse;
import app.themis.probe.ProbeCandidate;
import app.themis.probe.ThemisProbeStateMachine;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class ThemisProbingState extends BaseConnectionState
{

    public ConnectionManager connectionManager;
    /**
     * Set under lock in onExit; startProbe checks it under the same lock, so no probe machine is
     * created once the state has exited.
     */
    public boolean exited;
    public final Object lock = new Object();
    public ProbeEventListener probeListener = new ProbeEventListener();
    /**
     * Probe machine for the current candidate; it is replaced for each candidate and shut down on
     * exit.
     */
    public ThemisProbeStateMachine probe;
    public WiFiNetwork network;
    public Accumulator accumulator;
    public AccessType accessType;
    public ThemisApResponse probeInfo;
    /**
     * Shared cursor over the candidates, advanced both by startProbe when a candidate is skipped
     * and by the listener on a continue event; it is null before entry and after exit.
     */
    public Iterator<ProbeCandidate> probeIterator;
    /**
     * When true, onExit removes or disables the config of the last probed network; only the abort
     * paths clear it, and entry and exit set it back to true.
     */
    public boolean networkConfigOwned = true;


    public ThemisProbingState(ConnectionManager cMgr)
    {
        super("ThemisProbingState", cMgr);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        this.connectionManager = ConnectionManager.getInstance(mAppContext);
        this.exited = false;
        this.networkConfigOwned = true;

        // Subscribed before the first probe starts, so events caused by the first connect attempt
        // reach the listener.
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, probeListener);

        // The payload must be a CertificateSet; the LinkedHashSet keeps candidates in insertion
        // order. A null or empty set leaves the state with no probe and no abort event.
        LinkedHashSet<ProbeCandidate> probeCandidates = ((CertificateSet)mPayload).certificates;
        if(probeCandidates != null){
            probeIterator = probeCandidates.iterator();
            if(probeIterator.hasNext()){
              // probeWith can call itself again through startProbe when a candidate's network has
              // no BSSID, so this one call may skip several candidates.
              probeWith(probeIterator.next());
            }
        }
    }

    @Override
    public void onExit()
    {
        // With the iterator gone, any continue event that still arrives takes the abort branch
        // instead of starting another probe.
        probeIterator = null;
        if(networkConfigOwned){
            ConnectionManager.getInstance(mAppContext).wifiManager.removeNetworkConfigOrDisable(this.network);
        }
        // Reset so that the next entry again owns the config by default.
        networkConfigOwned = true;

        EventCenter.getInstance().unsubscribe(probeListener);

        // This pairs with the locked block in startProbe: a probe created there is either seen
        // here and shut down, or is never created because exited is already true.
        synchronized (lock) {
            exited = true;

            if (this.probe != null) {
                this.probe.shutdown();
                this.probe = null;
            }
        }
    }

    public final void startProbe(WiFiNetwork network,
                           AccessType accessType,
                           ThemisApResponse probeInfo)
    {

        NetworkService netService = NetworkService.getInstance(mAppContext);
        // The network is looked up by SSID as an "Open" network; a null or empty BSSID on the
        // result means the candidate is skipped, or the whole probe is aborted when no candidate
        // is left.
        WiFiNetwork discoveredNetwork = netService.getNetwork(network.ssid, "Open");
        if(StringUtils.isNullOrEmpty(discoveredNetwork.bssid)){
            if(probeIterator!=null && probeIterator.hasNext()){
                probeWith(probeIterator.next());
            }else{
                networkConfigOwned = false;
                super.postEvent(new AbortThemisProbeEvent());
            }
            // Returning here means nothing from the skipped candidate is stored in the fields.
            return;
        }

        // The candidate's own network object is kept, not the one returned by NetworkService.
        this.network = network;
        this.accessType = accessType;
        this.probeInfo = probeInfo;

        // Each candidate gets a fresh accumulator, tagged with the THEMIS_PROBE trigger and the
        // current session id.
        this.accumulator = new Accumulator("ThemisProbingInfo");
        ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(this.network,ConnectionTrigger.THEMIS_PROBE, mAppContext, accumulator, stateMachine.getCurrentSessionId());

        // Any previous candidate's probe machine is shut down before the next one is built.
        if(this.probe  != null){
            this.probe.shutdown();
            this.probe = null;
        }

        synchronized(lock)
        {
            if(!exited)
            {
                this.probe = new ThemisProbeStateMachine(mAppContext, this.network, this.accumulator,accessType);
                this.probe.start();

                // Placeholder credentials: an empty first field and "dummy" for the rest.
                CredentialInfo tempNetwork = new CredentialInfo("", "dummy", "dummy", "dummy", false);

                //Initiate connection
                ConnectionLogger.info("OM.ThemisProbingState","Initiating connection for Themis probe on :", this.network.ssid);
                connectionManager.wifiManager.connect(this.network, tempNetwork);

                // This broadcast reads network, accessType, accumulator and probeInfo, so those
                // fields must be set first, as they are above.
                this.broadcastProbeStatus(OMThemisProbeEvent.ProbeState.STARTED);
            }
        }
    }

    /**
     * Builds the event from the current candidate's fields; it is sent with STARTED after
     * connecting and with ASSOCIATED on LINK_CONNECTED.
     */
    public final void broadcastProbeStatus(OMThemisProbeEvent.ProbeState state){

        OMThemisProbeEvent probeEvent = new OMThemisProbeEvent(this.network, this.accessType, this.accumulator);
        probeEvent.result = this.probeInfo;
        probeEvent.state = state;
        EventCenter.getInstance().broadcast(probeEvent);
    }

    public final void probeWith(ProbeCandidate probeCandidate){
        startProbe(probeCandidate.network, probeCandidate.accessType, probeCandidate.probe);
    }

    /**
     * Example: with three candidates, a continue event after the second probe starts the third; a
     * second continue event finds hasNext false, clears ownership and posts the abort.
     */
    private class ProbeEventListener extends EventListener{
        @Override
        public void onEvent(OMEvent event) {
            ThemisProbeEvent probeEvent = (ThemisProbeEvent) event;
            ConnectionEventType status = probeEvent.getStatus();
            if(status!=null && status ==ConnectionEventType.THEMIS_CONTINUE_PROBING){
                if(probeIterator!=null && probeIterator.hasNext()){
                    probeWith(probeIterator.next());
                }else{
                    networkConfigOwned = false;
                    postEvent(new AbortThemisProbeEvent());
                }
                return;
            }
            if(status!=null && status== ConnectionEventType.LINK_CONNECTED){
                broadcastProbeStatus(OMThemisProbeEvent.ProbeState.ASSOCIATED);
            }
            // LINK_CONNECTED and every other status except continue reach the probe machine, but
            // only while it reports isAlive.
            if(probe != null && probe.isAlive()){
                probe.postThemisProbeEvent(probeEvent);
            }
        }
    }
}
