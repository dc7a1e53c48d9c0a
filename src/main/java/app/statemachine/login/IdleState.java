package app.statemachine.login;

import app.statemachine2.State;
import app.statemachine2.StateMachine;

/**
 * This is the Idle state of the Themis Probe
 */
public class IdleState extends State {
    /**
     * Initial state. StartAmiOnEvent leaves it, and StopProbeEvent returns to it.
     */
    public IdleState(StateMachine machine) {
        super("themis.probe.IdleState", machine);
    }
}
