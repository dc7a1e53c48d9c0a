/*
 * Link state named LinkConnectedState whose enter and exit hooks are overridden with empty bodies,
 * so neither one does anything.
 */
package app.link.state;

import app.statemachine2.State;
import app.statemachine2.StateMachine;

public class LinkConnectedState extends State{
    public LinkConnectedState(StateMachine machine)
    {
        super("LinkConnectedState", machine);
    }
    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {

    }
}
