/*
 * Empty type accepted by the SpeedTestResult constructor; it declares no members.
 */
package app.speedtest.model;

@SuppressWarnings("unused")
public class Location2 {
}
