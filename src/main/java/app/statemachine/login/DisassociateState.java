/*
 * Final step of a probe run. onEnter broadcasts a SUCCESSFUL probe event when the payload reports
 * success. It then removes or disables the network configuration if the connection manager allows
 * it. Last it posts a StopProbeEvent, which the probe machine's transition table maps back to
 * IdleState.
 */
package app.statemachine.login;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;

import app.connection.ConnectionManager;
import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.themis.probe.ThemisProbeStateMachine;
import wifi.network.WiFiNetwork;
import themis.probe.payload.ProbeStartPayload;

public class DisassociateState extends State {
    public DisassociateState(StateMachine stateMachine) {
        super("DisassociateState: ", stateMachine);
    }

    @Override
    public void onEnter() {
        ProbeStartPayload payload = (ProbeStartPayload) mPayload;
        WiFiNetwork network = payload.networkConfig;

        // Only a successful run stamps ProbeEndTime and broadcasts; a failed one goes straight to
        // the cleanup below.
        if (payload.successful) {
            Accumulator probeEndAccumulator = mAccumulator;
            probeEndAccumulator.addChild(new LeafAccumulator("ProbeEndTime", Long.toString(System.currentTimeMillis())));
            OMThemisProbeEvent event = new OMThemisProbeEvent(network, payload.connectionInfo, mAccumulator, payload.sessionName);
            event.state = OMThemisProbeEvent.ProbeState.SUCCESSFUL;
            LocalBroadcastManager broadcastManager = EventCenter.getInstance().broadcastManager;
            // If the event center has no broadcast manager, the success event is dropped with a
            // warning.
            if (broadcastManager == null) {
                Logger2.w(EventCenter.tag, "EventCenter is not initialized");
            } else {
                broadcastManager.sendBroadcast(event.getIntent());
            }
        }
        // Remove or disable the network configuration
        ConnectionManager mm = ConnectionManager.getInstance(mAppContext);
        if (mm.removeNetworkConfigAllowed(network)) {
            RecordUtils.logInfo(TAG, CLASS_NAME, "Disconnect initiated from ThemisProbeSM");
            StateMachine probeMachine = mOwner;
            // The flag is only set when the owner is the Themis probe machine, and it is set
            // before the configuration is removed.
            if (probeMachine instanceof ThemisProbeStateMachine) {
                ((ThemisProbeStateMachine) probeMachine).disconnectRequested = true;
            }
            mm.wifiManager.removeNetworkConfigOrDisable(network);
        }
        // post a new event to make ourselves stoppped;
        StateMachineEvent event = new StopProbeEvent();
        // Reuses this state's accumulator so the stop event carries the same diagnostics.
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    @Override
    public void onExit() {

    }
}
