package com.sollevel.events;

/**
 * Sent when the collected logs are zipped and ready to upload.
 */
public class OMUploadLogsEvent extends OMEvent
{
}
