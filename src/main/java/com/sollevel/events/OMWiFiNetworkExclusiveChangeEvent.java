package com.sollevel.events;

/**
 * OM Event for when exclusive & selected network has changed
 *
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent
{
    /**
     * Both fields stay null and false until the sender sets them.
     */
    public String ssid;
    public boolean exclusive;
}
