/*
 * Connectivity event named QoECheckEvent whose LimitedAuthRequest payload carries the operation,
 * trigger, access type, network and captive-portal check, with access type moved after trigger.
 */
package com.sollevel.conn.events;

import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.LimitedAuthRequest;
import wifi.network.WiFiNetwork;

public class QoECheckEvent extends ConnectivityEvent {

	public QoECheckEvent(int operation, ConnectionTrigger trigger, AccessType accessType, WiFiNetwork network, CaptivePortalCheck captivePortalCheck) {
		super("QoECheckEvent");

		mPayload = new LimitedAuthRequest(operation, trigger, accessType, network, captivePortalCheck);
	}
}
