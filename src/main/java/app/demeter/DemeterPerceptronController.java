/*
 * Turns each processed Wi-Fi scan into a recording action and broadcasts it. A subscription to
 * OMNetworksProcessedEvent wraps each scan in an AvailableNetworksEvent and passes it to this
 * thread's _postEvent. onEvent routes it to onAvailableNetworks, which builds a NetworkSet and
 * calls applyPerceptron. That method weighs battery level and charging against the previous action
 * and generation, merges into or replaces the remembered networkSet, and broadcasts an
 * OMDemeterPerceptronEvent carrying clones of the networks.
 */
package app.demeter;

import android.content.Context;

import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMNetworksProcessedEvent;

import app.connection.ConnectionManager;
import app.device.state.ActivityDetectionUtil;
import app.device.state.BatteryStatus;
import app.device.state.BatteryStatusMonitor;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.NetworkCollection;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DemeterPerceptronController extends EventThread {

    public Context context;
    /**
     * Networks gathered for the current recording: replaced on START and RESTART, merged into on
     * MERGE and STOP.
     */
    public NetworkSet networkSet = new NetworkSet(new ArrayList<WiFiNetwork>());
    /**
     * Generation of the last non-empty scan handled, compared with the next scan's generation to
     * choose between MERGE and RESTART.
     */
    public int lastGeneration;
    /**
     * Last action broadcast, null before the first one; null or STOP means the next collecting
     * scan starts a new recording.
     */
    public RecordAction state;


    private class NetworkEventListener extends EventListener {
        @Override
        public void onEvent(OMEvent ev) {
            OMNetworksProcessedEvent evt = (OMNetworksProcessedEvent) ev;
            if (evt != null) {
                NetworkCollection col = evt.networks;
                // evt.count becomes the generation that applyPerceptron compares with
                // lastGeneration.
                AvailableNetworksEvent networksEvent = new AvailableNetworksEvent(col, evt.count);
                _postEvent(networksEvent, 0);
            }
        }
    }

    public DemeterPerceptronController(Context context) {
        super("DemeterPerceptronController");
        start();
        if (context != null) {
            this.context = context;
            EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new NetworkEventListener());
        }
        mLogEvents = false;
    }

    private class AvailableNetworksEvent extends Event {
        public NetworkCollection networks;
        public int generation = 0;

        public AvailableNetworksEvent(NetworkCollection n, int gen) {
            super("AvailableNetworksEvent");
            networks = n;
            generation = gen;
        }
    }

    public final void applyPerceptron(NetworkSet observed, int generation) {
        // A scan whose map is empty is ignored entirely, leaving state and lastGeneration
        // unchanged.
        if (observed != null && observed.getNetworkMap() != null && observed.getNetworkMap().isEmpty())
            return;

        //get Job Id and Session Id to pass to Action object
        String jobId = ConnectionManager.getInstance(context).getCurrentSessionId();
        String sessionId = ConnectionManager.getInstance(context).sessionId;

        NetworkSet currentNet = this.networkSet;
        // Each overlap is the share of the argument's access points that the receiver also has.
        // Example: 10 remembered and 8 observed access points sharing 7 give matching 7/8 = 0.875
        // and observedOverlapping 7/10 = 0.7. Neither passes its threshold, so sameGen is false
        // even when the generation repeats.
        double matching = (currentNet != null) ? currentNet.overlap(observed) : 1.0;
        double observedOverlapping = (observed != null) ? observed.overlap(currentNet) : 1.0;

        BatteryStatus batteryStatus = BatteryStatusMonitor.batteryStatus;
        float lastLevel = batteryStatus.batteryLevel;
        boolean lastCharging = batteryStatus.charging;
        boolean user_is_stationary = !(ActivityDetectionUtil.isMoving);
        boolean sameGen =
                (lastGeneration == generation)
                        && ((matching > 0.9)
                        || (observedOverlapping > .7));

        boolean collect;
        double desiredFreq;
        // Battery tiers: charging or at least 70% collects at 600 seconds, 50 up to 70 at 900, and
        // 30 up to 50 at 1200; below 30 while not charging, collection is off.
        if (lastCharging || lastLevel >= 70) {
            desiredFreq = 600; //every 10 minutes
            collect = true;
        } else if (lastLevel >= 50 && lastLevel < 70) {
            desiredFreq = 900; //every 15 minutes
            collect = true;
        } else if (lastLevel >= 30 && lastLevel < 50) {
            desiredFreq = 1200; //every 20 minutes
            collect = true;
        } else {
            collect = false;
            desiredFreq = 0;
        }
        Logger2.debug("SMC.DemeterPerceptronController",
                String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b",
                        "collect: " + collect + " freq: " + desiredFreq,
                        lastLevel,
                        lastCharging));

        // Way to combine the inputs
        double qual = (lastLevel - 0.0) / 1200.0; //battery Level is %
        // Worked value: level 60 gives 60/1200 = 0.05, so qual = 300.05; levels 0 to 100 keep qual
        // between 300 and about 300.08.
        qual = 1 * (300.0 + qual);

        Logger2.verbose("SMC.DemeterPerceptronController",
                "calculateFrequency, SUM:",
                qual,
                "inputParams:",
                "battery: " + lastLevel + " charging: " + lastCharging + " stationary: " + (user_is_stationary ? "true" : "false"));

        List<WiFiNetwork> filteredNets = new ArrayList<WiFiNetwork>(observed.getNetworkMap().values());
        RecordAction action = null;

        // Collecting with no active recording gives START, and collecting during one gives MERGE
        // or RESTART by sameGen. Ceasing collection during one gives STOP; otherwise action stays
        // null and nothing is broadcast.
        if (collect) {
            if (state == null || state == RecordAction.STOP) {
                action = RecordAction.START;
            } else {
                if (sameGen) {
                    action = RecordAction.MERGE;
                } else {
                    action = RecordAction.RESTART;
                }
            }
        } else if (state != null && state != RecordAction.STOP) {
            action = RecordAction.STOP;
        }

        if (action != null) {
            NetworkSet netSet = this.networkSet;
            if (netSet != null) {
                HashMap<String, WiFiNetwork> networkMap = netSet.getNetworkMap();
                // MERGE and STOP fold the scan in by SSID: a known SSID gains the new access
                // points on its existing entry, and an unknown one is added as is, stamped with a
                // positive generation in failureReason.
                if (action == RecordAction.MERGE || action == RecordAction.STOP) {
                    for (WiFiNetwork net : filteredNets) {
                        if (generation > 0) {
                            net.failureReason = generation;
                        }
                        String ssid = net.ssid;
                        if (networkMap.containsKey(ssid)) {
                            WiFiNetwork old = networkMap.get(ssid);
                            if (old != null) {
                                old.addAccessPoints(net.getAccessPointList());
                            }
                        } else {
                            networkMap.put(ssid, net);
                        }
                    }
                } else {
                    if (generation > 0) {
                        for (WiFiNetwork net : filteredNets) {
                            net.failureReason = generation;
                        }
                    }
                    // START and RESTART discard the remembered networks and begin again from this
                    // scan alone.
                    this.networkSet = new NetworkSet(filteredNets);
                    networkMap = this.networkSet.getNetworkMap();
                }
                // The broadcast gets clones of every remembered network rather than the map's own
                // objects.
                filteredNets = new ArrayList<WiFiNetwork>();
                for (WiFiNetwork network : networkMap.values()) {
                    filteredNets.add(network.clone());
                }
            }
        }

        if (action != null) {
            OMDemeterPerceptronEvent demTronEvt = new OMDemeterPerceptronEvent(
                    action, filteredNets, qual, jobId, sessionId, generation);
            EventCenter.getInstance().broadcast(demTronEvt);
            state = action;
        }
        // Recorded even when no action results.
        lastGeneration = generation;
    }

    public final void onAvailableNetworks(AvailableNetworksEvent event) {
        // Scans arriving through this method are handled one at a time.
        synchronized (this) {
            NetworkCollection col = event.networks;
            if (col != null) {
                ArrayList<WiFiNetwork> allNets = col.getAllNetworks();
                NetworkSet netSet = new NetworkSet(allNets);
                applyPerceptron(netSet, event.generation);
            }
        }
    }

    @Override
    public void onEvent(EventThread.Event evt) {
        if (evt != null && evt instanceof AvailableNetworksEvent) {
            onAvailableNetworks((AvailableNetworksEvent) evt);
        }
    }

}
