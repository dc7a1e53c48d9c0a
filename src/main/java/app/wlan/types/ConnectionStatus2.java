/*
 * Plain enum of three connection status values, with no fields or methods.
 */
package app.wlan.types;

/**
 *  @class ConnectionStatus2
 */
public enum ConnectionStatus2 {
    CONNECTED, ONLINE, DISCONNECTED
}
