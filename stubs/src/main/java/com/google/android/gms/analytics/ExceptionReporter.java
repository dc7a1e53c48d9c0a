// Stand-in for Google Analytics' ExceptionReporter (play-services-analytics is not served by Maven Central); not the real library.
package com.google.android.gms.analytics;

import android.content.Context;

// Stands in for Google Analytics' ExceptionReporter: sends a fatal exception hit, then hands the crash to the earlier handler.
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = parser != null ? parser.getDescription(thread.getName(), throwable) : String.valueOf(throwable);
        java.util.Map<String, String> hit = new java.util.HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", "1");
        tracker.send(hit);
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
