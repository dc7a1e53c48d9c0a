package com.sollevel.events;

/**
 * Sent when the user has seen a notification of the SDK.
 */
public class OMUserNotifiedEvent extends OMEvent
{
}
