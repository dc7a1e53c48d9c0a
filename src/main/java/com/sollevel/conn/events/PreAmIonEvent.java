/*
 * Connectivity event named PreAmIonEvent whose EntriesRequest payload holds the trigger, the
 * requested network and a persistence flag.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.EntriesRequest;
import wifi.network.WiFiNetwork;

public class PreAmIonEvent extends ConnectivityEvent {

	public PreAmIonEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("PreAmIonEvent");

		// The two-argument form passes false for the persistence flag.
		mPayload = new EntriesRequest(trigger, requestedNetwork, false);
	}

	public PreAmIonEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork, boolean persistent) {
		super("PreAmIonEvent");

		mPayload = new EntriesRequest(trigger, requestedNetwork, persistent);
	}
}
