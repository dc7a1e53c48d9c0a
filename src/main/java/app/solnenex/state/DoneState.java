package app.solnenex.state;

import app.statemachine2.StateMachine;

/**
 * State the FHIS machine rests in after a failed or finished login.
 */
public class DoneState extends FhisBaseState
{

    public DoneState(StateMachine stateMachine)
    {
        super("DoneState", stateMachine);
    }
}
