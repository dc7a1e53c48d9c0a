/*
 * Sample subtype keeping a timestamp and a count from its constructor arguments.
 */
package app.speedtest.sample;

import java.util.List;

@SuppressWarnings("unused")
public class ThroughputSample extends Sample {

    public int count;
    public long timestamp;

    public ThroughputSample(long totalSend, long now, List data, int max, int count, Tag tag) {
        // The timestamp is taken from the now argument, not from totalSend.
        this.timestamp = now;
        this.count = count;
    }
}
