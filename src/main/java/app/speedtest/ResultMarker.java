/*
 * A marker interface that declares no methods.
 */
package app.speedtest;

public interface ResultMarker {
}
