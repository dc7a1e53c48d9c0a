/*
 * Counts a UDP test's sent, received and lost packets, keeps a ticks list, and wraps them into a
 * UdpRecord whose count fields are single-element lists.
 */
package net.dalvetix.result;

import app.speedtest.model.UdpRecord;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdpTestRecord extends TestRecord {
    public int lostPackets;
    public int receivedPackets;
    public int sentPackets;
    public List<Integer> ticks;

    public UdpTestRecord() {
        this.ticks = new ArrayList();
        this.sentPackets = 0;
        this.receivedPackets = 0;
        this.lostPackets = 0;
        this.ticks = new ArrayList();
    }

    public UdpRecord getUdpRecord(long duration) {
        // Example: 50 sent and 48 received give received [48] and sent [50]; ticks is passed on as
        // the same list.
        Integer throughput = Integer.valueOf(this.receivedPackets);
        // The lists hold packet counts (Integer); they go through raw List because UdpRecord's
        // constructor declares its lists as List<String>.
        List received = Arrays.asList(throughput);
        List sent = Arrays.asList(Integer.valueOf(this.sentPackets));
        List ticks = this.ticks;
        // Lists.transform returns a lazy view, so clampDuration runs on the single lost count each
        // time the list is read, not once here.
        List lost = Lists.transform(Arrays.asList(Integer.valueOf(this.lostPackets)), UdpRecord.DurationLimiter::clampDuration);
        return new UdpRecord((int) duration, null, received, sent, ticks, lost, null);
    }
}
