package app.device.events;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMShutdownEvent;

/**
 * handles the device shutdown intent
 */
public class ShutdownReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
		{
			broadcastEvent(new OMShutdownEvent());
		}
	}
}
