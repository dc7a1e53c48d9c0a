/*
 * Initial state, and the one a failed attempt returns to.
 */
package app.auth.flt1.state;

import app.statemachine2.StateMachine;

public class IdleState extends AuthState {
    public IdleState(StateMachine stateMachine) {
        super("IdleState", stateMachine);
    }
}
