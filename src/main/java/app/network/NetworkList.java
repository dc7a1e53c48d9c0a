package app.network;

import wifi.network.WiFiNetwork;

import java.util.ArrayList;

/**
 * A synchronized list of networks. 
 *
 */
public final class NetworkList
{
    /**
     * the list of networks for connectivity status event
     */
    public ArrayList<WiFiNetwork> networks ;

    /**
     * Guards networks; code that touches the public list directly must hold it too.
     */
    public final Object lock = new Object ();

    
    /**
     * create a network list
     *
     */
    public NetworkList ()
    { 
        networks = new ArrayList<WiFiNetwork> ();
    }

    
    /**
     * clear the networks in the collection, keeping only the one matching the given network
     *
     */
    public void clearExcept (final WiFiNetwork exception)
    { 
        WiFiNetwork hotnetwork = null ;
        if (exception != null) {
            // Matched on SSID and security, so a member with the same SSID but other security is
            // dropped.
            hotnetwork = getNetwork(exception.ssid, exception.security);
        }
        // A null or unmatched exception leaves the list empty.
        synchronized (lock) {
            networks.clear();
            if (hotnetwork != null) {
                networks.add(hotnetwork);
            }
        }
    } 

    /**
     * clear the networks in the collection
     *
     */
    public void clear ()
    { 
        synchronized (lock) {
           networks.clear();
        }
    } 

    
    /**
     * add a network to the collection
     * @param nw
     */
    public void add (final WiFiNetwork nw)
    { 
        synchronized (lock) {
           networks.add (nw);
        }
    }
    
    
    /**
     * network list of SSID and security type
     * @param SSID
     * @return null if network is not found. The network otherwise.
     */
    public WiFiNetwork getNetwork (final String SSID, final String security) {
        synchronized (lock) {
            for (WiFiNetwork network : networks)
            {
                final String ssid = network.ssid ;
                final String sec = network.security ;

                // SSID and security must be non-null; the match is exact and case-sensitive, and
                // the first match wins.
                if (SSID.compareTo(ssid) == 0 && security.compareTo(sec) == 0) {
                    return network;
                }
            }
        }
        
        return null;
    }

}
