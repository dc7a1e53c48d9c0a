/*
 * On each heartbeat broadcast, posts two events to the shared EventCenter: first a forced location
 * request, then a heartbeat-record event. The receiver keeps no state and does nothing beyond
 * these two broadcasts.
 */
package app.demeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.state.Logger2;
import app.events.EventCenter;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;

/** Receives the heartbeat broadcast and requests a forced location update and a heartbeat record.
 */
public class HeartbeatReceiver extends BroadcastReceiver
{
	public static String tag = "HeartbeatRecordService";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger2.info(tag, "onReceive..");
		OMLocationRequestEvent reqEvent = new OMLocationRequestEvent(0, 0, true); 
		reqEvent.forceRequest = true;
		EventCenter.getInstance().broadcast(reqEvent);
		EventCenter.getInstance().broadcast(new OMHeartBeatRecordEvent());
	}
	
}
