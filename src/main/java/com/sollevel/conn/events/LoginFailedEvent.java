/*
 * Connectivity event named LoginFailedEvent whose AuthRequest payload carries the error code,
 * access type, trigger, network, failure list and hs20 flag, the same payload type
 * LoginSuccessEvent uses.
 */
package com.sollevel.conn.events;

import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.AuthRequest;
import wifi.network.WiFiNetwork;

import java.util.List;

public class LoginFailedEvent extends ConnectivityEvent {

	public LoginFailedEvent(int error, AccessType type, ConnectionTrigger trigger, WiFiNetwork network, List<Integer> failures, boolean hs20) {
		super("LoginFailedEvent");

		mPayload = new AuthRequest(error, type, trigger, network, failures, hs20);
	}
}
