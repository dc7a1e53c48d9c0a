// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics is not served by Maven Central); not the real library.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Stands in for Google Analytics' GoogleAnalytics (play-services-analytics is not served): keeps the hits its trackers send.
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private int localDispatchPeriod = 1800;
    /** Hits sent while opted in and not yet dispatched. */
    public final List<Map<String, String>> pendingHits = new ArrayList<>();
    /** Hits handed on by dispatchLocalHits. */
    public final List<Map<String, String>> dispatchedHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    /** Opting out drops the hits not yet dispatched, as the real library does. */
    public synchronized void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut) {
            pendingHits.clear();
        }
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public synchronized void dispatchLocalHits() {
        dispatchedHits.addAll(pendingHits);
        pendingHits.clear();
    }

    synchronized void enqueue(Map<String, String> hit) {
        if (!appOptOut) {
            pendingHits.add(hit);
        }
    }
}
