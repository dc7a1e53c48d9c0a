/*
 * Plain enum of three network transport values, Undefined among them.
 */
package app.wlan.types;

/**
 *  @class NetworkTransport
 */
public enum NetworkTransport {

    Undefined,
    WIFI,
    MDS
}
