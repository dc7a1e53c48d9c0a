/*
 * Immutable holder of two strings, mTicketId and mDeviceId, set once by the constructor and read
 * through getters.
 */
package com.fendatro.smartconnect.log;

public class SMCLogInfo {
    public final String mTicketId;
    public final String mDeviceId;

    public SMCLogInfo(String ticketId, String deviceId) {
        mTicketId = ticketId;
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getTicketId() {
        return mTicketId;
    }
}
