package gis.auth.handler;

import app.statemachine2.StateMachine;

/**
 * State with a caller-supplied name
 *
 */
public class NamedAuthState extends GisState {

    /**
     * Constructor
     *
     * @param stateName name for the state
     * @param stateMachine reference to the state machine
     */
    public NamedAuthState(String stateName, StateMachine stateMachine) {
        // The caller's name is passed to BaseState unchanged.
        super(stateName, stateMachine);
    }
}
