/*
 * A HashMap from "ssid:security" keys to record lists, used as NetworkListStore's cache.
 */
package app.config;

import java.util.HashMap;

public class RecordMap extends HashMap<String, NetworkRecordList>{
    
    public RecordMap()
    {
       super();
    }
 
}
