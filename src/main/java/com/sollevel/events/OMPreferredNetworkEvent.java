package com.sollevel.events;

/**
 * OMEvent for setting a preferred network
 */
public class OMPreferredNetworkEvent extends OMEvent
{
    /**
     * Fields are public and unset until the sender assigns them.
     */
    public String ssid;
    public boolean autoJoin;
}
