/*
 * Reports a finished speed test: its stats, mode, whether it was forced, the pending request it
 * served, a status code and start and end times, all final and set once in the constructor.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

import app.connection.PendingRequest;

/**
 * OM Event to indicate the completion of a speed test
 */
public class OMSpeedTestCompleteEvent extends OMEvent
{
    public final SMCSpeedTestStats stats;
    public final ISMCPreferenceProfile.EnumSpeedTestMode mode;
    public final boolean forced;
    public final PendingRequest connectionType;
    public final int statusCode;

    /**
     * Both times are stored exactly as the caller passes them, so endTime minus startTime gives
     * the test duration in whatever unit the caller used.
     */
    public final long startTime;
    public final long endTime;

    /**
     * The parameter order differs from the field order: forced comes before mode, so callers must
     * pass the boolean second and the mode third.
     */
    public OMSpeedTestCompleteEvent(SMCSpeedTestStats stats,
            boolean forced,
            ISMCPreferenceProfile.EnumSpeedTestMode mode,
            PendingRequest connectionType,
            long startTime,
            long endTime,
            int statusCode)
    {
        this.stats = stats;
        this.mode = mode;
        this.forced = forced;
        this.connectionType = connectionType;
        this.endTime = endTime;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
