package app.scan;

/**
 * Difference between a bandwidth sample and the previous one (if any), with the resulting rate.
 */
public class BandwidthDelta {
    public final long elapsed;
    public final long size;
    public final double speed;

    public BandwidthDelta(BandwidthSample current, BandwidthSample previous) {
        if (current.elapsed > 0) {
            long speed = current.size / current.elapsed;
        } else {
            long speed = current.size;
        }

        if (previous != null) {
            this.elapsed = current.elapsed - previous.elapsed;
            this.size = (current.size - previous.size);
        } else {
            this.elapsed = current.elapsed;
            this.size = current.size;
        }

        // Both operands are long, so the quotient is truncated before being stored as double. A
        // size of 1500 over 1000 gives 1.0. At zero elapsed the size itself is used.
        speed = elapsed > 0 ? size / elapsed : size;
    }
}
