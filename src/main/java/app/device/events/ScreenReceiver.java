package app.device.events;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;

import e.l.v.location.LocationHelper;

/**
* handles device screen intents
*/
public class ScreenReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null)
			{
				// Location is registered (single fix, not forced) or unregistered before the
				// screen event is broadcast.
				if (action.equals(Intent.ACTION_SCREEN_ON))
				{
					// register for location events when screen is turned on
					LocationHelper locationHelper = LocationHelper.getInstance(context);
					locationHelper.register(true, false);
					broadcastEvent(new OMScreenEvent(true));
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF))
				{
					// unregister for location events when screen is turned off
					LocationHelper locationHelper = LocationHelper.getInstance(context);
					locationHelper.unregister();
					broadcastEvent(new OMScreenEvent(false));
				}
			}
		}
	}
}
