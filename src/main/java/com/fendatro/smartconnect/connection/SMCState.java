/*
 * Base for connection states, each holding its own clone of the active network.
 */
package com.fendatro.smartconnect.connection;

public abstract class SMCState {
    public final SMCNetwork mActiveNetwork;

    public SMCState(SMCNetwork activeNetwork) {
        // A null network stays null; any network that is not SMCWiFiNetwork is cast to
        // SMCMobileNetwork before cloning.
        mActiveNetwork = activeNetwork == null ? null : (
                (activeNetwork instanceof SMCWiFiNetwork) ?
                        ((SMCWiFiNetwork) activeNetwork).clone() :
                        ((SMCMobileNetwork) activeNetwork).clone());
    }

    public SMCNetwork getActiveNetwork() {
        return mActiveNetwork;
    }
}
