package com.sollevel.events;

/** 
 * Event message for battery status/level update and receiver battery change messages
 * 
 *
 */
public class OMBatteryStatusEvent extends OMEvent 
{
	
	/**
	 * The type of update received, due to a battery change or power save mode setting on device 
	 */
	public enum UpdateType 
	{
		STATUS_UPDATE, POWER_SAVE_MODE
	}
	
	/**
	 * Only the fields of the matching constructor are meaningful; the others keep their defaults
	 * of false or 0.
	 */
	public final UpdateType updateType;
	public boolean powerSaveMode;

	public boolean charging;
	public float level;
	public int status;
	public int plugged;
	public int health;
	public int temperature;

	/**
	 * Argument order puts temperature before plugged and health, unlike the field order.
	 */
	public OMBatteryStatusEvent(boolean charging, float level, int status,
			int temperature, int plugged, int health)
	{
		this.charging = charging;
		this.level = level;
		this.status = status;
		this.plugged = plugged;
		this.health = health;
		this.temperature = temperature;
		this.updateType = UpdateType.STATUS_UPDATE;
	}
	
	/**
	 * Example: new OMBatteryStatusEvent(true) gives POWER_SAVE_MODE with level 0.0 and charging
	 * false.
	 */
	public OMBatteryStatusEvent(boolean isPowerSaveMode)
	{
		this.powerSaveMode = isPowerSaveMode;
		this.updateType = UpdateType.POWER_SAVE_MODE;
	}
	
	public UpdateType getUpdateType()
	{
		return updateType;
	}

	public boolean isCharging() {
		return charging;
	}
}
