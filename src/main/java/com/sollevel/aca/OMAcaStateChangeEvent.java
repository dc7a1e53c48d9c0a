/*
 * Event pairing a kind of state change with the AcaResponse and IpAssignment given to its
 * constructor. All three are public fields, and getPayload returns that same payload field.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

import aca.registration.AcaResponse;
import app.wlan.types.IpAssignment;

public class OMAcaStateChangeEvent extends OMEvent
{
	public static enum StateChangeType {
		aca_success,
		aca_deactivated,
		aca_user_suspended_deactivated,
		reverted_to_manual_assigned,
		aca_reissue_success

	}
	public AcaResponse payload;
	public StateChangeType stateType;
	public IpAssignment detail;
	public OMAcaStateChangeEvent (StateChangeType stateType, AcaResponse payload, IpAssignment detail) {
		this.payload = payload;
		this.stateType = stateType;
		this.detail = detail;
	}
	public AcaResponse getPayload() {
		return payload;
	}
}
