/*
 * Contract for enriching a speed test result builder from device data, reporting errors through
 * the callback.
 */
package measurement.collect;

import android.content.Context;

import app.speedtest.model.SpeedTestResult;

/**
 * Adds the device's context (location, cells, Wi-Fi, connection type) to a finished speed test
 * result and stores it.
 */
public interface DataCollector {
    void getAdditionalData(Context context, SpeedTestResult.Builder builder, CollectionCallback callback);
}
