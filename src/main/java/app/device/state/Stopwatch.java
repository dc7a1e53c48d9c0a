/*
 * Stores System.nanoTime readings from the synchronized start and stop calls, and running shows
 * whether a stop is still pending.
 */
package app.device.state;

/**
 * Records start and stop times, in nanoseconds.
 */
public class Stopwatch {
    public boolean running;
	public long startNanos;
	public long stopNanos;
	public long elapsedNanos;

    public synchronized void start(){
        startNanos = System.nanoTime();
        running = true;
    }

    public synchronized void stop(){
        stopNanos = System.nanoTime();
        running = false;
    }
}
