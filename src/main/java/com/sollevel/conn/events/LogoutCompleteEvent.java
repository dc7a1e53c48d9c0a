/*
 * Connectivity event named LogoutCompleteEvent whose NetworkRequest2 payload holds only the
 * trigger and the requested network.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.NetworkRequest2;
import wifi.network.WiFiNetwork;

public class LogoutCompleteEvent extends ConnectivityEvent {

	public LogoutCompleteEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("LogoutCompleteEvent");

		mPayload = new NetworkRequest2(trigger, requestedNetwork);
	}
}
