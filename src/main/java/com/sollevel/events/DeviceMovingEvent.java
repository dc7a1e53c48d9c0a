package com.sollevel.events;

/**
 * Sent after each activity update with whether the device is now taken to be moving.
 */
public class DeviceMovingEvent extends OMEvent
{
	public boolean moving;

	public DeviceMovingEvent(boolean moving)
	{
		this.moving = moving;
	}
}
