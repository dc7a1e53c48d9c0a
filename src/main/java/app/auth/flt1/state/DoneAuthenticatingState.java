/*
 * Target state of a successful attempt; it only sets its name and, unlike the others, is built on
 * GisState.
 */
package app.auth.flt1.state;

import gis.auth.handler.GisState;
import app.statemachine2.StateMachine;

public class DoneAuthenticatingState extends GisState {
    public DoneAuthenticatingState(StateMachine stateMachine) {
        super("DoneAuthenticatingState", stateMachine);
    }
}
