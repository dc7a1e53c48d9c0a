package com.sollevel.events;

/**
 * Sent when a user authorization check has been done; SQM writes an auth-check record.
 */
public class OMAuthCheckedEvent extends OMEvent
{
}
