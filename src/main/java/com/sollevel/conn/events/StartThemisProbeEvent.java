/*
 * Connectivity event named StartThemisProbeEvent that wraps an insertion-ordered set of probe
 * candidates in a CertificateSet payload.
 */
package com.sollevel.conn.events;

import app.themis.probe.ProbeCandidate;
import net.rentarex.CertificateSet;

import java.util.LinkedHashSet;

public class StartThemisProbeEvent extends ConnectivityEvent {

	public StartThemisProbeEvent(LinkedHashSet<ProbeCandidate> requestedNetwork) {
		super("StartThemisProbeEvent");

		mPayload = new CertificateSet(requestedNetwork);
	}
}
