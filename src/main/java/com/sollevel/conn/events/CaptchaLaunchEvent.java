/*
 * Connectivity event that packs network, trigger and token into an AmIonRequest, reordering them
 * to the trigger, network, token order that constructor takes.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.AmIonRequest;
import net.rentarex.TokenRequest;
import wifi.network.WiFiNetwork;

public class CaptchaLaunchEvent extends ConnectivityEvent {

	public CaptchaLaunchEvent(WiFiNetwork network, ConnectionTrigger trigger,
			TokenRequest token) {
		super("CaptchaLaunchEvent");

		mPayload = new AmIonRequest(trigger, network, token);
	}
}
