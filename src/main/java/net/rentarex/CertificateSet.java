/*
 * State payload holding an ordered set of probe candidates; the constructor copies the given set
 * into a new LinkedHashSet that keeps its iteration order.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.themis.probe.ProbeCandidate;
import app.statemachine2.StatePayload;

import java.util.LinkedHashSet;

public class CertificateSet extends StatePayload {

    public LinkedHashSet<ProbeCandidate> certificates;

    public CertificateSet(@NonNull final LinkedHashSet<ProbeCandidate> newCertificates) {
        certificates = new LinkedHashSet<>();
        // Because of the copy, later changes to the caller's set do not affect this payload.
        certificates.addAll(newCertificates);
    }
}
