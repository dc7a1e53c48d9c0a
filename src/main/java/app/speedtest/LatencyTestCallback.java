package app.speedtest;

/**
 * Adds nothing beyond onError. startPingTest uses it to report configuration errors.
 */
public interface LatencyTestCallback extends ErrorListener {
}
