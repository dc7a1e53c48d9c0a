package com.sollevel.events;

import app.provision.ProvisionManager.ProvisionResult;
import app.provision.ProvisionManager.ProvisionState;

/**
 * State and result of a provisioning step; upgradeFlow is set when a profile is purged on an
 * upgrade.
 */
public class OMProvisionEvent extends OMEvent
{
	public ProvisionState provisionState;
	public ProvisionResult provisionResult;
	public boolean forceAutoConnect;
	public boolean upgradeFlow;
	public boolean provisionResumed;

	public OMProvisionEvent(ProvisionState provisionState, ProvisionResult provisionResult,
			boolean forceAutoConnect, boolean upgradeFlow)
	{
		this.provisionState = provisionState;
		this.provisionResult = provisionResult;
		this.forceAutoConnect = forceAutoConnect;
		this.upgradeFlow = upgradeFlow;
	}
}
