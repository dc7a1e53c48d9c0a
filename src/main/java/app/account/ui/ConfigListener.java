/*
 * Implements the speed test result callbacks for a speed test fragment, but the constructor and
 * every callback do nothing.
 */
package app.account.ui;

import app.speedtest.ResultMarker;

public class ConfigListener implements ResultMarker {
    public ConfigListener(SpeedTestFragment owner) {}

    public void onConfigDownloaded(String config) {}

    public void onConfigNotAvailable() {}

    public void onError(Throwable t) {}
}
