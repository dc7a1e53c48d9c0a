package app.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import logging.connection.ConnectionLogger;

/**
 * Broadcast receiver class used by DsRegistrar to
 * receive registration data form DS library.
 */
public class RegDataReceiver extends BroadcastReceiver {
	public final DsRegistrar owner;
	public RegDataReceiver(DsRegistrar owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		
	    ConnectionLogger.info(DsRegistrar.logTag, "onReceive: " + intent.getAction());
		
	    // Other actions are ignored. The string must match the one retrieveRegData broadcasts.
	    if(action.equals("com.iPass.intent.DSRegData_Available")){
			Bundle bundle = intent.getExtras();
			// keep track of the DS library response data
			DsRegistrar.setRegResult(owner, bundle);

			// signal to the calling method that the sever response has been received
			DsRegistrar.notifyDataAvailable(owner);
				
			ConnectionLogger.info(DsRegistrar.logTag, "response bundle received");
		}
	}
	
}
