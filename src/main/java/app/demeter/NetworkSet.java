/*
 * Holds a scan's networks keyed by SSID and measures how far two scans share access points.
 */
package app.demeter;

import wifi.network.WiFiNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkSet {
    public HashMap<String, WiFiNetwork> networkMap = new HashMap<String, WiFiNetwork>();

    /**
     * Entries are clones; a repeated SSID keeps only the last network given.
     */
    public NetworkSet(List<WiFiNetwork> networks) {
        for (WiFiNetwork n : networks) {
            networkMap.put(n.ssid, n.clone());
        }
    }

    public synchronized HashMap<String, WiFiNetwork> getNetworkMap() {
        return this.networkMap;
    }

    /**
     * Returns the fraction of other's distinct access points also present here, compared by equals
     * and hashCode. Example: other has 4 and this set contains 3 of them, giving 0.75. A null
     * other gives 1.0.
     */
    public synchronized double overlap(NetworkSet other) {
        if (other != null) {
            Set<Object> otherAccessPoints = new HashSet<Object>();
            for (WiFiNetwork otherNetworks : other.networkMap.values()) {
                otherAccessPoints.addAll(otherNetworks.getAccessPointList());
            }

            // no access points in the other set means no overlap
            if (otherAccessPoints.size() == 0)
                return 0;

            Set<Object> myAccessPoints = new HashSet<Object>();
            for (WiFiNetwork networks : networkMap.values()) {
                myAccessPoints.addAll(networks.getAccessPointList());
            }

            myAccessPoints.retainAll(otherAccessPoints);

            return (double) myAccessPoints.size() / otherAccessPoints.size();
        } else
            return 1.0;
    }
}
