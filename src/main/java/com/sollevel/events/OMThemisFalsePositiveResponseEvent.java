/*
 * Carries the WiFiNetwork that a false-positive response refers to, fixed at construction in a
 * final field.
 */
package com.sollevel.events;

import wifi.network.WiFiNetwork;

public class OMThemisFalsePositiveResponseEvent extends OMEvent
{
    public final WiFiNetwork request;

    public OMThemisFalsePositiveResponseEvent(WiFiNetwork request) {
        this.request = request;
    }
}
