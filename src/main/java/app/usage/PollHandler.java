package app.usage;

import android.os.Handler;
import android.os.Message;

import app.device.state.Logger2;

public class PollHandler extends Handler
{
	public final UsageHelper helper;		
	
	public PollHandler(final UsageHelper helper)
	{
		// The no-argument Handler constructor binds to the Looper of the constructing thread.
		super();
		this.helper = helper;
	}

	@Override
	public void handleMessage(Message msg) 
	{
		// Only what 1 is handled; other messages are ignored.
		if (msg.what == 1)
		{
			Logger2.verbose("OM.UsageHelper", "POLLING_TRAFFIC_STATS");
			// Poll traffic stats and update the in-memory UsageRecord.
			helper.updateTrafficStats();
			// Start another poll timeout.
			helper.startPolling();
		}
	}	
};
