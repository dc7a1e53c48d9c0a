/*
 * Connectivity event named ConnectionFailedEvent whose ChannelRequest payload holds the failure
 * reason, the trigger and the requested network.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import app.wlan.types.WifiFailureReason;
import net.rentarex.ChannelRequest;
import wifi.network.WiFiNetwork;

public class ConnectionFailedEvent extends ConnectivityEvent {

	public ConnectionFailedEvent(WifiFailureReason reason, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("ConnectionFailedEvent");

		mPayload = new ChannelRequest(reason, trigger, requestedNetwork);
	}

	/**
	 * Variant that also forwards the forceSuspend and cpCheck flags to ChannelRequest. The
	 * three-argument constructor does not pass them, so they are left to ChannelRequest's shorter
	 * constructor.
	 */
	public ConnectionFailedEvent(WifiFailureReason reason, ConnectionTrigger trigger, WiFiNetwork requestedNetwork, boolean forceSuspend, boolean cpCheck) {
		super("ConnectionFailedEvent");

		mPayload = new ChannelRequest(reason, trigger, requestedNetwork, forceSuspend, cpCheck);
	}
}
