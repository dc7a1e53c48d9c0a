package com.sollevel.events;

/**
 * Asks the ACA controller to have the ACA credential issued again.
 */
public class OMRequestAcaReissueEvent extends OMEvent
{
}
