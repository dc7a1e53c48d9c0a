/*
 * Broadcast receiver that reacts to system clock changes by asking the provision manager's
 * callback handler to refresh its state; it holds the provision manager's lock for the whole
 * callback. Other intent actions are logged and ignored.
 */
package app.provision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.demeter.RecordUtils;

public class TimeSetReceiver extends BroadcastReceiver
{
	public final ProvisionManager.TimeChangeReceiver manager;
	
	public TimeSetReceiver(ProvisionManager.TimeChangeReceiver manager)
	{
		this.manager = manager;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		synchronized (manager.provisionManager)
		{
			String action = intent.getAction();
			RecordUtils.logInfo("SMC.ProvisionManager", "Received intent: " + action);
			if(action.equals(Intent.ACTION_TIME_CHANGED))
			{
				// Ask the callback handler to update the state.
				RecordUtils.logInfo("SMC.ProvisionManager", "Update State: " + manager.provisionManager.provisionState.toString());
				// Message code 2 asks the handler to update the state; the handler runs it later
				// on its own thread.
				Message msg = Message.obtain(manager.provisionManager.callbackHandler, 2, 0);
				manager.provisionManager.callbackHandler.sendMessage(msg);
			}
		}
	}
}
