package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

import gis.auth.payload.ProtocolsPayload;

/**
 * Event containing the params necessary to perform logoff of the GIS protocol.
 *
 */
public class LogoffEvt extends StateMachineEvent {
    /**
     * The logoff URL and the extra parameters are wrapped together in a ProtocolsPayload.
     */
    public LogoffEvt(String logoffURL, String[] vblParam) {
        super("LogoffEvt");
        mPayload = new ProtocolsPayload(logoffURL, vblParam);
    }
}
