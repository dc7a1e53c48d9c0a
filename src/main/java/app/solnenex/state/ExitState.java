package app.solnenex.state;

import app.statemachine2.StateMachine;

/**
 * Final state of the FHIS state machine.
 */
public class ExitState extends FhisBaseState
{

    public ExitState(StateMachine stateMachine)
    {
        super("ExitState", stateMachine);
    }
}
