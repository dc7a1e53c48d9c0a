/*
 * Empty type accepted by the Packet constructor; it declares no members.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class Clock {
}
