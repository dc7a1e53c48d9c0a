/*
 * Event pairing a NetworkCollection with a NetworkEventType that tells why it was sent: a finished
 * scan, a connection status update, an assessment update or a completed provisioning.
 */
package com.sollevel.events;

import app.network.NetworkCollection;

public class OMAvailableNetworksEvent extends OMEvent
{

	/*
	 * Why did we get this event
	 */
	public enum NetworkEventType
	{
		ScanCompleted,
		ConnectionStatusUpdate,
		AssessmentUpdate,
		ProvisionCompleted
	}

	public final NetworkCollection networks;
	public final NetworkEventType eventType;

	public OMAvailableNetworksEvent(NetworkCollection networks, NetworkEventType eventType)
	{
		this.networks = networks;
		this.eventType = eventType;
	}
}
