/*
 * Formats an uncaught exception for the analytics exception reporter as the thread name, a colon
 * and a space, then the full stack trace.
 */
package app.analytics;

import android.util.Log;

import com.google.android.gms.analytics.ExceptionParser;

public class AnalyticsExceptionParser implements ExceptionParser {

    public AnalyticsExceptionParser() {
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        return threadName + ": " + Log.getStackTraceString(throwable);
    }

}
