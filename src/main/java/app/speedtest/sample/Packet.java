/*
 * Packet that keeps its sequence number as a public, mutable long.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class Packet {

    public long sequence;

    public Packet(long timeStamp, long sequence, Clock clock) {
        this.sequence = sequence;

    }
}
