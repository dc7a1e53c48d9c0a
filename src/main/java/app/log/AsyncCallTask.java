/*
 * Captures the arguments of one log-collection call so it can run later, for example on another
 * thread, and hands them unchanged to the collector's collectLogsInternal.
 */
package app.log;

import app.diagnostics.accumulator.Accumulator;

public class AsyncCallTask implements Runnable {

    public final String url;
    public final String key;
    public final String value;
    public final String contentType;
    public final String body;
    public final Accumulator callback;
    public final JsonLogCollector target;
    public final boolean sync;
    public final boolean secure;

    public AsyncCallTask(JsonLogCollector target_, String url_, String key_, String value_, String contentType_, String body_, Accumulator callback_, boolean sync_, boolean secure_) {
        target = target_;
        url = url_;
        key = key_;
        value = value_;
        contentType = contentType_;
        body = body_;
        callback = callback_;
        sync = sync_;
        secure = secure_;
    }

    @Override
    public void run() {
        // Every field is final and set in the constructor, so the call sees exactly the values
        // captured when the task was created.
        target.collectLogsInternal(url, key, value, contentType, body, callback, sync, secure);
    }
}
