/*
 * Groups WiFiNetwork entries under one SSID in a map keyed by BSSID, so a later entry with the
 * same BSSID replaces the earlier one.
 */
package app.network;

import wifi.network.WiFiNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.ArrayList;

/**
 * OmNetwork groups the networks of one SSID.
 *
 */
public class OmNetwork {
    
    /**
     * Hashmap of wifi networks where bssid is key and network is the value
     */
    public HashMap <String, WiFiNetwork> wifiNetworks;

    public String ssid;

    /**
     * The SSID comes from the given network, which also becomes the first map entry.
     */
    public OmNetwork (WiFiNetwork network) {
        wifiNetworks = new HashMap <String, WiFiNetwork>();
        this.ssid = (network.ssid);
        this.wifiNetworks.put (network.bssid, network);
    }

    /**
     * Returns a new list built in HashMap iteration order, not in insertion order.
     */
    public List<WiFiNetwork> getWifiNetworks () {
        List <WiFiNetwork> netList = new ArrayList<WiFiNetwork>();
        Set<Entry<String, WiFiNetwork>> set = wifiNetworks.entrySet();
        Iterator<Entry<String, WiFiNetwork>> iterator = set.iterator();
        while(iterator.hasNext()){
            Entry<String, WiFiNetwork> entry = iterator.next();
            netList.add (entry.getValue ());
        }
        return netList;
    }
}
