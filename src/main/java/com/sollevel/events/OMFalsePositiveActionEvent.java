package com.sollevel.events;

/**
 * Event describing an action on the false positive network list
 *
 */
public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent
{
	/**
	 * Chooses whether the network is added to or removed from the list.
	 */
	public enum FalsePositiveAction
	{
		ADD, REMOVE
	}

	/**
	 * Defines what action to perform (add or remove network from false positive list)
	 */
	public FalsePositiveAction action;

	/**
	 * No constructor; senders fill these identifying fields directly.
	 */
	public String networkName;
	public String bssid;
	public String ssid;
	public String reason;
	public String details;
}
