package com.sollevel.events;

/**
 * Base of the events sent on a change of the provisioned profile.
 */
public class OMProfileChangeEvent extends OMEvent
{
}
