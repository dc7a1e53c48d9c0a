/*
 * Event wrapping an AcaResponse, which the constructor stores in a public, reassignable field.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

import aca.registration.AcaResponse;

public class OMAcaMigrationRecordingEvent extends OMEvent {
	public AcaResponse payload;
	
	public OMAcaMigrationRecordingEvent (AcaResponse payload) {
		this.payload = payload;
	}
}
