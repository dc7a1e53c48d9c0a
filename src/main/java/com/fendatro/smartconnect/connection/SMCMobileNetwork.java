package com.fendatro.smartconnect.connection;

import net.zallalio.MdsNetwork;

/**
 * Cellular SMCNetwork whose type is always "mobile". Its fields are public and mutable.
 */
public class SMCMobileNetwork extends SMCNetwork {

    public String mNetworkTypeStr;
    public String mCellId;
    public String mCountryIso;
    public String mDeviceId;
    public String mSubscriberId;
    public String mSimOperator;
    public String mSimOperatorName;
    public int mMdsNetworkType;
    public boolean mIsRoaming;

    /**
     * Creates a new instance {@link SMCMobileNetwork}.
     */
    public SMCMobileNetwork(final MdsNetwork mdsNetwork) {
        super("mobile");

        // The type string comes from networkId, while the int networkType goes to mMdsNetworkType.
        // mdsNetwork must be non-null because its fields are read directly.
        this.mNetworkTypeStr = mdsNetwork.networkId;
        this.mCellId = mdsNetwork.cellId;
        this.mCountryIso = mdsNetwork.networkCountryIso;
        this.mDeviceId = mdsNetwork.imei;
        this.mSubscriberId = mdsNetwork.subscriberId;
        this.mSimOperator = mdsNetwork.simOperator;
        this.mSimOperatorName = mdsNetwork.simOperatorName;
        this.mMdsNetworkType = mdsNetwork.networkType;
        this.mIsRoaming = mdsNetwork.roaming;
    }

    public SMCMobileNetwork() {
        // Leaves every field null, 0 or false, and clone then fills them in.
        super("mobile");
    }

    /* (non-Javadoc)
     * @see com.fendatro.smartconnect.connection.SMCNetwork#clone()
     */
    @Override
    public synchronized SMCMobileNetwork clone() {
        // The lock on this instance is held only while reading, and the public fields can still be
        // written without it. The copy shares the String values, and since String is immutable the
        // two objects stay independent.
        final SMCMobileNetwork network = new SMCMobileNetwork();

        network.mNetworkTypeStr = getNetworkTypeStr();
        network.mCellId = getCellId();
        network.mCountryIso = getCountryIso();
        network.mDeviceId = getDeviceId();
        network.mSubscriberId = getSubscriberId();
        network.mSimOperator = getSimOperator();
        network.mSimOperatorName = getSimOperatorName();
        network.mMdsNetworkType = getMdsNetworkType();
        network.mIsRoaming = isRoaming();

        return network;
    }

    /**
     * This api gets the cellid.
     *
     * @return cellid
     */
    public String getCellId() {
        return mCellId;
    }

    /**
     * This api gets the country iso string
     *
     * @return country iso
     */
    public String getCountryIso() {
        return mCountryIso;
    }

    /**
     * This api gets the device id
     *
     * @return device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * This api gets the MDS network type.
     *
     * @return MDS network type
     */
    public int getMdsNetworkType() {
        return mMdsNetworkType;
    }

    /**
     * This api gets the Network type string.
     *
     * @return Network type
     */
    public String getNetworkTypeStr() {
        return mNetworkTypeStr;
    }

    /**
     * This api gets the telecom sim operator.
     *
     * @return telecom sim operator
     */
    public String getSimOperator() {
        return mSimOperator;
    }

    /**
     * This api gets the telecom sim operator name.
     *
     * @return telecom sim operator name
     */
    public String getSimOperatorName() {
        return mSimOperatorName;
    }

    /**
     * This api gets the subscriber id
     *
     * @return subscriber id
     */
    public String getSubscriberId() {
        return mSubscriberId;
    }

    /**
     * This api returns whether the network is roaming.
     *
     * @return mIsRoaming
     */
    public boolean isRoaming() {
        return mIsRoaming;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns null for an instance built with the no-argument constructor and never filled in.
        return mNetworkTypeStr;
    }
}
