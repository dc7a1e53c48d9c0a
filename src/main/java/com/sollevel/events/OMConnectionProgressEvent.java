package com.sollevel.events;

import app.diagnostics.accumulator.Accumulator;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

/**
 * Connection event carrying progress updates.
 *
 * Field descriptions are included in the super class.
 */
public class OMConnectionProgressEvent extends OMConnectionEvent {

    /**
     * Passes every argument to the base class in the same order; progressData becomes
     * analyticsData.
     */
    public OMConnectionProgressEvent(ConnectionEventType phase, PendingRequest result, ConnectionTrigger details, int errCode, Accumulator progressData, String name, String sessionId, Object extra)
    {
        super(phase, result, details, errCode, progressData, name, sessionId, extra);
    }
}
