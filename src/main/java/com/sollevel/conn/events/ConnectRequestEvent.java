/*
 * Connectivity event named ConnectRequestEvent whose CredentialsRequest payload holds the trigger,
 * the pending request and the CredentialInfo passed in as network.
 */
package com.sollevel.conn.events;

import app.connection.CredentialInfo;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.CredentialsRequest;

public class ConnectRequestEvent extends ConnectivityEvent {

	public ConnectRequestEvent(ConnectionTrigger trigger, PendingRequest request, CredentialInfo network) {
		super("ConnectRequestEvent");

		mPayload = new CredentialsRequest(trigger, request, network);
	}
}
