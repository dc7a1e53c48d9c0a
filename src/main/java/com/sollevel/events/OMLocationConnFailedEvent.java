package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * Sent when the connection to the Google Play location service fails.
 */
public class OMLocationConnFailedEvent extends OMEvent
{
	public ConnectionResult result;

	public OMLocationConnFailedEvent(ConnectionResult result)
	{
		this.result = result;
	}
}
