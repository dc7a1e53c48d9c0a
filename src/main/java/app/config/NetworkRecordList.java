package app.config;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Wraps a List of NetworkRecord objects adds a timestamp to assist with
 * managing cache usage.
 */
public class NetworkRecordList extends ArrayList<NetworkRecord>{
    
    /**
     * 0 until set. NetworkListStore drops a list when more than two hours pass since this time.
     */
    public long lastUsed;
    /**
     * Rewritten by NetworkListStore on every lookup.
     */
    public boolean exclusive = false;

    public NetworkRecordList()
    {
        super();
    }
    
    /**
     * Creates a deep copy of this list and returns it
     */
    @Override
    public NetworkRecordList clone( ){
        // Null elements are skipped, so the copy can be shorter. Each record is copied with
        // NetworkRecord.clone.
        NetworkRecordList networkList = new NetworkRecordList();
        networkList.lastUsed = lastUsed;
        networkList.exclusive = exclusive;
        ListIterator<NetworkRecord> li = this.listIterator();
        if ( li != null ){
            while ( li.hasNext() ){
                NetworkRecord item = li.next();
                if ( item != null )
                    networkList.add( item.clone() );
            }
        }
        return networkList;
    }
    

}
