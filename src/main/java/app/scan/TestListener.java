package app.scan;

/**
 * Callbacks a speed test uses to report its start, samples, completion and errors.
 */
public interface TestListener {

    void onUiUpdate(BandwidthSample result);

    void onStart(SpeedTest speedTest);

    void onComplete(ScanManager.CompletionState state);

    void onMeasurement(BandwidthSample result);

    void onError(Throwable e);
}
