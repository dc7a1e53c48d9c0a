package com.sollevel.events;

/**
 * Sent once a month on the first successful on-net connection; date is the month ("MMM-yy").
 */
public class OMMonthlyOnNetEvent extends OMEvent
{
	public String date;

	public OMMonthlyOnNetEvent(String date)
	{
		this.date = date;
	}
}
