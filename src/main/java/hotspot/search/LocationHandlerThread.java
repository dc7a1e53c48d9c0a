/*
 * Base HandlerThread that carries a Context and a response listener for its subclasses.
 */
package hotspot.search;

import android.content.Context;
import android.os.HandlerThread;

import app.hotspot.HotspotResponseListener;

public abstract class LocationHandlerThread extends HandlerThread {

    public final HotspotResponseListener tracker;
    public final Context context;
    /**
     * Because it is static, every instance shares it, and it holds the name of the most recently
     * constructed thread.
     */
    public static String threadName;

    public LocationHandlerThread(final String name, Context context, HotspotResponseListener tracker) {
        super(name);
        threadName = name;
        this.context = context;
        this.tracker = tracker;
    }
}
