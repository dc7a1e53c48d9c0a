/*
 * Callback that reports a failure as a Throwable; the other listeners extend it.
 */
package app.speedtest.listener;

public interface ErrorListener {
    void onError(Throwable t);
}
