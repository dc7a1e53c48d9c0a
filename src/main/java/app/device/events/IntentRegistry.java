/*
 * Keeps one static map of registered receivers and sends every registration and unregistration
 * through it, so isReceiverRegistered can answer for any receiver object. The register methods add
 * an entry after Context.registerReceiver returns and log any sticky intent it hands back.
 * unregisterReceiver removes the entry after Context.unregisterReceiver. The map is a static,
 * unsynchronized HashMap shared by every subclass and caller.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.device.state.Logger2;
import app.util.AppHelpers;

import java.util.HashMap;

/*
 * All the intent receivers should be registered via this class.
 */
public class IntentRegistry
{
	/**
	 * An entry is only ever put with true and is removed on unregister, so presence alone means
	 * registered.
	 */
	public static HashMap<OsEventReceiver,Boolean> receiverRegistry = new HashMap<OsEventReceiver, Boolean>();
	public static String TAG = "OM.IntentHelper";

	/*
	 * Calls unregister on the receiver.
	 */
	public static void unregisterReceiver(Context context, OsEventReceiver receiver)
	{
		// With a null context nothing happens, not even the map update.
		if ((context != null) && (receiverRegistry != null))
		{
		    // Called whether or not the map holds the receiver; Android throws
		    // IllegalArgumentException for a receiver it does not hold, and the map entry is then
		    // left in place.
		    context.unregisterReceiver(receiver);

		    // keeping track of registered receivers.
		    if (receiverRegistry.containsKey(receiver))
			{
			    receiverRegistry.remove(receiver);
			}
		}
	}
	
	/**
	 * handles Sticky intent
	 */
	public static void registerReceiver(Context context, OsEventReceiver receiver, 
                                 IntentFilter filter)
	{
        // A null receiver or filter is only logged; the context must be non-null because it is
        // dereferenced without a check.
        if (receiver != null && filter != null)
        {
            // Returns the last sticky broadcast matching the filter, or null; Android also
            // delivers that sticky intent to the receiver, where isInitialStickyBroadcast reports
            // true.
            Intent intent = context.registerReceiver(receiver, filter);
            // keeping track of registered receivers.
            receiverRegistry.put(receiver, true);

            // this code is to handle the sticky intents
            if (intent != null)
            {
                String action = intent.getAction();
                if(action != null)
                {
                    Logger2.debug(TAG, AppHelpers.concatStrings(action, " is sticky"));
                }
            }
        }
        else
        {
            Logger2.error(TAG, "invalid parameter");
        }

	}

    public static void registerReceiverWithHandler(Context context, OsEventReceiver receiver,
                                            IntentFilter filter, Handler handler)
    {
        if (receiver != null && filter != null)
        {
            // The null permission lets any sender reach the receiver, and onReceive runs on the
            // handler's thread instead of the main thread.
            Intent intent = context.registerReceiver(receiver, filter, null, handler);
            receiverRegistry.put(receiver, true);
            if (intent != null)
            {
                String action = intent.getAction();
                if(action != null)
                {
                    Logger2.debug(TAG, AppHelpers.concatStrings(action, " is sticky"));
                }
            }
        }
        else
        {
            Logger2.error(TAG, "invalid parameter");
        }
    }
	
	/**
	 * False for a null receiver or a missing entry; otherwise returns the stored true.
	 */
	public static boolean isReceiverRegistered(OsEventReceiver receiver)
	{
		if ((null != receiver) && (null != receiverRegistry)  && (receiverRegistry.
									  containsKey(receiver)))
		{
		    return receiverRegistry.get(receiver);
		}
		return false;
	}

}
