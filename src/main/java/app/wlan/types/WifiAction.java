/*
 * Plain enum of two Wi-Fi action values, with no fields or methods.
 */
package app.wlan.types;

public enum WifiAction
{
    DISCONNECT,
    ASSOCIATE
}
