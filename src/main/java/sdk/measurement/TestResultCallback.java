/*
 * Bundles the SpeedTestManager and the listener that handleResult passes to the data collector
 * together with the combined result.
 */
package sdk.measurement;

import measurement.collect.CollectionCallback;
import app.speedtest.ErrorListener;

public class TestResultCallback implements CollectionCallback {

	public final SpeedTestManager owner;
	public final ErrorListener sink;

	public TestResultCallback(SpeedTestManager owner, ErrorListener sink) {
		this.owner = owner;
		this.sink = sink;
	}

}
