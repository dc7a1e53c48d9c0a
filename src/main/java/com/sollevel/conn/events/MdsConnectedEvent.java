/*
 * Connectivity event named MdsConnectedEvent that wraps the trigger and the MdsNetwork in an
 * MdsNetworkRequest payload.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.zallalio.MdsNetwork;
import net.zallalio.request.MdsNetworkRequest;

public class MdsConnectedEvent extends ConnectivityEvent {

	public MdsConnectedEvent(ConnectionTrigger trigger, MdsNetwork network) {
		super("MdsConnectedEvent");

		mPayload = new MdsNetworkRequest(trigger, network);
	}
}
