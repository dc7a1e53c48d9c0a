/*
 * Runs analytics work on its own handler thread. initialize stores the context and ClientTracker
 * and then starts the thread; starting creates the handler and subscribes the inner listeners to
 * the event center. Each listener casts the incoming event to its expected type and posts it to
 * this thread's handler, so analytics handling runs off the publisher's thread, in arrival order.
 * EventHandlerThread.dispatchEvent then routes each event to a helper, or to setAppOptOut, which
 * switches Google Analytics opt-out and hit dispatching.
 */
package app.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

import app.receiver.EventListener;
import app.device.state.Logger2;

public class CoreTrackerService extends SubscribingEventThread {

	public static CoreTrackerService instance;
	public Context context;
	public ClientTracker tracker;

	public CoreTrackerService() {
		super("CoreTrackerService");
	}

	/**
	 * Both fields must be set before start, because the handler thread reads context and tracker
	 * whenever it routes an event.
	 */
	public void initialize(Context context, ClientTracker tracker) {

		this.context = context;
		this.tracker = tracker;

		super.start();
	}

	/**
	 * Acts only when the requested state differs from the current one, so repeated events with the
	 * same value change nothing.
	 */
	public void setAppOptOut(boolean enabled) {

		Logger2.debug(EventHandlerThread.TAG, "OptOut=", Boolean.toString(enabled));

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

		if (analytics.getAppOptOut() != enabled) {
			analytics.setAppOptOut(enabled);

			if (enabled) {
				// Opting out also turns off periodic dispatch of locally stored hits.
				analytics.setLocalDispatchPeriod(-1);
			} else {
				// Opting back in first sends the hits held locally, then resumes dispatch every 60
				// seconds.
				analytics.dispatchLocalHits();
				analytics.setLocalDispatchPeriod(60);
			}
		}
	}
	
	/********************************************************************
	 *						Event Listeners								*
	 ********************************************************************/
	
	class ActivationListener extends EventListener
	{
		/**
		 * The cast needs the event center to deliver only OMActivationEvent here; a mismatched
		 * type throws ClassCastException before anything is posted. postEvent's boolean result is
		 * ignored, so an event that arrives before the handler exists is only logged.
		 */
		@Override
		public void onEvent(OMEvent event)
		{
			OMActivationEvent receivedEvent = (OMActivationEvent) event;
			postEvent(receivedEvent);
		}
	}

	class AppOptOutListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMAppOptOutEvent receivedEvent = (OMAppOptOutEvent) event;
			postEvent(receivedEvent);
		}
	}
	
	class ConnectionCaptchaListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event) 
		{
			OMConnectionCaptchaEvent receivedEvent = (OMConnectionCaptchaEvent) event;
		}
		
	}
	
	class PreConnectListener extends EventListener
	{
		/**
		 * Posted unchanged; what happens next depends only on which type branch in dispatchEvent
		 * it matches, if any.
		 */
		@Override
		public void onEvent(OMEvent event)
		{
			OMPreConnectEvent receivedEvent = (OMPreConnectEvent) event;
			postEvent(receivedEvent);
		}
		
	}
	
	class PreferredNetworksListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMPreferredNetworksEvent receivedEvent = (OMPreferredNetworksEvent) event;
			postEvent(receivedEvent);
		}
		
	}
	
	class UpdateNetworkListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMUpdateNetworkEvent receivedEvent = (OMUpdateNetworkEvent) event;
			postEvent(receivedEvent);
		}
	}

	class ReplaceProfileListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMReplaceProfileEvent receivedEvent = (OMReplaceProfileEvent) event;
			postEvent(receivedEvent);
		}		
	}

	class ClientIdListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMClientIDReceivedEvent receivedEvent = (OMClientIDReceivedEvent) event;
			postEvent(receivedEvent);
		}
	}

	class AcaStateListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMAcaStateChangeEvent receivedEvent = (OMAcaStateChangeEvent) event;
			postEvent(receivedEvent);
		}
	}

	class ThemisFindApListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMThemisFindAPResponseEvent receivedEvent = (OMThemisFindAPResponseEvent) event;
			postEvent(receivedEvent);
		}
	}

	class ThemisFalsePositiveListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMThemisFalsePositiveResponseEvent receivedEvent = (OMThemisFalsePositiveResponseEvent) event;
			postEvent(receivedEvent);
		}
	}

	class ThemisProbeListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent event)
		{
			OMThemisProbeEvent receivedEvent = (OMThemisProbeEvent) event;
			postEvent(receivedEvent);
		}
	}
}
