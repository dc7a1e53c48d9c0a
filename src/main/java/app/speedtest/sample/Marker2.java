/*
 * Empty type accepted by the SpeedSample constructor; it declares no members.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class Marker2 {
}
