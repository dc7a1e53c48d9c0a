/*
 * Abstract, memberless supertype extended by JitterSample and ThroughputSample.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public abstract class Sample {
}
