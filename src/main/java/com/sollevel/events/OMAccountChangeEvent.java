/*
 * Account change event adding a notifyAccountChanged method on top of OMAccountEvent.
 */
package com.sollevel.events;

public class OMAccountChangeEvent extends OMAccountEvent
{

	public void notifyAccountChanged()
	{
	}
}
