package com.sollevel.events;

/**
 * Sent when the connectivity check service runs a check.
 */
public class OMConnectivityCheckEvent extends OMEvent
{
}
