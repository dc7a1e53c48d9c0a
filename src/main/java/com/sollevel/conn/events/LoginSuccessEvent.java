/*
 * Connectivity event named LoginSuccessEvent. It fills the same AuthRequest fields as
 * LoginFailedEvent, passing an operation code where that event passes an error code.
 */
package com.sollevel.conn.events;

import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.AuthRequest;

import java.util.List;

public class LoginSuccessEvent extends ConnectivityEvent {

	public LoginSuccessEvent(int operation, AccessType type, ConnectionTrigger trigger, wifi.network.WiFiNetwork network, List<Integer> failures, boolean hs20) {
		super("LoginSuccessEvent");

		mPayload = new AuthRequest(operation, type, trigger, network, failures, hs20);
	}
}
