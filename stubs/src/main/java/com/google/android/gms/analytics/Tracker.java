// Stand-in for Google Analytics' Tracker (play-services-analytics is not served by Maven Central); not the real library.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

// Stands in for Google Analytics' Tracker: adds its tracking id to each hit and queues it on its GoogleAnalytics.
public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        analytics.enqueue(hit);
    }
}
