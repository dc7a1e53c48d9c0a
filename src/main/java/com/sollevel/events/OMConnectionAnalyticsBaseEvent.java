package com.sollevel.events;

/**
 * Base of the events that carry connection analytics data.
 */
public class OMConnectionAnalyticsBaseEvent extends OMEvent
{
}
