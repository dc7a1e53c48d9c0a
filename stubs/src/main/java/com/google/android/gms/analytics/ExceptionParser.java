package com.google.android.gms.analytics;

// Stands in for Google Analytics' ExceptionParser.
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
