/*
 * Link state named ExitState that adds no behaviour of its own to State.
 */
package app.link.state;

import app.statemachine2.State;
import app.statemachine2.StateMachine;

public class ExitState extends State
{
    public ExitState(StateMachine machine)
    {
        super("ExitState", machine);
    }
}
