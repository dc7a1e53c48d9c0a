/*
 * Describes one step of a VPN session: the first constructor builds a START event with session
 * info, and the second builds an UPDATE or END event with traffic counters.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;

public class OMVpnActionEvent extends OMEvent
{
    public final VpnAction action;
    public SMCVpnInfo vpnInfo;
    public String sessionId;
    public double rxBytes;
    public double txBytes;
    public double durationMs;
    public boolean connected = false;

    /**
     * The traffic counters and duration stay at zero on a START event.
     */
    public OMVpnActionEvent( SMCVpnInfo info, boolean connected, String sessionId )
    {
        this.vpnInfo = info;
        this.connected = connected;
        this.sessionId = sessionId;
        this.action = VpnAction.START;
    }

    /**
     * end set to true yields END and false yields UPDATE; vpnInfo and sessionId stay null and
     * connected stays false.
     */
    public OMVpnActionEvent( double rxBytes, double txBytes, double durationMs, boolean end )
    {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.durationMs = durationMs;

        action = end ? VpnAction.END : VpnAction.UPDATE;
    }

    public enum VpnAction
    {
        START, UPDATE, END
    }
}
