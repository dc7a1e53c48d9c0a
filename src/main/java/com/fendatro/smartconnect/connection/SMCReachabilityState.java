/*
 * Snapshot of the active network, plus whether it was found reachable, built on SMCState's stored
 * copy.
 */
package com.fendatro.smartconnect.connection;

public class SMCReachabilityState extends SMCState {
    public final boolean mReachable;
    public SMCReachabilityState(SMCNetwork activeNetwork, boolean reachable) {
        super(activeNetwork);
        mReachable = reachable;
    }

    public boolean isReachable() {
        return mReachable;
    }
}
