/*
 * Runs a looper thread that receives tagged events as messages and routes each one either to a
 * HotspotFinder handler or to a new worker thread. start launches the thread and then builds the
 * handler on its looper. postEvent wraps an event in a message with code 3009, and MessageCallback
 * unwraps it on the looper thread and calls dispatchEvent. Until start has run, handler stays null
 * and postEvent returns false. dispatchEvent casts this object to HotspotFinder, so only that
 * subclass can dispatch without a ClassCastException.
 */
package app.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.hotspot.HotspotResponseListener;
import hotspot.search.HotspotFinder;
import hotspot.search.LocationSearchRequest;
import hotspot.search.ClusterRequest;
import hotspot.search.ClusterSearchHandler;
import hotspot.search.HotspotSearchHandler;
import hotspot.search.OfflineDownloadHandler;
import hotspot.search.OfflineSearchHandler;
import hotspot.search.SearchQuery;
import hotspot.search.model.HotspotSearchStatus;

public abstract class EventThread extends HandlerThread
{
    public final String threadName;
    /**
     * Assigned by createHandler after the thread starts; postEvent treats null as not started.
     */
    public Handler handler;

    private class MessageCallback implements Handler.Callback
    {

        @Override
        public boolean handleMessage(Message message)
        {
            Object objectEvent = message.obj;
            // A message with no object is rejected by returning false, which leaves it to the
            // Handler's own handleMessage.
            if (objectEvent == null)
            {
                String name = threadName;
                Object[] objs = { "received null StateMachineEvent" };
                return false;
            }

            TaggedEvent event = null;
            // An object that is not a TaggedEvent leaves event null, which dispatchEvent ignores,
            // yet the method still returns true.
            if (objectEvent instanceof TaggedEvent)
            {
                event = (TaggedEvent)objectEvent;
            }
            else
            {
                String name = threadName;
                Object[] objs = { "received unidentified Event object" };
            }

            // 3009 is the message code used for posted events
            switch (message.what)
            {
                case 3009:
                    dispatchEvent(event);
                    break;
            }

            return true;
        }
    }

    public boolean postEvent(TaggedEvent event)
    {
        String threadName = this.threadName;
        Object[] objs = new Object[1];
        boolean success = false;
        // Posting before start, or while the handler was never created, returns false without
        // queuing anything.
        if (handler == null)
        {
            objs[0] = "posting event on handler that does not exist";
        }
        else
        {
            // The event travels as the message object
            Message msg = Message.obtain(handler, 3009, event);
            // sendMessage returns false if the looper is quitting, and that result is passed back
            // to the caller.
            success = handler.sendMessage(msg);
        }

        return success;
    }

    public EventThread(String constructName)
    {
        super(constructName);
        this.threadName = constructName;
    }

    public final synchronized void createHandler()
    {
        handler = new Handler(getLooper(), new MessageCallback());
    }

    @Override
    public void start()
    {
        // A running thread returns early here, so calling start twice neither throws nor builds a
        // second handler.
        if (isAlive())
        {
            return;
        }
        String name = threadName;
        Object[] objs = new Object[1];
        objs[0] = String.format("%s started...", getName());
        super.start();
        // createHandler must come after super.start because getLooper waits for the new thread's
        // looper, which exists only once the thread runs.
        createHandler();
    }

    public abstract class TaggedEvent
    {
        /**
         * The name argument is ignored. As a non-static inner class, each TaggedEvent needs an
         * enclosing EventThread instance.
         */
        public TaggedEvent(String name)
        {
        }
    }

    public final void dispatchEvent(TaggedEvent event)
    {
        if (event == null)
        {
            return;
        }
        HotspotFinder finder = (HotspotFinder)this;
        if (event instanceof HotspotFinder.StartEvent)
        {
            finder.handleEvent((HotspotFinder.StartEvent)event);
        }
        else if (event instanceof HotspotFinder.UpdateEvent)
        {
            finder.handleEvent((HotspotFinder.UpdateEvent)event);
        }
        else if (event instanceof HotspotFinder.ResetEvent)
        {
            finder.handleEvent((HotspotFinder.ResetEvent)event);
        }
        else if (event instanceof HotspotFinder.StopEvent)
        {
            finder.handleEvent((HotspotFinder.StopEvent)event);
        }
        else if (event instanceof HotspotFinder.SearchEvent)
        {
            HotspotFinder.SearchEvent searchEvent = (HotspotFinder.SearchEvent)event;
            SearchQuery query = searchEvent.query;
            // A non-null query starts a fresh handler thread for each search. A null query reports
            // HOTSPOT_SEARCH_FAILED, a null result and code 105 to the listener, if there is one.
            if (query != null)
            {
                HandlerThread thread;
                if (query instanceof LocationSearchRequest)
                {
                    thread = new HotspotSearchHandler(finder.context, (LocationSearchRequest)query, searchEvent.listener);
                }
                else
                {
                    // A query that is neither a LocationSearchRequest nor a ClusterRequest is
                    // dropped here without telling the listener.
                    if (!(query instanceof ClusterRequest))
                    {
                        return;
                    }
                    thread = new ClusterSearchHandler(finder.context, (ClusterRequest)query, searchEvent.listener);
                }
                thread.start();
            }
            else
            {
                HotspotResponseListener listener = searchEvent.listener;
                if (listener != null)
                {
                    listener.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 105);
                }
            }
        }
        else if (event instanceof HotspotFinder.DownloadEvent)
        {
            HotspotFinder.DownloadEvent downloadEvent = (HotspotFinder.DownloadEvent)event;
            // A new download thread starts for each event. Downloads and offline searches share
            // the database from finder.databaseHolder.
            new OfflineDownloadHandler(finder.context, downloadEvent.request, downloadEvent.url, downloadEvent.destination,
                    downloadEvent.version, downloadEvent.checksum, downloadEvent.listener, finder.databaseHolder.database).start();
        }
        else if (event instanceof HotspotFinder.OfflineSearchEvent)
        {
            HotspotFinder.OfflineSearchEvent offlineEvent = (HotspotFinder.OfflineSearchEvent)event;
            // Each offline search also runs on its own new thread, so several searches can run at
            // once.
            new OfflineSearchHandler(offlineEvent.query, offlineEvent.listener, finder.databaseHolder.database).start();
        }
    }
}
