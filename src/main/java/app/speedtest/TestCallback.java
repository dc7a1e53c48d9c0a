package app.speedtest;

import app.speedtest.sample.JitterSample;
import app.speedtest.sample.SpeedSample;

import sdk.measurement.ErrorInfo;

/**
 * Receives a throughput (download or upload) test's progress samples and its final result.
 */
public interface TestCallback extends ErrorListener {

    void onProgress(TestSession session, SpeedSample sample);

    void onFinish(TestSession session, JitterSample result, ErrorInfo error);
}
