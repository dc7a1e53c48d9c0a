package app.speedtest.listener;

import app.scan.BandwidthSample;
import app.scan.ScanManager;

import java.util.List;

/**
 * Progress and result callbacks for a speed test; failures arrive through inherited onError.
 */
public interface SpeedTestListener extends ErrorListener {

    /**
     * @param sample The stats of this sample
     * @param bitsRate The speed of this test so far
     * @param testType The type of test
     * @param percentageDone percentage done
     */
    void onDataUpdate(BandwidthSample sample, double bitsRate, ScanManager.TestType testType, Integer percentageDone);

    /**
     * @param progress The progress measured so far.
     */
    void onUiProgress(int progress);

    /**
     * Receives the whole sample list, unlike onDataUpdate, which gets one sample.
     */
    void onComplete(List<BandwidthSample> samples, double bitsRate, ScanManager.TestType testType, Integer percentageDone, ScanManager.CompletionState completionState);
}
