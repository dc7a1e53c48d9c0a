package com.sollevel.events;

import android.annotation.SuppressLint;

import app.diagnostics.accumulator.Accumulator;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;

/**
 * The class is Parcelable through OMEvent but declares no CREATOR of its own, hence the lint
 * suppression.
 */
@SuppressLint("ParcelCreator")
/**
 * Base class for connection events, essentially data that gets used by subclasses.
 */
public class OMConnectionEvent extends OMEvent
{

	/**
	 * Name for what this occurence is
	 */
	public final String connectionName;
	/**
	 * Define what kind of event this is
	 */
	public final ConnectionEventType connectionPhase;
	/**
	 * Request details
	 */
	public final PendingRequest connectionResult;
	/**
	 * Trigger details
	 */
	public final ConnectionTrigger connectionDetails;
	/**
	 * Status of the connection (at some level of phase)
	 */
	public final NetworkTransport connectionStatus;
	/**
	 * Core analytics data
	 */
	public final Accumulator analyticsData;
	/**
	 * A generic event specific error code
	 */
	public final int errorCode;

	public final String baseSessionId;

	public final Object extra;

	/**
	 * Parameter names differ from the fields: phase, result, details, data and name fill
	 * connectionPhase, connectionResult, connectionDetails, analyticsData and connectionName.
	 */
	public OMConnectionEvent(ConnectionEventType phase, PendingRequest result, ConnectionTrigger details,
			int errCode, Accumulator data, String name, String sessionId, Object extra)
	{
		this.connectionPhase = phase;
		this.connectionResult = result;
		this.connectionDetails = details;
		// Derived from the pending request; with a null result it falls back to
		// NetworkTransport.Undefined rather than throwing.
		this.connectionStatus = this.connectionResult != null ? this.connectionResult.request : NetworkTransport.Undefined;
		this.errorCode = errCode;
		this.analyticsData = data;
		this.connectionName = name;
		this.baseSessionId = sessionId;
		this.extra = extra;
	}

	public String getBaseSessionId()
	{
		return this.baseSessionId;
	}
}
