/*
 * Wraps one Google Analytics tracker that sends screen-view hits carrying custom dimensions, and
 * event hits. The constructor picks the tracking ID, stores the new tracker in static fields, and
 * puts an exception reporter in front of the existing default uncaught-exception handler. Context
 * and tracker are static, so every instance sends through whichever tracker was built last. The
 * send methods need a constructor to have run first.
 */
package app.analytics;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.resources2.StringResIds;
import app.device.state.AppUtils;
import app.device.state.Logger2;

import java.util.Map;

public class ClientTracker {

    public static String TAG = "OM.ClientTracker";
    public static Context context;
    public static Tracker tracker;

    public ClientTracker(Context c, boolean autoActivityTracking) {
        context = c;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        // Unbranded builds use the ga_trackingId string resource; branded builds use
        // sdk_trackerId.
        if (!AppUtils.isBranded(context)) {
            tracker = analytics.newTracker(context.getResources().getString(StringResIds.ga_trackingId));
        } else {
            tracker = analytics.newTracker(context.getResources().getString(StringResIds.sdk_trackerId));
        }

        // Must run after the tracker is assigned, because the reporter captures the current
        // tracker when it is created.
        installExceptionHandler();

        if (autoActivityTracking) {
            tracker.enableAutoActivityTracking(true);
        }
    }

    public final void installExceptionHandler() {
        try {
            // The previous default handler is captured, so a crash is reported to analytics and
            // then still passed on to that handler.
            final ExceptionReporter myHandler = new ExceptionReporter(
                    tracker,                                 // Currently used Tracker.
                    Thread.getDefaultUncaughtExceptionHandler(),        // Current default uncaught exception handler.
                    context);                                 // Context of the application.
            // Replaces the reporter's default description with the thread name plus the full stack
            // trace.
            myHandler.setExceptionParser(new AnalyticsExceptionParser());
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    /*
     * Sending Custom Dimension's Data
     */

    public void sendCustomDimension(int ciIndex, String ciData) {
        // A screen-view hit is used only to carry the single dimension at index ciIndex.
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(ciIndex, ciData)
                .build());
    }

    /**
     * Puts every map entry on one hit, so several dimensions travel together; an empty map sends a
     * hit with no dimensions.
     */
    public void sendCustomDimension(Map<Integer, String> customDimensions) {

        // Only IllegalStateException is caught and logged; any other exception reaches the caller.
        try {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

            for (Map.Entry<Integer, String> cData : customDimensions.entrySet()) {
                builder.setCustomDimension(cData.getKey(), cData.getValue());
            }
            tracker.send(builder.build());
        } catch (IllegalStateException e) {
            Logger2.error(TAG, e.getMessage());
        }
    }

    /**
     * Attaches the dimension to the event hit itself rather than sending a separate screen view;
     * the builder takes a primitive long, so a null value throws NullPointerException on unboxing.
     */
    public void sendCustomDimensionWithEvent(int ciIndex, String ciData, String category, String action, String label, Long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .setCustomDimension(ciIndex, ciData)
                .build());
    }

    /*
     * Sending Event Details to Server
     */

    public void sendEvent(String category, String action, String label, Long value) {
        // As with the dimension variant, a null value throws NullPointerException when it is
        // unboxed for setValue.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
