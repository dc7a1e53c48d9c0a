package com.sollevel.events;

/**
 * Sent when the device's location providers are switched on or off.
 */
public class OMLocationProviderChangedEvent extends OMEvent
{
}
