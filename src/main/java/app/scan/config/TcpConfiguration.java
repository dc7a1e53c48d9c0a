/*
 * Immutable settings for a TCP download or upload test: the thread range, measurement times,
 * buffer sizes, pretest timeout, total size and time limit. The nested Builder exposes public
 * mutable fields, and build() passes them all to the constructor. ScanManager reads the thread
 * bounds and pretest timeout to divide the pretest time, and it reads measurementTimes and
 * totalSize to build each test.
 */
package app.scan.config;

import app.speedtest.listener.SpeedTestListener;

import java.util.Arrays;

/**
 * Defines the parameters for a TCP test.
 */
public final class TcpConfiguration extends BaseConfiguration {
    /**
     * Lower bound of the thread range. It is also the fixed thread count for flash runs.
     */
    public final int minThreads;
    public final int maxThreads;
    /**
     * The constructor stores a clone, so later changes to the caller's or the builder's array do
     * not reach this configuration.
     */
    public final int[] measurementTimes;
    public final int downloadBufferSize;
    public final int uploadBufferSize;
    public final long pretestTimeout;
    public final int totalSize;
    public final long timeLimit;

    /**
     * A destination listener that will report the results.
     * @return TestListener for transferring the results
     */
    public SpeedTestListener getListener() {
        // The constructor only accepts a SpeedTestListener, so this cast always succeeds.
        return (SpeedTestListener) listener;
    }

    /**
     * Constructs an appropriate String for log messages.
     * @return A string containing the url, test length, buffer size,
     * timeout, thread count, update interval, and listener
     */
    @Override
    public String toString() {
        // totalSize and timeLimit do not appear in this string.
        return "TcpConfiguration{" +
                "url='" + url + '\'' +
                ", minThreads=" + minThreads +
                ", maxThreads=" + maxThreads +
                ", measurementTimes=" + Arrays.toString(measurementTimes) +
                ", uiUpdateInterval=" + uiUpdateInterval +
                ", connectionTimeout=" + timeout +
                ", pretestTimeout=" + pretestTimeout +
                ", downloadBufferSize=" + downloadBufferSize +
                ", uploadBufferSize=" + uploadBufferSize +
                ", listener=" + getListener() +
                '}';
    }

    public TcpConfiguration(String url, int minThreads, int maxThreads, long pretestTimeout,
                             int connectionTimeout, int[] measurementTimes, int uiUpdateInterval,
                             int downloadBufferSize, int uploadBufferSize,
                             int totalSize, long timeLimit, SpeedTestListener listener) {
        super(url, connectionTimeout, uiUpdateInterval, listener);
        this.maxThreads = maxThreads;
        this.minThreads = minThreads;
        this.pretestTimeout = pretestTimeout;
        // measurementTimes must not be null here, since clone() on a null array throws
        // NullPointerException; a Builder without measurementTimes therefore fails in build().
        this.measurementTimes = measurementTimes.clone();
        this.downloadBufferSize = downloadBufferSize;
        this.uploadBufferSize = uploadBufferSize;
        this.totalSize = totalSize;
        this.timeLimit = timeLimit;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public long getPreTestTimeout() {
        return pretestTimeout;
    }

    /**
     * A builder class for constructing an appropriate TcpConfiguration.
     */
    public static class Builder {
        public int minThreads;
        public int maxThreads;
        public long pretestTimeout;
        public int connectionTimeout;
        public int[] measurementTimes;
        public int uiUpdateInterval;
        public String url;
        /**
         * These are the only non-zero builder defaults; the thread counts, timeouts, sizes and
         * limits stay 0, and the listener stays null, unless they are assigned.
         */
        public int downloadBufferSize = 4096;
        public int uploadBufferSize = 65536;
        public SpeedTestListener listener;
        public int totalSize;
        public long timeLimit;

        public Builder(String url) {
            this.url = url;
        }

        /**
         * Constructs and returns a new TcpConfiguration.
         * @return The newly created TcpConfiguration object
         */
        public TcpConfiguration build() {
            // Each call creates a new configuration from the builder's current field values, so
            // one builder can be changed and built again.
            return new TcpConfiguration(url, minThreads, maxThreads, pretestTimeout,
                    connectionTimeout, measurementTimes, uiUpdateInterval, downloadBufferSize,
                    uploadBufferSize, totalSize, timeLimit, listener);
        }
    }
}
