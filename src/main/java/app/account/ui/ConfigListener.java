package app.account.ui;

import app.speedtest.ResultMarker;

/**
 * Ignores every config callback and does not keep the owner.
 */
public class ConfigListener implements ResultMarker {
    public ConfigListener(ConfigOwner owner) {}

    @Override
    public void onConfigDownloaded(String config) {}

    @Override
    public void onConfigNotAvailable() {}

    @Override
    public void onError(Throwable t) {}
}
