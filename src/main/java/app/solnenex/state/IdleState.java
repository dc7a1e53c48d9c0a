/*
 * State with no behaviour beyond its base class, tagged "IdleState".
 */
package app.solnenex.state;

import app.statemachine2.StateMachine;

public class IdleState extends FhisBaseState
{

    public IdleState(StateMachine stateMachine)
    {
        super("IdleState", stateMachine);
    }
}
