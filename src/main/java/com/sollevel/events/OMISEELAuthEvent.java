package com.sollevel.events;

/**
 * Carries an iSEEL NAI and its password to be cached by the iSEEL access helper.
 */
public class OMISEELAuthEvent extends OMEvent
{
	public String naiString;
	public String password;
	public boolean calledOnAppBoot;

	public OMISEELAuthEvent(String naiString, String password, boolean calledOnAppBoot)
	{
		this.naiString = naiString;
		this.password = password;
		this.calledOnAppBoot = calledOnAppBoot;
	}
}
