/*
 * Declares a marker interface with no methods.
 */
package app.net.http;

public interface ResultMarker {
}
