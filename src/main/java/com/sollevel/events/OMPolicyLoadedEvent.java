package com.sollevel.events;

/**
 * Sent when the connection manager policies have been (re)loaded.
 */
public class OMPolicyLoadedEvent extends OMEvent
{
}
