/*
 * Holds the settings shared by every test configuration: a target url, a connection timeout, a UI
 * update interval and an error listener, all final. Subclasses pass these through one of the two
 * constructors.
 */
package app.scan.config;

import app.speedtest.listener.ErrorListener;

/**
 * A base configuration for a network test.
 */
public abstract class BaseConfiguration {
    public final String url;
    public final int timeout;
    public final int uiUpdateInterval;
    public final ErrorListener listener;

    public BaseConfiguration(String url, int connectionTimeout, ErrorListener listener) {
        this.url = url;
        this.timeout = connectionTimeout;
        // The shorter constructor fixes the UI update interval at 200; use the longer one to
        // choose a different value.
        this.uiUpdateInterval = 200;
        this.listener = listener;
    }

    public BaseConfiguration(String url, int connectionTimeout, int uiUpdateInterval,
                             ErrorListener listener) {
        this.url = url;
        this.timeout = connectionTimeout;
        this.uiUpdateInterval = uiUpdateInterval;
        this.listener = listener;
    }
}
