package com.sollevel.events;

import wifi.network.WiFiNetwork;

/**
 * Event message to indicate that connection attempts should be held off.
 * 
 */
public class OMIgnoreConnectEvent extends OMEvent
{
    /**
     * Set by the sender after construction; there is no constructor.
     */
    public WiFiNetwork network;
}
