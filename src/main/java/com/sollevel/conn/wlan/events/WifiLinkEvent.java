/*
 * Base for wifi link events: names the state machine event and wraps the network in a LinkPayload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.statemachine.StateMachineEvent;

import app.link.payload.LinkPayload;
import wifi.network.WiFiNetwork;

public abstract class WifiLinkEvent extends StateMachineEvent
{
	public WifiLinkEvent(String name, WiFiNetwork network)
	{
		super(name);
		mPayload = new LinkPayload(network);
	}
}
