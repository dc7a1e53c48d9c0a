/*
 * Reports profile-related events to analytics. Network update status and profile replacement
 * outcomes become plain events. An activation event becomes an activation-result hit, followed by
 * a batch of custom dimensions. A received client ID is stored as a single custom dimension. The
 * activation branch reads the client ID, the profile IDs and a device ID from preference and
 * config singletons obtained through the stored Context.
 */
package analytics.handlers;

import android.content.Context;

import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

import app.analytics.ClientParam;
import app.analytics.ClientTracker;
import app.analytics.HitCategory;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import lib.common.util.format.ParamEncoder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileChangeAnalyticHelper implements AnalyticsHandler
{
    public static final String profileCategory = HitCategory.PROFILE.toString().toLowerCase();

    public static ProfileChangeAnalyticHelper instance;
    public Context context;
    public ClientTracker tracker;

    public ProfileChangeAnalyticHelper(Context ctx, ClientTracker tracker)
    {
		this.context = ctx;
        this.tracker = tracker;
    }

    /**
     * Lazily creates the shared instance; later calls return it and ignore their arguments, so the
     * first caller's Context and tracker are kept.
     */
    public static ProfileChangeAnalyticHelper getInstance(Context ctx, ClientTracker tracker)
    {
        if (instance == null)
        {
            instance = new ProfileChangeAnalyticHelper(ctx, tracker);
        }
        return instance;
    }

    /**
     * Network update results sent:
     *    available
     *    not_available
     *    success
     *    failed
     */
    public void handleEvent(OMEvent event)
    {
		// Shared label for all branches; an ordinal that a switch does not match leaves it empty,
		// yet the hit is still sent.
		String result = "";
		if ( event instanceof OMUpdateNetworkEvent )
		{
	        OMUpdateNetworkEvent un = (OMUpdateNetworkEvent)event;
	        // Labels follow the status enum's declaration order; ordinals above 3 send an empty
	        // label.
	        switch(un.status.ordinal())
	        {
        	case 0:
        		result = "available";
        		break;
        	case 1:
        		result = "not_available";
        		break;
        	case 2:
        		result = "success";
        		break;
        	case 3:
        		result = "failed";
        		break;
	        }
	 
	        Logger2.d("OM.ProfileChangeAnalyticHelper", "sending analytics  UpdateNetworks result = ", result);
			tracker.sendEvent(profileCategory, "network_update", result, new Long(1));
		}
		else if ( event instanceof OMReplaceProfileEvent)
		{
		    OMReplaceProfileEvent rp = (OMReplaceProfileEvent)event;
		    // Only ordinals 0 and 1 are mapped; any other result sends an empty label.
		    switch(rp.result.ordinal())
		    {
		    	case 0:
		    		result = "success";
		    		break;
		    	case 1:
		    		result = "abort";
		    		break;
		    }
			
		    Logger2.d("OM.ProfileChangeAnalyticHelper", "sending Analytics Replace profile attempted  Result = ", result);
		
			tracker.sendEvent(profileCategory, "replace_profile", result, new Long(1));
		}
		else if ( event instanceof OMActivationEvent)
		{
			OMActivationEvent act = (OMActivationEvent)event;
			boolean activated = act.enabled;
			Enum mode = act.activationState;
            boolean bundle = act.active;
			ApplicationPrefs appPrefs =  ApplicationPrefs.getInstance(context);
			Config config = Config.getInstance(context);
			UserPrefs userPrefs = UserPrefs.getInstance(context);
			String clientID = appPrefs.getClientID();
			String configProfileId = config.getProfileID();
			String userProfileId = userPrefs.getProfileID();
			String deviceID = DeviceInfoUtil.getSecuredDeviceId(context);

			Logger2.d("OM.ProfileChangeAnalyticHelper", "Category = ", HitCategory.ACTIVATION.toString(), " mode = ", mode.toString());

			String activationSrc = "";
			Map<Integer, String> cdParams = new LinkedHashMap<Integer, String>();
			
			// Defaults to failed; only an enabled activation switches it to activated and adds the
			// client ID dimension.
			result = "failed";
			if ( activated )
			{
				// Put first, so the client ID leads the dimension batch sent at the end of this
				// branch.
				cdParams.put(ClientParam.Client_ID.value, clientID);
				
				result = "activated";
			}
			
			Map<String,String> actParam = new LinkedHashMap<String,String>();
			// act is 1 or 0 from the enabled flag alone, independent of the source chosen below.
			actParam.put("act",activated ? "1":"0");

			// Activation source by the position of the activation mode
			switch (mode.ordinal())
			{
				// Ordinal 2 and ordinals above 6 match no case and leave src empty.
				case 1:
					activationSrc = "url";
					break;
				case 4:
					activationSrc = "email";
					break;
				case 5:
					activationSrc = "pin";
					break;
				case 6:
					activationSrc = "web";
					break;
				// For example, a non-bundle activation whose config and user profile IDs are both
				// P1 gives regular.
				case 0:
				{
					// Bundle mode takes priority. Otherwise a matching profile id means regular,
					// and a differing or missing one means finder.
					if(bundle)
						activationSrc = "bundle";
					else if(configProfileId != null && configProfileId.equals(userProfileId))
						activationSrc = "regular";
					else
						activationSrc = "finder";
					break;
				}
				case 3:
					activationSrc = "default";
					break;
             }
		    
			actParam.put("src",activationSrc);
			
            String acaActivationParams = ParamEncoder.encodeMap(actParam);

			Logger2.d("OM.ProfileChangeAnalyticHelper", "sending activation analytics : label:",result, " CD:", acaActivationParams);

            // The activation hit goes out before the dimension batch, so Client_ID, Install_ID and
            // Profile_ID are pushed afterwards in a separate call.
            tracker.sendCustomDimensionWithEvent(ClientParam.Activation_Params.value, acaActivationParams, HitCategory.ACTIVATION.toString().toLowerCase(), "activation_result", result, new Long(1));
														 
			// The install ID is added in every case; the profile ID only when the config has one.
			cdParams.put(ClientParam.Install_ID.value, deviceID);
			if ( configProfileId != null )
			{
				cdParams.put(ClientParam.Profile_ID.value, configProfileId);
			}

			tracker.sendCustomDimension(cdParams);
		}
        else if (event instanceof OMClientIDReceivedEvent)
        {
            OMClientIDReceivedEvent clientIDEvent = (OMClientIDReceivedEvent) event;

            if (clientIDEvent != null)
            {
                String clientID = clientIDEvent.clientId;
                Logger2.d("OM.ProfileChangeAnalyticHelper", "OMClientIDReceivedEvent Sending ClientID:", clientID);
                // Sends the client ID as a single dimension, outside the activation flow.
                tracker.sendCustomDimension(ClientParam.Client_ID.value, clientID);
            }
        }
    }
}
