/*
 * Event reporting a PreferenceType preference switched on or off.
 */
package com.sollevel.events;

/**
 * Event message to communicate preference change event details.
 * 
 */
public class OMPreferenceCheckedEvent extends OMEvent 
{
	
	public enum PreferenceType
	{
		NOTIFICATIONS,
		AUTO_CONNECT,
		FHIS_DEBUG_MODE,
		DS_DEBUG_MODE,
		BATTERY_OPTIMIZATION_WHITELIST
	}

	/**
	 * No constructor sets these, so callers assign them; left unset they stay null and false.
	 */
	public PreferenceType preferenceType;
	public boolean enabled;
	
	public PreferenceType getPreferenceType() {
		return preferenceType;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
