/*
 * Plain enum of six connectivity states, including UNKNOWN, with no fields or methods.
 */
package app.wlan.types;

/**
 *  @class ConnectivityState
 */
public enum ConnectivityState {

    UNKNOWN, CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING, SUSPENDED
}
