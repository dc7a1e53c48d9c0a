/*
 * Link state named LinkDisconnectedState that, on entry, posts a LinkDisconnectDoneEvent for the
 * network carried by its payload.
 */
package app.link.state;

import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;

import app.link.payload.LinkPayload;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import wifi.network.WiFiNetwork;

public class LinkDisconnectedState extends State
{
    public LinkDisconnectedState(StateMachine machine)
    {
        super("LinkDisconnectedState", machine);
    }
    @Override
    public void onEnter() {
        // A payload that is not a LinkPayload, including no payload at all, yields a null network
        // in the posted event.
        WiFiNetwork link = (mPayload instanceof LinkPayload) ? ((LinkPayload)mPayload).link : null;
        super.postEvent(new LinkDisconnectDoneEvent(link));
    }

    @Override
    public void onExit() {

    }
}
