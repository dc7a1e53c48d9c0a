/*
 * Connectivity event named MdsDisconnectedEvent. Its MdsNetworkRequest payload has the same shape
 * as MdsConnectedEvent's, so handlers tell the two apart by event type.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.zallalio.MdsNetwork;
import net.zallalio.request.MdsNetworkRequest;

public class MdsDisconnectedEvent extends ConnectivityEvent {

	public MdsDisconnectedEvent(ConnectionTrigger trigger, MdsNetwork network) {
		super("MdsDisconnectedEvent");

		mPayload = new MdsNetworkRequest(trigger, network);
	}
}
