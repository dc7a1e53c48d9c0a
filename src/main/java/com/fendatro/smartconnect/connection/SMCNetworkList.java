/*
 * Holds a list of Wi-Fi networks, one active network that may be Wi-Fi or mobile, and an error
 * code, and most accessors lock on the instance. clone builds a new holder by calling clone on the
 * active network and on each list entry.
 */
package com.fendatro.smartconnect.connection;

import java.util.ArrayList;

public class SMCNetworkList {

    public ArrayList<SMCWiFiNetwork> mNetworkList = new ArrayList<>();
    public SMCNetwork mActiveNetwork;
    /**
     * Zero means no error: toString prints the code only when it is nonzero, and clearNetworks
     * resets it to zero.
     */
    public int mErrorCode = 0;

    public SMCNetworkList() {
    }

    public synchronized void clearNetworks() {
        mActiveNetwork = null;
        mNetworkList.clear();

        mErrorCode = 0;
    }

    @Override
    public synchronized SMCNetworkList clone() {
        SMCNetworkList clonedObj = new SMCNetworkList();

        if (mActiveNetwork != null) {
            if (mActiveNetwork instanceof SMCWiFiNetwork) {
                clonedObj.setActiveNetwork(((SMCWiFiNetwork) mActiveNetwork).clone());
            } else {
                // Any active network that is not an SMCWiFiNetwork must be an SMCMobileNetwork,
                // because this branch casts to it.
                clonedObj.setActiveNetwork(((SMCMobileNetwork) mActiveNetwork).clone());
            }
        } else {
            clonedObj.setActiveNetwork(null);
        }

        for (SMCWiFiNetwork nws : mNetworkList) {
            // Entries go into the clone's own new list, which it reaches through its getter.
            clonedObj.getNetworkList().add(nws.clone());
        }

        clonedObj.setErrorCode(mErrorCode);

        return clonedObj;
    }

    public synchronized SMCNetwork getActiveNetwork() {
        return mActiveNetwork;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Returns the live list rather than a copy, so the lock covers only this call and not the
     * caller's later iteration.
     */
    public synchronized ArrayList<SMCWiFiNetwork> getNetworkList() {
        return mNetworkList;
    }

    public synchronized void setActiveNetwork(SMCNetwork activeNetwork) {
        mActiveNetwork = activeNetwork;
    }

    public void setErrorCode(int nErrorCode) {
        mErrorCode = nErrorCode;
    }

    /**
     * Keeps the caller's list by reference.
     */
    public synchronized void setNetworkList(ArrayList<SMCWiFiNetwork> networkList) {
        mNetworkList = networkList;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public synchronized String toString() {
        StringBuffer deviceString = new StringBuffer();

        deviceString.append("Networks=");
        // With two entries, no active network and no error, this gives "Networks=2, NetworkList=[x
        // y ]", where x and y are the entries' compact strings.
        deviceString.append(mNetworkList.size());
        if (mActiveNetwork != null) {
            deviceString.append("ActiveNetwork=[");
            deviceString.append(mActiveNetwork.toString());
            deviceString.append("] ");
        }
        deviceString.append(", NetworkList=[");
        for (SMCWiFiNetwork nws : mNetworkList) {
            deviceString.append(nws.toCompactString());
            deviceString.append(" ");
        }
        deviceString.append("]");
        if (mErrorCode != 0) {
            deviceString.append(", Error : ");
            deviceString.append(mErrorCode);
        }

        return deviceString.toString();
    }
}
