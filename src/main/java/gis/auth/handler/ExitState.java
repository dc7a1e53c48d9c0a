package gis.auth.handler;

import app.statemachine2.StateMachine;

/**
 * Exit state for GIS state machine flows
 *
 */
public class ExitState extends GisState {

    /**
     * Constructor
     *
     * @param stateMachine reference to the state machine
     */
    public ExitState(StateMachine stateMachine) {
        // Fixed state name passed to BaseState.
        super("ExitState", stateMachine);
    }
}
