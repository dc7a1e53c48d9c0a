package app.sqm;

import app.diagnostics.accumulator.Accumulator;
import wifi.network.WiFiNetwork;

/**
 * Told when a connection stops, with its collected data and traffic, to write the SQM stop record.
 */
public interface SqmRecordListener {
    void onConnectionStopped(int disconnectReason, Accumulator connectionData, WiFiNetwork disconnectedNetwork,
                             double uploadMegaBytes, double downloadMegaBytes);
}
