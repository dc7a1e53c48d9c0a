/*
 * Receives a test error together with its session; SpeedTestManager's start methods report
 * configuration failures with a null session.
 */
package app.speedtest;

import sdk.measurement.ErrorInfo;

public interface ErrorListener {
    void onError(TestSession test, ErrorInfo error);
}
