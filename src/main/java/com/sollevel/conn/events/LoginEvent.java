/*
 * Connectivity event named LoginEvent. Its AmIonRequest payload has the same shape as the payloads
 * of the captcha-launch and Themis-wait events.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.AmIonRequest;
import net.rentarex.TokenRequest;
import wifi.network.WiFiNetwork;

public class LoginEvent extends ConnectivityEvent {

	public LoginEvent(ConnectionTrigger trigger, WiFiNetwork network, TokenRequest token) {
		super("LoginEvent");

		mPayload = new AmIonRequest(trigger, network, token);
	}
}
