package app.statemachine.login;

import app.statemachine2.State;
import app.statemachine2.StateMachine;

/**
 * This is the exit state of the Themis probe.
 *
 */
public class ExitState extends State {
    /**
     * Returned as the final state, though no transition in the table leads here.
     */
    public ExitState(StateMachine machine) {
        super("themis.probe.ExitState", machine);
    }
}
