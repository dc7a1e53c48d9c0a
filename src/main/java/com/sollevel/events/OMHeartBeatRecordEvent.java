package com.sollevel.events;

/**
 * Sent by the heartbeat alarm and job; Demeter writes a heartbeat record.
 */
public class OMHeartBeatRecordEvent extends OMEvent
{
}
