/*
 * Empty type passed with an Endpoint.Builder to build an Endpoint.
 */
package app.speedtest.model;

@SuppressWarnings("unused")
public class ConnectionInfo {
}
