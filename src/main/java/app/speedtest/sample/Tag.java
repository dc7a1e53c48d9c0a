/*
 * Empty type accepted by the ThroughputSample constructor; it declares no members.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class Tag {
}
