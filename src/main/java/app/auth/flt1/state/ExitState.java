/*
 * Final state, reached on ExitEvt; it only sets its name.
 */
package app.auth.flt1.state;

import app.statemachine2.StateMachine;

public class ExitState extends AuthState {
    public ExitState(StateMachine stateMachine) {
        super("ExitState", stateMachine);
    }
}
