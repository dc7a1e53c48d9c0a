package app.scan;

import androidx.annotation.NonNull;

/**
 * Represents a single measurement of a point in time and the number of bytes transmitted up to
 * this point in time.
 */
public final class BandwidthSample {
    /**
     * startTime is wall-clock milliseconds; elapsed counts milliseconds from it.
     */
    public final long startTime;
    public final long elapsed;
    /**
     * Total bytes transferred since the start, not the bytes in this interval alone.
     */
    public final long size;

    public BandwidthSample(long startTime, long elapsed, long size) {
        this.startTime = startTime;
        this.elapsed = elapsed;
        this.size = size;
    }

    @NonNull
    @Override
    public String toString() {
        String r = "BandwidthSample{";
        r += "startTime=" + startTime;
        r += "time=" + elapsed;
        r += ", size=" + size;
        r += '}';
        return r;
    }
}
