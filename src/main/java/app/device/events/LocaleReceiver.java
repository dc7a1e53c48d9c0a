package app.device.events;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMLocaleEvent;

/**
 * handles the change of the device's default locale
 */
public class LocaleReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
		{
			broadcastEvent(new OMLocaleEvent());
		}
	}
}
