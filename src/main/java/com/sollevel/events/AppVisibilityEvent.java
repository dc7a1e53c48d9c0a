package com.sollevel.events;

/**
 * Event message for a change of the app's visibility.
 */
public class AppVisibilityEvent extends OMEvent {

	/**
	 * Stores if an app transition from background to foreground or from foreground to background
	 */
	public boolean visible;

}
