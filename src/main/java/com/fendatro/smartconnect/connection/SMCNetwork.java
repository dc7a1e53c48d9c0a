package com.fendatro.smartconnect.connection;

public abstract class SMCNetwork {
    /**
     * Network type
     */
    public final String mNetworkType;

    public SMCNetwork(final String networkType) {
        // The network type is fixed once, at construction.
        this.mNetworkType = networkType;
    }

    /**
     * This api gets the network type whose current state is represented by instance of this class.
     *
     * @return network type
     */
    public String getNetworkType() {
        return mNetworkType;
    }

    /**
     * Subclasses narrow the return type, as SMCMobileNetwork does.
     */
    @Override
    public abstract SMCNetwork clone();
}
