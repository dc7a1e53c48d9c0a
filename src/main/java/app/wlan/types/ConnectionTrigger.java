/*
 * Plain enum of five connection trigger values, with no fields or methods.
 */
package app.wlan.types;

/**
 *  @class ConnectionTrigger
 */
public enum ConnectionTrigger {
    UNINITIALIZED, OS_CONN, USER_CONN, AUTO_CONN, THEMIS_PROBE
}
