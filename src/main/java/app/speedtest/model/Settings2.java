/*
 * Empty type accepted by LatencyRecord's constructor; it declares no members.
 */
package app.speedtest.model;

public class Settings2 {
}
