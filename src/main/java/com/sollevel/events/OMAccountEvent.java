package com.sollevel.events;

/**
 * Base of the account events.
 */
public class OMAccountEvent extends OMEvent
{
}
