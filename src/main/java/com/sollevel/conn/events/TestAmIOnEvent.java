/*
 * Connectivity event named TestAmIOnEvent whose EntryListRequest payload holds the AmIOn entries,
 * the trigger and the requested network, with false as the final flag.
 */
package com.sollevel.conn.events;

import app.device.state.AmIOnEntry;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.EntryListRequest;
import wifi.network.WiFiNetwork;

import java.util.List;

public class TestAmIOnEvent extends ConnectivityEvent {

	public TestAmIOnEvent(List<AmIOnEntry> entries, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("TestAmIOnEvent");

		mPayload = new EntryListRequest(entries, trigger, requestedNetwork, false);
	}
}
