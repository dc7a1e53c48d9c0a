/*
 * Collects a ping test's counters and latency samples and turns them into a LatencyRecord.
 */
package net.dalvetix.result;

import app.speedtest.model.LatencyRecord;

import java.util.ArrayList;
import java.util.List;

public class LatencyTestRecord extends TestRecord {
    public List<Long> latencies = new ArrayList();
    public List<Integer> sampleIndexes = new ArrayList();
    public int sampleCount = 0;
    public int pretestCount = 0;
    public int pingCount = 0;
    public int timeoutCount = 0;
    public int successCount = 0;

    /**
     * pretestCount becomes interval, sampleCount becomes limit and sampleIndexes becomes values as
     * the same list; latencies and the ping, timeout and success counts are not read here.
     */
    public LatencyRecord getLatencyRecord(int duration) {
        LatencyRecord.Builder builder = new LatencyRecord.Builder();
        builder.interval = this.pretestCount;
        builder.limit = this.sampleCount;
        builder.values = this.sampleIndexes;
        builder.duration = duration;
        return new LatencyRecord(builder, null);
    }
}
