package gis.auth.handler;

import app.statemachine2.StateMachine;

/**
 * State machine state for done authentication
 *
 */
public class DoneAuthenticatingState extends GisState {

    /**
     * Constructor
     *
     * @param stateMachine reference to the state machine
     */
    public DoneAuthenticatingState(StateMachine stateMachine) {
        // Fixed state name passed to BaseState.
        super("DoneAuthenticatingState", stateMachine);
    }
}
