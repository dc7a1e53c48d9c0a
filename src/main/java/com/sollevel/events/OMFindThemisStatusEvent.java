/*
 * Event carrying a single WiFiNetwork in its final status field, set at construction.
 */
package com.sollevel.events;

import wifi.network.WiFiNetwork;

public class OMFindThemisStatusEvent extends OMEvent
{
    public final WiFiNetwork status;

    public OMFindThemisStatusEvent(WiFiNetwork status)
    {
        this.status = status;
    }

}
