/*
 * Link state named LinkInitiatedState that only writes a log line through ConnectionLogger when
 * the machine enters it and when it leaves. Both calls use the TAG from the State base.
 */
package app.link.state;

import app.statemachine2.State;
import app.statemachine2.StateMachine;
import logging.connection.ConnectionLogger;

/**
 *  @class LinkInitiatedState
 */
public class LinkInitiatedState extends State {

    public LinkInitiatedState(StateMachine machine)
    {
        super("LinkInitiatedState", machine);
    }

    @Override
    public void onEnter() {
        ConnectionLogger.info(TAG, "Entered LinkInitiatedState");
    }

    @Override
    public void onExit() {
        ConnectionLogger.info(TAG, "Exit LinkInitiatedState");
    }
}
