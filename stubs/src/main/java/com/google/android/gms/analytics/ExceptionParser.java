// Stand-in for Google Analytics' ExceptionParser (play-services-analytics is not served by Maven Central); not the real library.
package com.google.android.gms.analytics;

// Stands in for Google Analytics' ExceptionParser.
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
