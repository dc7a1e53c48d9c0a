/*
 * Holds the current preferred network names: the first getInstance call loads them from
 * ApplicationPrefs, and a listener subscribed at construction replaces the list whenever a
 * preferred networks event arrives.
 */
package app.config;

import android.content.Context;

import app.events.EventCenter;
import app.receiver.EventListener;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreferredNetworksEvent;

import java.util.List;

/**
 * Preferred network singleton list
 */
public class PreferredNetworkList
{
	public List<String> preferredNetworks;
	public static PreferredNetworkList instance;

	public PreferredNetworkList(Context ctx)
	{
		preferredNetworks = ApplicationPrefs.getInstance(ctx).getPreferredNetworks();
		// listen for changes to the preferred networks
		EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworkListener());
	}

	/**
	 * synchronized makes concurrent first calls create one instance; later calls return it and
	 * ignore ctx.
	 */
	public static synchronized PreferredNetworkList getInstance(Context ctx)
	{
		if(instance == null)
		{
			instance = new PreferredNetworkList(ctx);
		}
		return instance;
	}

	private class PreferredNetworkListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent evt)
		{
			// The cast throws ClassCastException for any other event type; a null event casts to
			// null and is skipped.
			OMPreferredNetworksEvent pevt = (OMPreferredNetworksEvent) evt;
			if(pevt != null)
			{
				// The reference is replaced, not edited, so a caller holding the old list keeps
				// the old contents.
				preferredNetworks = pevt.getPreferredList();
			}
        }
	}
}
