package gis.auth.handler;

import app.statemachine2.StateMachine;

/**
 * State machine state for done captcha authentication
 *
 */
public class CaptchaDoneState extends GisState {

    /**
     * Constructor
     *
     * @param stateMachine reference to the state machine
     */
    public CaptchaDoneState(StateMachine stateMachine) {
        // The name keeps its trailing colon and space as written.
        super("CaptchaDoneState: ", stateMachine);
    }
}
