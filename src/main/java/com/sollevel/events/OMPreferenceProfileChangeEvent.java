package com.sollevel.events;

/**
 * Sent when the active preference profile changes.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent
{
}
