package app.network;

import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A synchronized list of OM networks.
 * 
 */
public class OmNetworkCollection {

    /**
     * the list of OM networks
     */
    public ArrayList<OmNetwork> omNetworks;

    // guards the omNetworks list
    public final Object lock = new Object();

    /**
     * create a network list
     * 
     */
    public OmNetworkCollection() 
    {
        omNetworks = new ArrayList<OmNetwork>();
    }

    
    /**
     * Each network goes only into the first group with the same SSID, replacing any entry with its
     * bssid. Networks with no matching group are dropped, not grouped.
     */
    public void updateWifiNetworks (List <WiFiNetwork> networks) 
    {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                for (OmNetwork omNw : omNetworks) {
                    if (omNw.ssid.compareTo(network.ssid) == 0 ) {
                        omNw.wifiNetworks.put(network.bssid, network);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * @param ssid
     * @return null if network is not found otherwise the network with matching BSSID.
     */
    public WiFiNetwork getWiFiNetwork(final String ssid, final String bssid)
    {
        synchronized (lock) {
            WiFiNetwork network = null;
            // getWifiNetworks locks the same monitor again; this is reentrant and does not block.
            List <WiFiNetwork> wifiNetworks = getWifiNetworks (ssid);
            if (wifiNetworks != null) {
                Iterator<WiFiNetwork> iterator = wifiNetworks.iterator();
                while(iterator.hasNext()) { 
                    WiFiNetwork w = iterator.next();
                    // Exact, case-sensitive BSSID match; entries with a null bssid never match.
                    if(w.bssid != null && w.bssid.equals(bssid)) {
                        network = w;
                        break;
                    }
                }
            }
            return network;
        }
    }

    /**
     * @return null if network is not found otherwise the network with matching ssid.
     */
    public OmNetwork getOMNetwork(final String ssid) {
        synchronized (lock) {
            for (OmNetwork n : omNetworks) {
                // ssid must be non-null; the first group with that exact SSID wins.
                if (ssid.compareTo(n.ssid) == 0) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no group has this SSID.
     */
    public List <WiFiNetwork> getWifiNetworks (String ssid) 
    {
        OmNetwork nw =  getOMNetwork(ssid);
        if (nw != null) {
            return nw.getWifiNetworks ();
        }
        else {
            return null;
        }
    }

    /**
     * Never null: an unknown SSID gives an empty list. Order follows the map's iteration, and
     * entries may be null.
     */
    public List<String> getAssociatedBSSIDs(String ssid) {
        List<String> bssidList = new ArrayList<String>();
        List <WiFiNetwork> netList = getWifiNetworks (ssid);
        if (netList != null) {
            for (Iterator <WiFiNetwork> it = netList.listIterator(); it.hasNext(); ) {
                WiFiNetwork network = it.next();
                bssidList.add (network.bssid);
            }
        }
        return bssidList;
    }
    
    /**
     * clear the om networks collection 
     */
    public void clearOmNetworks() {
        synchronized (lock) {
           omNetworks.clear();
        }
    }

    /**
     * Clear the collection, keeping only the OM network with the SSID of the given network.
     *
     * @param network
     */
    public void setOmNetwork(final WiFiNetwork network) {
        // fetch the actual list member if any
        OmNetwork newNetwork = null;
        // Lookup happens before clearing; a null or unmatched network leaves the collection empty.
        // The kept group keeps all its BSSIDs.
        if (network != null) {
            newNetwork = getOMNetwork(network.ssid);
        }

        synchronized (lock) {
            omNetworks.clear();

            if (newNetwork != null) {
                omNetworks.add(newNetwork);
            }
        }
    }

    /**
     * add a list of networks to the collection.
     *
     * @param list of new networks
     */
    public void addOmNetworks(final ArrayList<OmNetwork> list) {
        synchronized (lock) {
            // Groups are not merged: a second group with a known SSID is appended, and lookups
            // still return the earlier one.
            omNetworks.addAll(list);
         }
    }

    /**
     * A copy of the list; the groups themselves are shared.
     */
    public ArrayList<OmNetwork> getAllOMNetworks() {
        synchronized (lock) {
            ArrayList<OmNetwork> networkList = new ArrayList<OmNetwork>();
            networkList.addAll(omNetworks);
            return networkList;
        }
    }

}
