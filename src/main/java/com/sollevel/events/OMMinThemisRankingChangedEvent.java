package com.sollevel.events;

/**
 * Sent when the minimum Themis ranking changes; the network list is ranked again.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent
{
}
