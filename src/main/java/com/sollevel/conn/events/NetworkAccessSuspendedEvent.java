/*
 * Connectivity event named NetworkAccessSuspendedEvent. It builds the same EntryListRequest as
 * TestAmIOnEvent, but passes true as the last argument where that event passes false.
 */
package com.sollevel.conn.events;

import app.device.state.AmIOnEntry;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.EntryListRequest;
import wifi.network.WiFiNetwork;

import java.util.List;

public class NetworkAccessSuspendedEvent extends ConnectivityEvent {

	public NetworkAccessSuspendedEvent(List<AmIOnEntry> entries, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("NetworkAccessSuspendedEvent");

		mPayload = new EntryListRequest(entries, trigger, requestedNetwork, true);
	}
}
