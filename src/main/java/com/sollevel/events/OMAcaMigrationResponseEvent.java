/*
 * Event carrying one AcaMigrationManager.AcaResponseKind response, which the constructor stores as
 * given for listeners.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager;

public class OMAcaMigrationResponseEvent extends OMEvent
{
	public AcaMigrationManager.AcaResponseKind response;

	public OMAcaMigrationResponseEvent(AcaMigrationManager.AcaResponseKind response)
	{
		this.response = response;
	}
}
