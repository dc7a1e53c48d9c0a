package app.speedtest;

import app.speedtest.sample.Bounds;
import app.speedtest.sample.ThroughputSample;

import sdk.measurement.ErrorInfo;

/**
 * Receives a latency (ping) test's progress and its final result. startPingTest also uses onError
 * to report configuration errors.
 */
public interface LatencyTestCallback extends ErrorListener {

    void onProgress(TestSession session, Bounds progress);

    void onFinish(TestSession session, ThroughputSample result, ErrorInfo error);
}
