/*
 * Accumulates a TCP transfer's bandwidth samples, speed readings and byte and time totals, and
 * converts them into progress snapshots and a final TcpRecord. The single-sample updateData adds
 * to the running totals, while the list form rebuilds totals and samples from scratch. Both forms
 * append the speed to throughputs and return this.
 */
package net.dalvetix.result;

import app.scan.BandwidthSample;
import app.speedtest.model.TcpRecord;
import app.speedtest.sample.Packet;
import app.speedtest.sample.SpeedSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcpTestRecord extends TestRecord {

    public List<Float> throughputs = Collections.synchronizedList(new ArrayList());
    public List<Packet> samples = Collections.synchronizedList(new ArrayList());
    public long bytesCounter = 0;
    public long elapsedCounter = 0;
    public double lastNetworkSpeed = 0.0d;

    public SpeedSample getTransferProgress(int duration) {
        // The speed passed out is lastNetworkSpeed divided by 8, sent alongside the running byte
        // and elapsed totals and the caller's duration.
        return new SpeedSample((this.lastNetworkSpeed / 8.0d), this.bytesCounter, this.elapsedCounter, duration, null);
    }

    public TcpRecord getTcpRecord(long duration) {
        List throughput = Collections.singletonList(Float.valueOf(-1.0f));
        List speed = Collections.singletonList(Float.valueOf(-1.0f));
        ArrayList sequences = new ArrayList();
        // Produces one float per stored Packet's sequence value, in sample order; throughputs is
        // passed on as the same list object.
        for (Packet p : this.samples) {
            sequences.add(Float.valueOf((float) p.sequence));
        }
        return new TcpRecord((int) duration, null, sequences, this.throughputs, null);
    }

    public TcpTestRecord updateData(BandwidthSample bandwidthSample, double networkSpeed) {
        Packet packet = new Packet(bandwidthSample.elapsed, bandwidthSample.size, null);
        this.lastNetworkSpeed = networkSpeed;
        this.throughputs.add(Float.valueOf((float) networkSpeed));
        this.bytesCounter += bandwidthSample.size;
        this.elapsedCounter += bandwidthSample.elapsed;
        this.samples.add(packet);
        return this;
    }

    public TcpTestRecord updateData(List<BandwidthSample> bandwidthSamples, double networkSpeed) {
        // Totals and samples restart at zero, so the list must hold every sample so far. Example:
        // sizes 100 and 200 with elapsed 10 and 20 give bytesCounter 300 and elapsedCounter 30,
        // while throughputs still grows by one entry per call.
        this.bytesCounter = 0;
        this.elapsedCounter = 0;
        this.samples = new ArrayList();
        for (BandwidthSample bandwidthSample : bandwidthSamples) {
            this.bytesCounter += bandwidthSample.size;
            this.elapsedCounter += bandwidthSample.elapsed;
            Packet packet = new Packet(bandwidthSample.elapsed, bandwidthSample.size, null);
            this.samples.add(packet);
        }
        this.throughputs.add(Float.valueOf((float) networkSpeed));
        this.lastNetworkSpeed = networkSpeed;
        return this;
    }
}
