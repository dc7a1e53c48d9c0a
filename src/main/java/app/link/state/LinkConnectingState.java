/*
 * Link state named LinkConnectingState that only writes a log line through ConnectionLogger when
 * the machine enters it and when it leaves. Both calls use the TAG from the State base.
 */
package app.link.state;

import app.statemachine2.State;
import app.statemachine2.StateMachine;
import logging.connection.ConnectionLogger;

/**
 *  @class LinkConnectingState
 */
public class LinkConnectingState extends State {
    public LinkConnectingState(StateMachine machine)
    {
        super("LinkConnectingState", machine);
    }
    @Override
    public void onEnter() {
        ConnectionLogger.info(TAG, "Entering LinkConnectingState state");
    }

    @Override
    public void onExit() {
        ConnectionLogger.info(TAG, "Exiting LinkConnectingState state");
    }
}
