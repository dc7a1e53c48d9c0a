/*
 * Adds event subscription to the handler thread's start. After the handler is created, it
 * registers one CoreTrackerService inner listener for each of twelve event classes with the shared
 * event center. The listeners are inner instances of the service, so this class works only when
 * the running object is a CoreTrackerService.
 */
package app.analytics;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

import app.events.EventCenter;

/**
 * Extends the EventHandlerThread by subscribing to additional events
 */
public abstract class SubscribingEventThread extends EventHandlerThread {

    public SubscribingEventThread(String name) {
        super(name);
    }

    @Override
    public void start() {
        // Runs first so the handler exists before any listener can post to it; an event arriving
        // earlier would be logged and lost.
        super.start();

        // Register Listeners for Events

        CoreTrackerService trackerSvc = (CoreTrackerService)this;

        // These registrations are not guarded by the parent's alive check, so each call of start
        // subscribes a fresh set of listeners.
        EventCenter.getInstance().subscribe(OMActivationEvent.class, trackerSvc.new ActivationListener());
        EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, trackerSvc.new AppOptOutListener());
        EventCenter.getInstance().subscribe(OMConnectionCaptchaEvent.class, trackerSvc.new ConnectionCaptchaListener());
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, trackerSvc.new PreConnectListener());
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, trackerSvc.new PreferredNetworksListener());
        EventCenter.getInstance().subscribe(OMUpdateNetworkEvent.class, trackerSvc.new UpdateNetworkListener());
        EventCenter.getInstance().subscribe(OMReplaceProfileEvent.class, trackerSvc.new ReplaceProfileListener());
        EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class, trackerSvc.new ClientIdListener());
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, trackerSvc.new AcaStateListener());
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, trackerSvc.new ThemisFindApListener());
        EventCenter.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, trackerSvc.new ThemisFalsePositiveListener());
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, trackerSvc.new ThemisProbeListener());
    }
}
