/*
 * Event pairing a WiFiNetwork in status with a success flag, both final and set at construction.
 */
package com.sollevel.events;

import wifi.network.WiFiNetwork;

public class OMFindThemisStatusResultEvent extends OMEvent
{
    public final WiFiNetwork status;
    public final boolean success;

    public OMFindThemisStatusResultEvent(WiFiNetwork status, boolean success)
    {
        this.status = status;
        this.success = success;
    }

}
