/*
 * Runnable that sends an IntentEvent's Intent through the given EventCenter's
 * LocalBroadcastManager when run. EventCenter.broadcastOnMainThread posts it to a main-looper
 * handler, so the send happens on the main thread.
 */
package app.events;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.parcel.IntentEvent;

public class BroadcastTask implements Runnable {

    public final IntentEvent event;
    public final EventCenter center;

    public BroadcastTask(EventCenter center, IntentEvent event) {
        this.center = center;
        this.event = event;
    }

    @Override
    public void run() {
        LocalBroadcastManager broadcaster = EventCenter.getBroadcastManager(center);
        broadcaster.sendBroadcast(event.getIntent());
    }
}
