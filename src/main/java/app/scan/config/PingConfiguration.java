package app.scan.config;

import app.speedtest.listener.PingListener;

/**
 * Use this class to create ping configuration.
 *<p>
 *    If {@link PingConfiguration#numberOfPings} is below 1,
 *    an {@link IllegalArgumentException} is thrown.
 *    {@link PingConfiguration#numberOfPingsRequired} is capped at
 *    {@link PingConfiguration#numberOfPings}.
 *</p>
 */
public final class PingConfiguration extends BaseConfiguration {
    public final int numberOfPings;
    public final int numberOfPingsToIgnore;
    public final int numberOfPingsRequired;

    /**
     * A destination listener that will report the results.
     * @return PingListener for transferring the results
     */
    public PingListener getListener() {
        // The constructor only accepts a PingListener, so this cast cannot fail. It returns null
        // when no listener was given.
        return (PingListener) listener;
    }

    /**
     * Constructs an appropriate String for log messages.
     * @return A string containing the url, ping counts, timeout and listener
     */
    @Override
    public String toString() {
        return "PingConfiguration{" +
                "url='" + url + '\'' +
                ", numberOfPings=" + numberOfPings +
                ", numberOfPingsToIgnore=" + numberOfPingsToIgnore +
                ", numberOfPingsRequired=" + numberOfPingsRequired +
                ", timeout=" + timeout +
                ", listener=" + getListener() +
                '}';
    }

    public PingConfiguration(String url, int numberOfPings, int numberOfPingsToIgnore,
                             int numberOfPingsRequired, int timeout, PingListener listener) {
        super(url, timeout, listener);
        if (numberOfPings < 1) {
            throw new IllegalArgumentException("NumberOfPings must be 1 or higher");
        }
        this.numberOfPings = numberOfPings;
        // Negative values become 0, which skips the warm-up pings.
        this.numberOfPingsToIgnore = Math.max(numberOfPingsToIgnore, 0);
        // The cap keeps the tolerated failure count (numberOfPings minus this) at zero or more.
        // For example, 5 pings with 8 required becomes 5 required, so no failures are allowed.
        this.numberOfPingsRequired = Math.min(numberOfPingsRequired, numberOfPings);
    }
}
