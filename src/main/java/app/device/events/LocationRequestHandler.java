/*
 * Turns each OMLocationRequestEvent from the EventCenter into settings on the shared
 * LocationHelper's service, then asks the helper to register for updates. Non-positive event
 * values fall back to defaults, and every field is written before register is called so the new
 * request uses them.
 */
package app.device.events;

import android.content.Context;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationRequestEvent;

import e.l.v.location.LocationHelper;
import app.receiver.EventListener;
import app.wlan.types.LocationPriority;

/* Handle a LocationRequestEvent and requests location updates from the 
 * LocationHelper
 */
public class LocationRequestHandler extends EventListener
{
	public Context context;
	
	public LocationRequestHandler(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onEvent(OMEvent event)
	{
		// Any other event type throws ClassCastException; a null event casts to null and is
		// skipped below.
		OMLocationRequestEvent locationRequestEvent = (OMLocationRequestEvent) event;
		
		if (locationRequestEvent != null)
		{
			// used for location request cadence
			long locationPriority = locationRequestEvent.priority;
			long locationInterval = locationRequestEvent.interval;
			float locationDistance = locationRequestEvent.distance;
			boolean singleFix = locationRequestEvent.oneShot;
			
			LocationHelper locationHelper = LocationHelper.getInstance(context);
			// A zero or negative distance leaves the previously set minDistance in place.
			if (locationDistance > 0.0F)
			{
				locationHelper.service.minDistance = locationDistance <= 0.0F ? 100.0F : locationDistance;
			}
			// Zero or negative values get defaults; for example priority 0 and interval -5 give
			// minUpdateTime 60000 and updateInterval 1800000.
			locationHelper.service.minUpdateTime = locationPriority <= 0L ? 60000L : locationPriority;
			locationHelper.service.updateInterval = locationInterval <= 0L ? 1800000L : locationInterval;

			// map the priority to the location request priority value
			int ordinal = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY.ordinal();
			int requestPriority = 105;
			// The ordinal comes from a fixed constant, not the event, so every call picks the same
			// value: 100 for ordinal 0, 102 for ordinal 1, otherwise 105.
			if (ordinal != 0)
			{
				if (ordinal == 1)
				{
					requestPriority = 102;
				}
			}
			else
			{
				requestPriority = 100;
			}
			locationHelper.service.priority = requestPriority;
			locationHelper.register(singleFix, locationRequestEvent.forceRequest);
		}
	}

}
