package com.sollevel.events;

/**
 * OMEvent telling whether probes may be sent.
 */
public class OMProbeEligibleEvent extends OMEvent {
    /**
     * Final, so one event carries one fixed answer for its lifetime.
     */
    public final boolean eligible;

    public OMProbeEligibleEvent(boolean eligible) {
        this.eligible = eligible;
    }
}
