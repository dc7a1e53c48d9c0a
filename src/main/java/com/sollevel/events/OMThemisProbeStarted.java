package com.sollevel.events;

/**
 * Sent when a Themis probe starts on the current network.
 */
public class OMThemisProbeStarted extends OMEvent
{
}
