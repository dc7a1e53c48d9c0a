/*
 * Connection event for a result, passing every argument unchanged to OMConnectionEvent.
 */
package com.sollevel.events;

import app.diagnostics.accumulator.Accumulator;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

public class OMConnectionResultEvent extends OMConnectionEvent
{

	public OMConnectionResultEvent(ConnectionEventType phase, PendingRequest result, ConnectionTrigger details,
			int errCode, Accumulator resultData, String name, String sessionId, Object extra)
	{
		// The base derives connectionStatus from result.request, or uses
		// NetworkTransport.Undefined when result is null.
		super(phase, result, details, errCode, resultData, name, sessionId, extra);
	}

}
