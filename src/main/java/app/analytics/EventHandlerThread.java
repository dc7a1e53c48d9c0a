/*
 * Base handler thread that turns posted events into analytics calls. postEvent wraps an event in a
 * message tagged 3009 and sends it to the handler that start creates on this thread's looper. The
 * callback unwraps the message and, for that tag only, routes the event by its runtime type to a
 * connection, profile, Themis or ACA helper, or to the opt-out switch. Helpers are created lazily
 * on first use with the service's context and tracker, and dispatch requires this thread to be a
 * CoreTrackerService.
 */
package app.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

import analytics.handlers.AcaAnalyticsHelper;
import analytics.handlers.ConnectionAnalyticsHelper;
import analytics.handlers.ProfileChangeAnalyticHelper;
import analytics.handlers.ThemisAnalyticsHelper;
import app.device.state.Logger2;

/**
 * Relays posted events to the appropriate analytics handlers/trackers.
 */
public abstract class EventHandlerThread extends HandlerThread {

    /**
     * Static and overwritten by every constructor, so all instances log under the most recently
     * constructed name.
     */
    public static String TAG;
    /**
     * Null until start has run; postEvent refuses to send while it is null.
     */
    public Handler handler;

    public EventHandlerThread(String name) {
        super(name);
        TAG = name;
    }

    /**
     * getLooper blocks until the started thread has prepared its looper, so this call must follow
     * super.start.
     */
    public final synchronized void createHandler() {
        handler = new Handler(getLooper(), new EventMessageCallback());
    }

    @Override
    public void start() {
        // Makes a repeated start a no-op here, instead of the IllegalThreadStateException that
        // Thread.start would throw.
        if (super.isAlive()) {
            return;
        }

        Logger2.info(TAG, String.format("%s started...", getName()));

        super.start();
        createHandler();
    }

    private class EventMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            Object msgObj = message.obj;
            OMEvent event = null;

            // Returning false for a null payload lets Handler fall through to its own
            // handleMessage.
            if (msgObj == null)	{
                Logger2.info(TAG, "received null StateMachineEvent");
                return false;
            } else if (msgObj instanceof OMEvent) {
                event = (OMEvent) msgObj;
            } else {
                // A payload that is not an event leaves event null and still reaches the switch,
                // where dispatchEvent ignores the null.
                Logger2.error(TAG, "received unidentified Event object");
            }

            int msgTag = message.what;
            switch (msgTag) {
                // Must match the tag that postEvent puts on each message; messages with other tags
                // are consumed without action.
                case 3009:
                    dispatchEventTo(EventHandlerThread.this, event);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    public static void dispatchEventTo(EventHandlerThread analyticsTarget, OMEvent event) {
        analyticsTarget.dispatchEvent(event);
    }

    public final void dispatchEvent(OMEvent event) {
        // Null events end here without logging, including unrecognised payloads from the callback.
        if (event == null) {
            return;
        }

        // The cast sits outside the try, so a thread that is not a CoreTrackerService throws
        // ClassCastException to the caller.
        CoreTrackerService trackerSvc = (CoreTrackerService)this;

        try {
            ClientTracker trackerA;
            Context contextA;

            // Branches are tested in order and only the first match runs; an event of none of
            // these types is dropped silently.
            if (event instanceof OMConnectionAnalyticsBaseEvent ||
                    event instanceof OMPreferredNetworksEvent) {

                contextA = trackerSvc.context;
                trackerA = trackerSvc.tracker;

                // Created once, with the context and tracker current at first use, and then
                // reused; later changes to the service's fields do not reach it.
                if (ConnectionAnalyticsHelper.instance == null) {
                    ConnectionAnalyticsHelper.instance = new ConnectionAnalyticsHelper(contextA, trackerA);
                }

                ConnectionAnalyticsHelper.instance.handleEvent(event);
            } else if (event instanceof OMProfileChangeEvent) {
                contextA = trackerSvc.context;
                trackerA = trackerSvc.tracker;

                // Profile-change events and client-ID events both go to the same helper, obtained
                // through its getInstance.
                ProfileChangeAnalyticHelper profileChangeHelper = ProfileChangeAnalyticHelper.getInstance(contextA, trackerA);
                profileChangeHelper.handleEvent(event);

            } else if (event instanceof OMAppOptOutEvent) {
                trackerSvc.setAppOptOut(((OMAppOptOutEvent)event).optedOut);
            } else if (event instanceof OMClientIDReceivedEvent) {
                contextA = trackerSvc.context;
                trackerA = trackerSvc.tracker;

                ProfileChangeAnalyticHelper profileChangeHelper = ProfileChangeAnalyticHelper.getInstance(contextA, trackerA);
                profileChangeHelper.handleEvent(event);

            } else if (event instanceof OMThemisFindAPResponseEvent
                    || event instanceof OMThemisFalsePositiveResponseEvent || event instanceof OMThemisProbeEvent) {
                contextA = trackerSvc.context;
                trackerA = trackerSvc.tracker;

                if (ThemisAnalyticsHelper.instance == null) {
                    ThemisAnalyticsHelper.instance = new ThemisAnalyticsHelper(contextA, trackerA);
                }
                ThemisAnalyticsHelper.instance.handleEvent(event);
            } else if (event instanceof OMAcaStateChangeEvent) {
                trackerA = trackerSvc.tracker;

                // This helper needs only the tracker, not the context.
                if (AcaAnalyticsHelper.instance == null) {
                    AcaAnalyticsHelper.instance = new AcaAnalyticsHelper(trackerA);
                }
                AcaAnalyticsHelper.instance.handleEvent(event);

            }
        } catch (Exception ex) {
            // Any exception from a helper is logged by its message and swallowed, so the handler
            // thread keeps running.
            Logger2.error(TAG, "Failed to send Analytics Tracker data ", ex.getMessage());
        }
    }

    public boolean postEvent(OMEvent event) {
        boolean posted;

        if (handler == null) {
            Logger2.error(TAG, "posting event on handler that does not exist");
            posted = false;
        } else {
            // Message.obtain takes a pooled message aimed at this handler; sendMessage returns
            // false if the looper has quit.
            Message msg = Message.obtain(handler, 3009, event);
            posted = handler.sendMessage(msg);
        }

        return posted;
    }
}
