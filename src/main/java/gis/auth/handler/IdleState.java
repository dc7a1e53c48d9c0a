/*
 * A named state with no behaviour beyond what GisState provides.
 */
package gis.auth.handler;

import app.statemachine2.StateMachine;

public class IdleState extends GisState
{
    public IdleState(StateMachine p_context)
    {
        super("IdleState", p_context);
    }
}
