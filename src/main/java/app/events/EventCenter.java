package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMEvent;

import app.device.state.Logger2;

import app.events.parcel.IntentEvent;

/**
 * Singleton front for LocalBroadcastManager. Every call is a logged no-op until initialize has
 * run.
 */
public class EventCenter {
    public static String tag = "EventCenter";
    public static EventCenter instance;
    public LocalBroadcastManager broadcastManager;
    public Handler handler;

    // Gives posted tasks access to the broadcast manager of the given center
    public static LocalBroadcastManager getBroadcastManager(EventCenter center) {
        return center.broadcastManager;
    }

    /**
     * Returns the shared center, which still needs initialize before it broadcasts or subscribes.
     */
    public static EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    public void broadcast(IntentEvent event) {
        if (broadcastManager == null) {
            Logger2.w(tag, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Logger2.d("invalid argument");
            return;
        }
        broadcastManager.sendBroadcast(event.getIntent());
    }

    public void broadcastOnMainThread(IntentEvent event) {
        if (handler == null || broadcastManager == null) {
            Logger2.w(tag, "EventCenter is not initialized");
            return;
        }

        if (event == null) {
            Logger2.d("invalid argument");
            return;
        }

        // The task keeps this center and reads its broadcast manager only when it runs on the main
        // thread.
        handler.post(new BroadcastTask(this, event));
    }

    /**
     * Prepares the main-thread handler and the local broadcast manager.
     * Must be called before events can be broadcast or subscribed to.
     *
     * @param context Required
     */
    public void initialize(Context context) {
        // Bound to the main looper, so posted broadcasts run there whatever thread calls
        // broadcastOnMainThread.
        handler = new Handler(context.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Subscribe for a particular type of event. The same receiver can
     * subscribe to multiple types of events simultaneously.
     *
     * @param clazz    Required, the event class assigned to the receiver
     * @param receiver Required
     */
    public void subscribe(Class<? extends OMEvent> clazz, BroadcastReceiver receiver) {
        if (broadcastManager == null) {
            Logger2.w(tag, "EventCenter is not initialized");
            return;
        }
        if (clazz == null || receiver == null) {
            Logger2.d("invalid argument");
            return;
        }
        // Action is the class's full name. An event's Intent reaches this receiver only if its
        // action equals it.
        IntentFilter filter = new IntentFilter(clazz.getName());
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Stop delivering any events to the given receiver.
     *
     * @param receiver Required
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        if (broadcastManager == null) {
            Logger2.w(tag, "EventCenter is not initialized");
            return;
        }
        if (receiver == null) {
            Logger2.d("invalid argument");
            return;
        }
        // Removes every filter this receiver registered, across all event classes it subscribed
        // to.
        broadcastManager.unregisterReceiver(receiver);
    }
}
