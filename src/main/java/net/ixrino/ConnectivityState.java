/*
 * Mutable holder of two public connectivity flags, with a getter only for the lost flag.
 */
package net.ixrino;

public class ConnectivityState {
    public boolean pendingCheck;
    public boolean internetConnectivityLost;

    public boolean isInternetConnectivityLost() {
        return internetConnectivityLost;
    }
}
