/*
 * Link state named ObtainingIPState that adds no behaviour of its own to State.
 */
package app.link.state;

import app.statemachine2.State;
import app.statemachine2.StateMachine;

public class ObtainingIPState extends State
{
    public ObtainingIPState(StateMachine machine)
    {
        super("ObtainingIPState", machine);
    }
}
