/*
 * Link state named LinkDisconnectingState whose enter and exit hooks are empty. Only its timeout
 * acts: it logs an error and posts a LinkDisconnectedEvent for the payload's network.
 */
package app.link.state;

import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;

import app.link.payload.LinkPayload;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;

/**
 *  @class LinkDisconnectingState
 */
public class LinkDisconnectingState extends State {
    public LinkDisconnectingState(StateMachine machine)
    {
        super("LinkDisconnectingState", machine);
    }
    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {

    }

    @Override
    public void onTimeout()
    {
        ConnectionLogger.error(TAG, "timeout for LinkDisconnectingState state, posting Disconnected");
        // The payload is cast without a type check, so it must be a LinkPayload when the timeout
        // fires.
        WiFiNetwork link = ((LinkPayload)mPayload).link;
        super.postEvent(new LinkDisconnectedEvent(link));
    }
}
