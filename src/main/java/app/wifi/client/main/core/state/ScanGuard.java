package app.wifi.client.main.core.state;

/**
 * Remembers that the first network scan has been started, so Wi-Fi state broadcasts start it only
 * once.
 */
public final class ScanGuard {
    public static volatile boolean scanStarted;
}
