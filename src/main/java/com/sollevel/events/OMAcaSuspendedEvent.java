package com.sollevel.events;

/**
 * Sent when the ACA registration server reports the registration as suspended.
 */
public class OMAcaSuspendedEvent extends OMEvent
{
}
