/*
 * Serves the directory records for an SSID and security pair through a single process-wide
 * instance. getNetworkRecord looks the pair up in a cache map, queries WifiNetworkHelper on a
 * miss, and substitutes a one-item unknown-network list when the query finds nothing. Each lookup
 * also marks the returned list exclusive or not from a shared-preferences list of SSIDs. At most
 * every two hours it purges cached lists idle for longer than that. Access to the cache is guarded
 * by locking on the map.
 */
package app.config;

import android.content.Context;
import android.util.Base64;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationEvent;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import app.wifi.db.WifiNetworkHelper;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.device.state.Logger2;
import wifi.network.WiFiNetwork;

/**
 * This is a consumer class of the WifiNetworkHelper class.
 * It queries the database and stores the results in a local cache.
 */
public class NetworkListStore {
    
    public static String TAG = "OM.NetNwListStore";
    public static NetworkListStore instance;
    /**
     * Replaced by every getInstance call and used later for database and preference access, so
     * getInstance must run before getNetworkRecord.
     */
    public static Context context;

    /**
     * Set at construction, so the first purge can happen only two hours later.
     */
    public long lastGarbageCollect = System.currentTimeMillis();
    public LocationListener2 locationListener = new LocationListener2();
    
    /**
     * Network records keyed by "ssid:security".
     */
    public RecordMap cache = new RecordMap();
    
    /**
     * Create the singleton of NetworkListStore
     * @param ctx
     * @return instance
     */
    public synchronized static NetworkListStore getInstance( Context ctx ){
        context = ctx;   // Static context
        if ( instance == null ){
            Logger2.info(TAG, "new instance");
            instance = new NetworkListStore();
        }
        return instance;
    }
    
    /**
     * Registers the location listener with EventCenter for OMLocationEvent.
     */
    public void initialize()
    {
        EventCenter ec = EventCenter.getInstance();
        ec.subscribe( OMLocationEvent.class, locationListener);
    }
    
    /**
     * Clears the record cache.
     */
    public void clearCache()
    {
        synchronized(cache)
        {
            cache.clear();
        }
    }
    
    public NetworkRecordList getUnknownNetworkRecord(String ssid, String security) {
    	// Returns a one-item list so callers always get a record. Its lastUsed is 0, so once
    	// cached it is dropped at the next purge unless a cache hit touches it first.
    	NetworkRecordList recordList = new NetworkRecordList();
    	 //unknown records have priority 1000
        NetworkRecord unknownRecord = new NetworkRecord(ssid, "", "", "", "", security, "", 
        		NetworkRecord.NetworkType.UNKNOWN, 1000, "", "", "");
        recordList.add(unknownRecord);
        
        return recordList;
    }
    /**
     * This method uses the Database to fill the cache. It queries the DB
     * using select and stores the result for the ssid and security
     * in the cache.
     */
    public NetworkRecordList getNetworkRecord( String ssid, String security )
    {
        // get the security info
        security = WiFiNetwork.android2ipassWifiEncryption(security);
        
        // The security is converted before the key is built, so cache keys hold the converted form
        // after the ssid and a colon.
        NetworkRecordList records = null;
        if (cache != null)
        {
            synchronized ( cache ){
                records = cache.get(ssid + ":" + security);
                if (records != null)
                {
                	// Only cache hits refresh lastUsed, and lastUsed is the age the purge below
                	// measures.
                	records.lastUsed  = System.currentTimeMillis();
                }
            }
        }
        if ( records == null ){
            // The query runs outside the lock. Its result, or the unknown fallback when the result
            // is null or empty, is then cached under the same key.
            WifiNetworkHelper db = WifiNetworkHelper.getInstance( context );
            records = db.select( ssid, security);
            if (records == null || records.size() == 0){
            	records = this.getUnknownNetworkRecord(ssid, security);
            }

            synchronized ( cache ){
                cache.put(ssid + ":" + security, records);
            }
        }
          
        // exclusive is recomputed on every call and written on the cached list itself, so every
        // holder of that list sees the latest value.
        boolean foundInExclusivesPref = false;

        // retrieve currently exclusive SSIDs (Base64, ':' separated) //
        String prefs = ApplicationPrefs.getInstance(context).context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE)
                .getString("exclusiveNetworksEx", "");
        try{
            // Each ':'-separated token is the Base64 form of an SSID in UTF-8, and a
            // case-insensitive match with the requested ssid marks the list exclusive. A token
            // that fails to decode ends the scan through the catch, leaving the flag false.
            StringTokenizer items = new StringTokenizer(prefs,":");
            while ( items.hasMoreTokens() ){    
                byte[] decodedSSIDArray = Base64.decode(items.nextToken(), Base64.DEFAULT);
                String decodedSSID = new String(decodedSSIDArray, "UTF-8");
                Logger2.debug("OM.ApplicationPrefs", "decodeSsid:", decodedSSID);
                if ( decodedSSID.compareToIgnoreCase(ssid) == 0 ){
                    foundInExclusivesPref = true;
                    break;
                }
            }
        }
        catch(Exception ex){
            Logger2.error("OM.ApplicationPrefs", "foundInExclusivesPrefEx: ", ex.getMessage());
        }
            
        if(foundInExclusivesPref == true){
            Logger2.info(TAG, "foundInExclusivesPrefEx ssid = ", ssid);
            records.exclusive = true;
        }else{
            records.exclusive = false;
        }
        long timestamp = System.currentTimeMillis();
        // 7200000 ms is two hours. It both spaces purges apart and sets the idle age after which a
        // list is removed: a list last used 90 minutes before a purge stays, while one idle for
        // 121 minutes goes.
        if ( (timestamp - lastGarbageCollect) > 7200000L )
        {
            lastGarbageCollect = timestamp;
            synchronized ( cache ){
                Iterator<NetworkRecordList> li = cache.values().iterator();
                int count = 0;
                while ( li.hasNext() )
                {
                    // drop records not used for two hours
                    NetworkRecordList networkRecords = li.next();
                    if ((timestamp - networkRecords.lastUsed) > 7200000L)
                    {
                        ++count;
                        // Removing through the iterator lets entries be dropped while the values
                        // are being walked.
                        li.remove();
                    }
                }
                Logger2.info(TAG, String.format("garbageCollect purged %d record, %d remaining in cache", 
                        count, cache.size()));
            }
        }
        return records;
    }

    /**
     * Generates a string description of the cache.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer(200);
        Set<String> l = cache.keySet();
        sb.append("### NetNwList Cache\n");
        for ( String s : l ){
            sb.append( s );
            sb.append(String.format(":%d ",cache.get( s ).size() ));
        }
        sb.append( "\n" );
        return sb.toString();
    }
    
    private class LocationListener2 extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            // The cast relies on initialize subscribing this listener only to OMLocationEvent.
            OMLocationEvent locEvent = (OMLocationEvent) event;
            if ( null != locEvent )
            {
                passThroughA(locEvent.latitude);
                passThroughB(locEvent.longitude);
            }
        }
    }
    private String passThroughA(String latitude)
    {
        return latitude;
    }
    private String passThroughB(String longitude)
    {
        return longitude;
    }
}
