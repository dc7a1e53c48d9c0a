/*
 * Sample subtype holding one jitter value, which is set at construction and stays publicly
 * mutable.
 */
package app.speedtest.sample;

import java.util.List;

@SuppressWarnings("unused")
public class JitterSample extends Sample {

    public double jitter;

    public JitterSample(double jitter, long now, long startUpload, List<Packet> packets) {
        this.jitter = jitter;

    }
}
