/*
 * Runs one probe of a Wi-Fi network through the states Idle, AmIOn, LoggingIn, Disassociate and
 * Exit. createStates builds the states and initializeTransitionTable wires the events between
 * them. postThemisProbeEvent starts a run by posting StartAmiOnEvent with the shared accumulator,
 * and after that the states post the next events themselves. A DisassociateEvent from any state
 * leads to cleanup and back to Idle. shutdown broadcasts ABORTED or FAILED unless a
 * DisassociateEvent was accepted first, in which case reporting is left to DisassociateState.
 */
package app.themis.probe;

import android.content.Context;

import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;

import app.statemachine2.AnyState;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.statemachine.login.AmIOnState;
import app.statemachine.login.DisassociateState;
import app.statemachine.login.ExitState;
import app.statemachine.login.IdleState;
import app.statemachine.login.LoggingInState;
import app.events.EventCenter;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.wlan.types.AccessType;
import wifi.network.WiFiNetwork;

/**
 * Main state machine of the themis probe
 */

/**************************************************************************************
 *                            THEMIS PROBE STATE DIAGRAM
 *
 * $plantuml
 * IdleState --> AmIOnState : StartAmiOnEvent
 * AmIOnState --> LoggingInState : StartLoginEvent
 * AnyState --> DisassociateState: DisassociateEvent
 * DisassociateState --> IdleState: StopProbeEvent
 * $end
 *
 *************************************************************************************/
public class ThemisProbeStateMachine extends StateMachine {
    /**
     * Diagnostics tree passed in by the creator; it is attached to the start event and to the
     * shutdown broadcast.
     */
    public Accumulator mAccumulator;
    public WiFiNetwork mNetworkConfig = null;
    public AccessType mConnectionInfo;

    public IdleState mIdleState;
    public AmIOnState mAmiOnState;
    public LoggingInState mLoginState;
    public DisassociateState mDisAssociateState;
    public ExitState mExitState;
    public AnyState mAnyState;

    /**
     * Read by ProbeCompletionTask, which then posts a disassociate with false instead of true.
     */
    public boolean aborted = false; // indicates whether this probe has been aborted or not
    /**
     * Set by DisassociateState just before it removes or disables the network configuration.
     */
    public boolean disconnectRequested;
    /**
     * Cleared when a DisassociateEvent is accepted, so shutdown skips its ABORTED or FAILED
     * broadcast.
     */
    public boolean broadcastOnShutdown = true;

    public ThemisProbeStateMachine(Context context, WiFiNetwork netConfig, Accumulator accumulator, AccessType connInfo) {
        super(context, "ThemisProbeSM", "OM.ThemisProbeSM");

        mNetworkConfig = netConfig;
        mAccumulator = accumulator;
        mConnectionInfo = connInfo;
    }

    @Override
    public boolean onEvent(StateMachineEvent event) {
        if (event instanceof StartAmiOnEvent) {
            return true;
        }
        else if (event instanceof StartLoginEvent) {
            return true;
        }
        else if (event instanceof DisassociateEvent) {
            DisassociateEvent dEvent = (DisassociateEvent) event;
            broadcastOnShutdown = false;
            return true;
        }
        else if (event instanceof StopProbeEvent) {
            return true;
        }

        return false;
    }

    @Override
    public void createStates() {
        mIdleState = new IdleState(this);
        mAmiOnState = new AmIOnState(this);
        mLoginState = new LoggingInState(this);
        mDisAssociateState = new DisassociateState(this);
        mExitState = new ExitState(this);
        mAnyState = new AnyState(this);
    }

    @Override
    public app.statemachine2.State getFinalState() {
        return mExitState;
    }

    @Override
    public app.statemachine2.State getInitialState() {
        return mIdleState;
    }

    @Override
    public String getOwnerName() {
        return "ThemisProbeSM";
    }

    @Override
    public void initializeTransitionTable() {
        // Using AnyState as the source lets a DisassociateEvent end the run from whichever state
        // is current.
        addTransition(DisassociateEvent.class, mAnyState, mDisAssociateState);
        addTransition(StartAmiOnEvent.class, mIdleState, mAmiOnState);
        addTransition(StartLoginEvent.class, mAmiOnState, mLoginState);
        addTransition(StopProbeEvent.class, mDisAssociateState, mIdleState);
    }

    public void postThemisProbeEvent(ThemisProbeEvent event) {
        // only the third status value starts the Am-I-On check
        if (event.status.ordinal() == 2) {
            // The event's probe object must be a WiFiNetwork, else the cast throws; the connection
            // info comes from the constructor, not the event.
            StartAmiOnEvent startEvent = new StartAmiOnEvent((WiFiNetwork)event.probe, mConnectionInfo);
            startEvent.mAccumulator = mAccumulator;
            LeafAccumulator startTime = new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis()));
            mAccumulator.addChild(startTime);
            StateMachineEvent startThemisThread = startEvent;
            long delay = 0;
            int requestId = MY_EVENT;
            // Posted with no delay under the MY_EVENT request id.
            postEvent(startThemisThread, delay, requestId);
        }
    }

    @Override
    public void shutdown() {
        if (broadcastOnShutdown) {
            OMThemisProbeEvent event = new OMThemisProbeEvent(mNetworkConfig, mConnectionInfo, mAccumulator);
            // Shutting down outside Idle means the run was cut short, so it reports ABORTED; in
            // Idle it reports FAILED.
            if (mCurrentState != mIdleState) {
                event.state = OMThemisProbeEvent.ProbeState.ABORTED;
            } else {
                event.state = OMThemisProbeEvent.ProbeState.FAILED;
            }

            EventCenter.getInstance().broadcast(event);
        }
        super.shutdown();
    }
}
