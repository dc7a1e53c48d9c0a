/*
 * Connectivity event named WalledGardenEvent that holds a SimpleRequest payload, built with or
 * without a persistence flag. A setter records whether the network is behind a captive portal.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.EntriesRequest;
import net.rentarex.SimpleRequest;
import wifi.network.WiFiNetwork;

public class WalledGardenEvent extends ConnectivityEvent {
	public void setBehindCaptivePortal(boolean behindCaptivePortal)
	{
		// Dispatches on the payload's runtime type; for any other payload type, or a null payload,
		// nothing is set.
		if (mPayload instanceof SimpleRequest)
		{
			// SimpleRequest keeps the flag in its retry field; EntriesRequest uses a setter.
			SimpleRequest request = (SimpleRequest)mPayload;
			request.retry = behindCaptivePortal;
		}
		else if (mPayload instanceof EntriesRequest)
		{
			EntriesRequest request = (EntriesRequest)mPayload;
			request.setBehindCaptivePortal(behindCaptivePortal);
		}
	}

	public WalledGardenEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("WalledGardenEvent");

		mPayload = new SimpleRequest(trigger, requestedNetwork);
	}

	public WalledGardenEvent(boolean persistent, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("WalledGardenEvent");

		// The persistent flag reaches SimpleRequest through its three-argument constructor, while
		// the two-argument form above leaves it to SimpleRequest.
		mPayload = new SimpleRequest(persistent, trigger, requestedNetwork);
	}
}
