/*
 * Plain enum of three transport network values, NONE among them.
 */
package app.wlan.types;

public enum TransportNetwork
{
    NONE,
    TRANSPORT_NETWORK_WIFI,
    TRANSPORT_NETWORK_CELLULAR
}
