package com.sollevel.events;

import java.util.List;

/**
 * Manual Network Change performed by the user.
 * 
 */
public class OMManualNetworkChangeEvent extends OMConnectionAnalyticsBaseEvent
{
	/**
	 * Network names.
	 */
	public List<String> networkNames;
	
}
