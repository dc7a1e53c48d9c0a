package app.network;

import android.os.Build;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.util.AppHelpers;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import net.zallalio.MdsNetwork;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;

/**
 * A synchronized list of networks. In addition this list also contains the
 * active network connection.
 * 
 */
public final class NetworkCollection
{
    /**
     * the list of networks for connectivity status event
     */
    public ArrayList<WiFiNetwork> networks;

    /**
     * the active (hot) network, if any
     */
    public ActiveNetworkInfo     activeNetwork;

    /**
     * cellular network info
     */
    public MdsNetwork          mobileDataState;

    // guards the networks list
    public static final Object lock = new Object();

    /**
     * create a network list
     * 
     */
    public NetworkCollection ()
    {
        // lock is static, so every collection, including snapshots and clones, serializes on one
        // monitor.
        networks = new ArrayList<WiFiNetwork>() ;
    }


    /**
     * clear the network collection.
     *
     */
    public void clearNetworks()
    {
        synchronized (lock) {
           networks.clear();
        }
    }

    
    
    /**
     * Clear the network collection, keeping only the member with the SSID of the given network.
     * 
     * @param hotnetwork
     */
    public void setColdNetworkOnly(WiFiNetwork hotnetwork)
    {
        // fetch the actual list member if any
        if (hotnetwork != null) {
            // Matched on SSID only, case-sensitive; the first member with that SSID is kept
            // whatever its security.
            hotnetwork = getNetwork(hotnetwork.ssid);
        }
        
        // A null or unmatched network empties the list; activeNetwork is left as it is.
        synchronized (lock) {
           networks.clear();
           
           if (hotnetwork != null) {
              networks.add(hotnetwork);
           }
        }
    }

