/*
 * Connection analytics event whose constructor takes an AnalyticsType, INR or FHIS, and an
 * Accumulator.
 */
package com.sollevel.events;

import app.diagnostics.accumulator.Accumulator;

public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent
{
	public enum AnalyticsType
	{
		INR, FHIS
	}

	public OMConnectionAnalyticsEvent(AnalyticsType type, Accumulator data)
	{
	}
}
