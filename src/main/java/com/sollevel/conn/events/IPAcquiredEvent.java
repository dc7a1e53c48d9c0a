/*
 * Connectivity event named IPAcquiredEvent whose AliasedRequest payload bundles the trigger, the
 * requested network, the connected BSSID string and the DhcpInfo2 passed to the constructor.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.AliasedRequest;
import wifi.network.DhcpInfo2;
import wifi.network.WiFiNetwork;

public class IPAcquiredEvent extends ConnectivityEvent {

	public IPAcquiredEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork,
			String connectedBSSID, DhcpInfo2 dhcpInfo) {
		super("IPAcquiredEvent");

		mPayload = new AliasedRequest(trigger, requestedNetwork, connectedBSSID, dhcpInfo);
	}
}
