package app.device.events;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.AppVisibilityEvent;

/**
 * handles the user switch intents: the app's user goes to the background or comes back to the
 * foreground
 */
public class UserReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent == null || intent.getAction() == null)
			return;
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_USER_FOREGROUND) || action.equals(Intent.ACTION_USER_BACKGROUND))
		{
			AppVisibilityEvent event = new AppVisibilityEvent();
			event.visible = action.equals(Intent.ACTION_USER_FOREGROUND);
			broadcastEvent(event);
		}
	}
}
