package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Sent when the disassociation after a probe is done; returns the probe state machine to idle.
 */
public class StopProbeEvent extends StateMachineEvent {
    public StopProbeEvent()
    {
        super("themis.probe.StopProbeEvent");
    }
}
