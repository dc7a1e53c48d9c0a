/*
 * Receives timeout settings from TimeoutPolicyParser and files them in the owning TimeoutPolicy:
 * default timeouts keyed by auth type, and per-network timeouts keyed by SSID plus auth type.
 */
package connection.policy;

import app.config.TimeoutPolicyParser;
import app.device.state.Logger2;

import java.util.ArrayList;

public class TimeoutParserListener implements TimeoutPolicyParser.TimeoutListener
{
    public final TimeoutPolicy manager;
    
    public TimeoutParserListener(TimeoutPolicy manager)
    {
        this.manager = manager;
    }
    
    public void addDefaultTimeout(int timeout, TimeoutPolicy.AuthType type, ArrayList<Integer> causes)
    {      
        // Entries without a type are logged and dropped. A later default for the same type
        // replaces the earlier one.
        if (type == null)
        {
            Logger2.error(TimeoutPolicy.getTag(manager), "invalid type");
            return;
        }
                    
        TimeoutPolicy.TimeoutEntry entry = new TimeoutPolicy.TimeoutEntry(timeout, type, causes);
        TimeoutPolicy.getTypeTimeouts(manager).put(type, entry);
    }
    
    public void addNetworkTimeout(String ssid, int timeout, TimeoutPolicy.AuthType type, ArrayList<Integer> causes)
    {
        if (ssid == null || type == null)
        {
            Logger2.error(TimeoutPolicy.getTag(manager), "invalid ssid/type");
            return;
        }
        TimeoutPolicy.TimeoutEntry entry = new TimeoutPolicy.TimeoutEntry(timeout, type,causes);
        // The key joins SSID and type, so a network called Guest with AUTH_POST_CRED is stored
        // under Guest:AUTH_POST_CRED.
        String key = TimeoutPolicy.networkKey(manager, ssid, type);
        TimeoutPolicy.getNetworkTimeouts(manager).put(key, entry);
    }

}
