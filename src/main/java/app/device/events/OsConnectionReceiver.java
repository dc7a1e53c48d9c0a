/*
 * Reacts to CONNECTIVITY_ACTION broadcasts by reading the active network from the
 * ConnectivityManager, then broadcasting an OMAppOptOutEvent and an OMConnectivityEvent with the
 * mapped status and network type. onReceive filters on the action and lets only the first initial
 * sticky delivery through, tracked in a static flag that each new receiver resets. The last known
 * network type is kept per instance so a disconnect can still report the type of the network that
 * went away.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;

import app.connection.telemetry.NetworkUtil;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.wlan.types.ConnectionStatus2;

/**
* handles the connectivity change intents
*/

public class OsConnectionReceiver extends OsEventReceiver 
{
	public ConnectivityManager connectivityManager = null;
	/**
	 * Starts as unknown, so a disconnect before any network was seen reports that value.
	 */
	public String lastNetworkType = "unknown";
	/**
	 * Static, so it is shared by every instance; each constructor resets it to false, which lets a
	 * new receiver handle one more initial sticky intent.
	 */
	public static boolean initialStickyHandled;
	public static String TAG = "OM.OSConnectionReceiver";
	
	public OsConnectionReceiver() 
	{ 
	    initialStickyHandled = false;
	}

       
	public final void handleConnectivityChange(Context context)
	{
	    if (context == null)
	    {
	        Logger2.error(TAG, "invalid context");
	    }
	    else { 
	        ConnectivityManager manager = connectivityManager;
	        // When the field is null, the manager comes from the DeviceInitializer singleton, and
	        // this call builds that singleton, with all its registrations, if none exists yet.
	        if (manager == null)
	        {
	            // attempt to obtain the connectivity manager
	            manager = DeviceInitializer.getInstance(context).getConnectivityManager(context);
	        }
	        
	        if (manager != null)
	        {
	            // get NetworkInfo object for the default network
	            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	            ConnectionStatus2 status = ConnectionStatus2.DISCONNECTED;
	            
	            // With no active network, DISCONNECTED is broadcast with the old lastNetworkType,
	            // and no opt-out event is sent.
	            if (networkInfo == null)
	            {
	                Logger2.info(TAG, "no default network available");
                    // network down, post a DISCONNECTED event with the last known network type
                    broadcastEvent(new OMConnectivityEvent(status, 
                                       lastNetworkType, OMConnectivityEvent.ConnectivitySource.OS));  
	            }
	            else {
	                // log it and dispatch the event to OM
	                Logger2.info(TAG, "NetworkInfo:", networkInfo);
	                status = NetworkStateMapper.isNetworkConnected(networkInfo);
	                // Updated before any broadcast, so both events and any later disconnect use
	                // this type.
	                lastNetworkType = NetworkStateMapper.getNetworkType(networkInfo.getType());

	                // True only when connected on a mobile type; Wi-Fi, any other type and any
	                // status other than connected give false.
	                boolean appState = false;
	                if(status ==  ConnectionStatus2.CONNECTED){
	                	if(NetworkUtil.isWiFiType(lastNetworkType)){
	                		appState =  false;
	                	}else if(NetworkUtil.isMobileType(lastNetworkType)){
	                		appState =  true;
	                	}
	                }

					OMAppOptOutEvent optOutEvent = new OMAppOptOutEvent(appState);
					// Sent through broadcast rather than broadcastOnMainThread, and ahead of the
					// connectivity event.
					EventCenter.getInstance().broadcast(optOutEvent);
                	  
	                broadcastEvent(new OMConnectivityEvent(status, lastNetworkType,
						   OMConnectivityEvent.ConnectivitySource.OS));  
                }
	        }
	    }
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    super.onReceive(context, intent);
	
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        if (action != null)
	        {
	            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
	            {                
	                // The sticky intent delivered at registration is handled once and later sticky
	                // deliveries return early, while live broadcasts always reach
	                // handleConnectivityChange.
	                if (isInitialStickyBroadcast())
	                {
	                    if (initialStickyHandled == true)
	                    {
	                        // ignore further sticky events
	                        Logger2.info(TAG, "ignoring sticky connection intent");
	                        return;
	                    }
	                    // this handles the sticky intent at bootup time
	                    initialStickyHandled = true;
	                }
	                handleConnectivityChange(context);
	            }
	       }
	    }
	}
}