    /**
     * add a network to the collection.
     * 
     * @param nw
     */
    public void addNetwork(final WiFiNetwork nw)
    {
        synchronized (lock) {
           networks.add(nw);
        }
    }

    
    /**
     * add a list of networks to the collection.
     * 
     * @param list of new networks
     */
    public void addNetworks (final ArrayList<WiFiNetwork> list)
    {
        synchronized (lock) {
           // Duplicates are not checked, and a null list throws NullPointerException.
           networks.addAll(list);
        }
    }

   
    /**
     * @param ssid
     * @return null if no non-exclusive network is found. The network otherwise.
     */
    public WiFiNetwork getNetwork(final String ssid, final String security) {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                final String n = network.ssid ;
                final String sec = network.security ;

                // Exclusive members are skipped, so null can be returned even when SSID and
                // security match.
                if (ssid.compareTo(n) == 0 && security.compareTo(sec) == 0  && !network.isExclusive()) {
                    return network;
                }
            }
        }
        return null;
    }
    
    
    /**
     * @param mac address of network
     * @return null if network is not found otherwise the network with matching BSSID.
     */
    public WiFiNetwork findNetwork(String mac)
    {
        synchronized (lock) {
            for (WiFiNetwork n : networks)
            {
                // Case-insensitive, so "AA:BB" matches "aa:bb"; mac must be non-null.
                if (mac.compareToIgnoreCase(n.bssidPlain) == 0) {
                    return n;
                }
            }
        }
        
        return null ;

    }
    
    /**
     * @param ssid
     * @return null if network is not found. The network otherwise.
     */
    public WiFiNetwork getNetwork(final String ssid) {
        synchronized (lock) {
            for (WiFiNetwork network : networks)
            {
                final String n = network.ssid ;
                // Exact, case-sensitive match; first member with the SSID wins.
                if (ssid.compareTo(n) == 0) {
                    return network;
                }
            }
        }
        return null;
    }
    
    public WiFiNetwork getNetworkCaseInsensitive(final String ssid) {
	  synchronized (lock) {
          for (WiFiNetwork network : networks)
          {
              final String n = network.ssid ;
              // equalsIgnoreCase tolerates a null member SSID and simply skips it.
              if (ssid.equalsIgnoreCase(n)) {
                  return network;
              }
          }
      }
      return null;
  }
      
    
    /**
     * Returns a copy so callers can iterate without the lock; the elements are the same objects.
     */
    public ArrayList<WiFiNetwork> getAllNetworks() {
        synchronized (lock) {
            ArrayList<WiFiNetwork> networkList = new ArrayList<WiFiNetwork>();
            networkList.addAll(networks);
            return networkList;
        }
    }
    
    /**
     * @return the count of all networks.
     */
    public int getNetworkCount()
    {
        synchronized (lock) {
            return networks.size();
        }
    }
    

    /**
     * Returns all known networks excluding hot network.
     * 
     * @return
     */
    public ArrayList<WiFiNetwork> getColdNetworks()
    {
        synchronized (lock) {
            ArrayList<WiFiNetwork> ret = new ArrayList<WiFiNetwork>();
            ret.addAll(networks);
                
            if (activeNetwork != null)
            {
                // remove the hot network from the list
                int  index = networks.indexOf(activeNetwork.network);
                if (index != -1)
                {
                    ret.remove(index);
                }
            }
    
            return ret;
        }

    }
    
    /**
     * @param nw
     * @return String representation of the network for logging
     */
    public final String describeNetwork (WiFiNetwork nw)
    {
        StringBuilder strbuf = new StringBuilder() ;
        
        // Produces "ssid<bssid-i(acc=..., ocn=...)>" for networks that support authentication and
        // "ssid<bssid-o>" otherwise; the event type follows unless DISCONNECTED.
        boolean omac = nw.supportsAuthentication () ;
        strbuf.append (String.format("%s<%s", nw.ssid, nw.bssid));
        strbuf.append(omac ? String.format("-i(acc=%s, ocn=%d)>", nw.getAccessType (), nw.getThemisDerivedConfidence ())  : "-o>");
        
        final ConnectionEventType eventType = nw.callback ;
        if (eventType != ConnectionEventType.DISCONNECTED) {
           strbuf.append(String.format("(%s)", eventType)) ;
        }
            
        return strbuf.toString ();
    }

    
    /**
     * @return a string description of all networks in the list including the "active" network.
     */
    @Override
    public String toString() 
    { 
        StringBuffer strbuf = AppHelpers.wrapStringBuffer("Networks=") ;
        // The count includes the hot network, while the Cold section below leaves it out.
        strbuf.append(getNetworkCount());

        if (activeNetwork != null) {
            strbuf.append("`Hot=[");
            // activeNetwork.network must be non-null here, since describeNetwork reads its fields.
            strbuf.append(describeNetwork(activeNetwork.network));
            strbuf.append("] ");
        }
        
        strbuf.append(" `Cold=[");
        if (mobileDataState != null) {
            strbuf.append(String.format ("MDS<%s:%s>", mobileDataState.simOperatorName, (mobileDataState.roaming ? "(ROAMING)" : "(CONNECTED)")));
            strbuf.append(" ") ;
        }

        for (WiFiNetwork nw : getColdNetworks())
        {
            strbuf.append(describeNetwork (nw));
            strbuf.append(" ") ;
        }

        strbuf.append("]");
        return strbuf.toString();
    }

    
    /**
     * @return a new copy of the network collection with the active network.
     * 
     * @note the access points of every network are cleared.
     */
    public NetworkCollection snapshot ()
    { 
        // clearAccessPoints runs on the same objects the live list holds, so whatever it clears is
        // cleared in this collection too.
        synchronized (lock) {
            NetworkCollection snapshot = new NetworkCollection();

            for (WiFiNetwork n : networks) {
                n.clearAccessPoints ();
                snapshot.networks.add (n);
            }

            snapshot.activeNetwork = activeNetwork;
            snapshot.mobileDataState = mobileDataState;
            return snapshot;
            
        }
    }

    
    /**
     * @return a copy of the collection, including the active network and MDS state.
     */
    @Override
    public NetworkCollection clone ()
    {
        // New list, same network objects; super.clone is not used.
        synchronized (lock) {
            NetworkCollection copy = new NetworkCollection();
            copy.networks.addAll(networks);
            copy.activeNetwork = activeNetwork; // shallow copy!
            copy.mobileDataState = mobileDataState; // shallow copy!
            return copy;
        }
    }
    

    /**
     * @param trigger
     * @param hotnetwork
     * @param status
     * @param code
     * @param tag
     */
    public void setActiveNetwork(ConnectionTrigger trigger, WiFiNetwork hotnetwork, ConnectionEventType status, int code, Object tag)
    {
        // A null network is ignored and the current active network stays.
        if (hotnetwork == null) {
            return;
        }
        // Below Android P, an empty SSID is rejected; from P on it is accepted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && StringUtils.isNullOrEmpty(hotnetwork.ssid)) {
            Logger2.error("OM.NetworkCollection", "SSID null/empty not setting Active network");
            return;
        }

        // reuse the collection's member for the hot network if there is one
        WiFiNetwork hotnwref = null;
        // On first activation the list member with that SSID is reused, so later copies also
        // update the list entry. Once active, the existing object is kept and overwritten while
        // the SSID is the same; otherwise the list member with the new SSID is used.
        if (activeNetwork == null) {
            activeNetwork = new ActiveNetworkInfo();
            hotnwref = getNetwork (hotnetwork.ssid);
        }
        else {
            hotnwref = activeNetwork.network ;
            if (hotnwref != null && !hotnetwork.ssid.equals(hotnwref.ssid)) {
                hotnwref = getNetwork (hotnetwork.ssid);
            }
        }

        activeNetwork.network = (hotnwref == null ? hotnetwork : hotnwref);
        activeNetwork.network.copy (hotnetwork);
        activeNetwork.connectionMode = trigger;
        activeNetwork.statusCode = code;
        activeNetwork.payload = tag;

        Logger2.debug("OM.NetworkCollection", "set Active network success");
    }

    
    /**
     * @param newWifiRef
     */
    public void updateNetwork(WiFiNetwork newWifiRef)
    { 
        synchronized (lock) {
            //
            // update the network side of the list and sync it with the active network; 
            // 

            String ssid = newWifiRef.ssid;
            // getNetwork takes the same lock again; Java monitors are reentrant, so this does not
            // block.
            WiFiNetwork currRef = getNetwork (ssid) ;
            //
            // if the network is not in the list, fall back to the active network
            // when it has the same SSID.
            //
            if (currRef == null) {
                if (activeNetwork == null) {
                    return ;
                }
                
                currRef = activeNetwork.network ;
                // Falls back only on an exact SSID match with the active network; otherwise the
                // update is dropped.
                if (currRef == null || ssid.compareTo (currRef.ssid) != 0) {
                    return ;
                }
            }
            
            // Updated in place so both the list and activeNetwork see the new values.
            currRef.copy(newWifiRef);
        }
    } 


}
