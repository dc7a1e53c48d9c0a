/*
 * Empty type accepted by the Bounds constructor; it declares no members.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class SampleBase {
}
