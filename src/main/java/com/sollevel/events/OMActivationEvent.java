package com.sollevel.events;

import app.wlan.types.ActivationMode;

// Activation mode state change event
public class OMActivationEvent extends OMProfileChangeEvent
{
	// Activation mode state
	public final ActivationMode activationState;
	// Enabled/Deactivation instruction
	public final boolean enabled;
	// Current active or Inactive
	public final boolean active;

	/**
	 * All three values are final and fixed here: enabled is the instruction, active the current
	 * state.
	 */
	public OMActivationEvent(ActivationMode activationState, boolean enabled, boolean active)
	{
		this.activationState = activationState;
		this.enabled = enabled;
		this.active = active;
	}
}
