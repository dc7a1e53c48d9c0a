/*
 * On entry it reads the network from the state's LinkPayload and broadcasts a LINK_LOCAL
 * connection event for it; no further event is posted.
 */
package app.connection.states;

import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;
import app.link.payload.LinkPayload;
import app.wlan.types.ConnectionEventType;

public class LinkLocalState extends BaseConnectionState {

    public LinkLocalState(ConnectionManager sm) {
        super("LinkLocalState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        LinkPayload lp = (LinkPayload) mPayload;
        WiFiNetwork wn = lp.link;
        super.broadcastConnectionEvent(ConnectionEventType.LINK_LOCAL, wn);
    }
}
