/*
 * Decides whether a WiFi network is a partner roaming network and, if so, asks the device alert
 * handler to show the alert configured for it. loadPolicy fills entryMap from the PartnerCMPolicy
 * XML file, one AuthMethodPolicy per alert, and keeps the alert handler. Pre-connect and pre-login
 * events then call isRoaming, which matches the network's auth method against the configured
 * prefixes and checks exclusions, before calling tryShowAlert. At most one alert is active at a
 * time: tryShowAlert clears the previous one, and an AlertDismissListener clears the current one
 * on the next DispatchableEvent. loadPolicy must run before any lookup, because entryMap starts
 * out null.
 */
package connection.policy;

import android.content.Context;

import app.config.AlertPolicyXmlHandler;
import app.config.Config;
import app.config.PolicyFileName;
import app.config.XmlConfigParser;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.events.DispatchableEvent;
import app.events.EventManager;
import app.events.TypedEventListener;
import app.handlers.AlertListener;
import app.handlers.DeviceEventHandler;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import app.wlan.types.ConnectionTrigger;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import wifi.network.WiFiNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PartnerRoamingPolicy 
{    
	public interface RoamingListener
	{
		
	}
	
	/**
	 * An excluded network: an SSID plus an optional BSSID pattern.
	 */
	public class RoamingNetwork
	{
		public String name;
		public String pattern;
		
		public RoamingNetwork(String name, String pattern)
		{
			this.name = name;
			// The pattern is run through the same MAC formatting that isExcluded applies to the
			// network's BSSID, so both sides compare in one form.
			this.pattern = ClientUtil.formatMacAddress(pattern);
		}
		
		@Override
		public String toString()
		{
			// Renders as the name alone, or as the name followed by the pattern in angle brackets.
			return pattern == null ? name : AppHelpers.appendTwoStrings(new StringBuilder().append(name).append(" <"), pattern, ">");				
		}
	}
	
	/**
	 * Links an auth-method prefix to the alert shown for it, along with the networks that never
	 * get that alert.
	 */
	public class AuthMethodPolicy
	{
		public String authPrefix = null, alertName = null;		
		public List<RoamingNetwork> excludedNetworks = null;
		
	    public AuthMethodPolicy(String prefix, String name)
	    {
	    	authPrefix = prefix;
	    	alertName = name;	    	
	    	excludedNetworks = new LinkedList<RoamingNetwork>();
	    }
 	
	    public boolean isExcluded(AuthMethodPolicy parent, WiFiNetwork network)
	    {
	    	String ssid = network.ssid;   	
	    	String bssid = ClientUtil.formatMacAddress(network.bssid);
		    	
	    	for (RoamingNetwork device : excludedNetworks)
	    	{
	    		// The SSID must match, ignoring case; an empty pattern then excludes every access
	    		// point with that SSID, otherwise the formatted BSSID must match as well. For
	    		// example, a rule named Cafe with no pattern excludes every network called Cafe,
	    		// whatever its BSSID.
	    		boolean excluded = (device.name.compareToIgnoreCase(ssid) == 0) &&
	    				   (StringUtils.isNullOrEmpty(device.pattern) || ((bssid != null) && (device.pattern.compareToIgnoreCase(bssid) == 0)));	    		
	    		
	    		if (excluded)
	    		{
	    	        Logger2.info(logTag, new Object[]{AppHelpers.appendTwoStrings(AppHelpers.wrapStringBuilder("Network "),
	    	        		bssid != null ?  AppHelpers.concatFourStrings(ssid, " <", bssid, ">") : ssid,	    	        				
	    	        		"is excluded from roaming alerts...")});
	    			return true;
	    		}
	    	}

	    	return false;
	    }
	}
	public static final PolicyFileName policyFile = new PolicyFileName("PartnerCMPolicy", "XML");
	public TypedEventListener<DispatchableEvent> eventListener;
	/**
	 * The policy whose alert is currently shown, or null when no alert is shown; it is set and
	 * cleared together with eventListener.
	 */
	public AuthMethodPolicy activeAlert;
	public DeviceEventHandler alertHandler;
	public Map<String, AuthMethodPolicy> entryMap = null;
	    
	public static final String logTag = PartnerRoamingPolicy.class.getSimpleName();
    public final void clearActiveAlert()
    {
        // Nothing to undo when no alert is active, so the listener is left as it is.
        if (activeAlert == null)
            return;

        if (alertHandler != null)	// If the alert is shown, dismiss it using alert manager
        	alertHandler.dismissAlert(activeAlert.alertName);
                
        activeAlert = null;
        EventManager.getInstance().detachListener(eventListener);
        eventListener = null;
    }
    
    /**
     * Returns false only when the network is roaming and the alert was shown. It returns true when
     * the network is not roaming or when the alert could not be shown.
     */
    public boolean processPreconnectEvent(OMPreConnectEvent evt, RoamingListener listener)
    {
        WiFiNetwork network = evt.network;
        ConnectionTrigger trigger = evt.connectionDetails;
        
        // If network is not shown the roaming alert, reset it to false.
        network.roamingAlertShown = false;

        boolean consumed = false;
        // The roaming check has to come first, because tryShowAlert expects a matching auth
        // policy.
        if (isRoaming(network)) 
           consumed = !tryShowAlert(network, evt.connectionDetails, listener);
        else
            consumed = true;        
        
       return consumed;
    }
    
    public boolean processPreloginEvent(OMPreLoginEvent evt)
    {
        WiFiNetwork network = evt.network;
  
        // At pre-login the alert is shown, if possible, without a waiting listener, and the event
        // is never reported as consumed.
        if (isRoaming(network))
        tryShowAlert(network, evt.connectionDetails, new NoOpRoamingListener(this));
        
       return false;       
    }
    
    public final AuthMethodPolicy findAuthMethodPolicy(String authMethod)
    {
        if (authMethod != null && authMethod.length() > 0)
        {
            // The first entry whose prefix starts the auth method wins. When two prefixes both
            // match, which one is chosen depends on HashMap iteration order.
            for (AuthMethodPolicy entry : entryMap.values())
            {
                if (authMethod.startsWith(entry.authPrefix))
                    return entry;
            }
        }

        return null;
    }
    
    public void loadPolicy(Context context, DeviceEventHandler alertHandler)
    {
        Config config = Config.getInstance(context);

        // The map is rebuilt on each load, so entries from an earlier load do not survive.
        entryMap = new HashMap<String, AuthMethodPolicy>();
        // Three locations are passed to findConfigFile in this order: partner profile, app
        // profile, then partner bundle.
        Config.ConfigFileLocation[] paths = new Config.ConfigFileLocation[]{Config.ConfigFileLocation.AppProfile_PartnerConfig,
                                                                            Config.ConfigFileLocation.AppProfile,
                                                                            Config.ConfigFileLocation.AppBundle_PartnerConfig};
        
        File configFile = config.findConfigFile(paths, PartnerRoamingPolicy.policyFile);
        
        if (configFile != null) 
        {
        	if (configFile.exists())      
        	{
        		try
        		{
        			PartnerAlertListener listener =
        				new PartnerAlertListener(this);
        			XmlConfigParser parser = new AlertPolicyXmlHandler(listener);

        			FileInputStream xmlStream = null;        	    	
        			try
        			{
        				xmlStream = new FileInputStream(configFile);
        				parser.readXML(xmlStream);
        			}
        			finally
        			{
        				// Closed in finally; a parse exception then still reaches the outer catch
        				// and is logged.
        				closeStream(xmlStream);        		
        			}
        		}
        		catch (Exception e)
        		{
        			Logger2.error(PartnerRoamingPolicy.logTag, "Exception occured while loading file...");
        			e.printStackTrace();
        		}        
        	}        
        	// This path is logged whenever a location was returned, even if the file turned out
        	// not to exist.
        	Logger2.info(PartnerRoamingPolicy.logTag, new Object[]{AppHelpers.wrapStringBuilder("Loading from path = ").append(configFile.getPath()).toString()});
        }
        else
            Logger2.info(PartnerRoamingPolicy.logTag, new Object[]{AppHelpers.wrapStringBuilder("File not found fileName = ").append(policyFile).toString()});
    
        // The handler is stored even when no file was found, so the alert calls still reach it.
        this.alertHandler = alertHandler;	// Save the reference to the alert manager
    }
 
    // Display cm policy alert message dialog to user
    public final boolean tryShowAlert(WiFiNetwork network,
                                 ConnectionTrigger trigger,
                                 RoamingListener listener)
    {
        AuthMethodPolicy entry = findAuthMethodPolicy(network.getAuthMethod());
        AlertListener handler =
            new AlertResponseHandler(this, listener, network, trigger);

        // Clearing first dismisses any alert still showing, so that a new one never stacks on top
        // of it.
        clearActiveAlert();
        
        // If the alert is being shown
        boolean alertShown = alertHandler != null && alertHandler.showAlert(entry.alertName, handler);
        
        if (alertShown)
        {
        	// Attach event listener
        	EventManager.getInstance().detachListener(eventListener);
        	eventListener = new AlertDismissListener(this, DispatchableEvent.class);
        	EventManager.getInstance().attachListener(eventListener);
        	activeAlert = entry;
        	// Set alert shown flag to true
            network.roamingAlertShown = true;
        }
        
        return alertShown;
    }
    	
    public static Map getEntryMap(PartnerRoamingPolicy b)
    {
        return b.entryMap;
    }
    
   
    public static boolean echoFlag(PartnerRoamingPolicy b, boolean val)
    {
        return val;
    }
    
    public static void dismiss(PartnerRoamingPolicy b)
    {
        b.clearActiveAlert();
    }
    
    public final void closeStream(FileInputStream fin)
	{
    	//close input file stream
		if (null != fin)
		{
			try
			{
				fin.close();
			}
			catch (IOException e)
			{
				Logger2.error(logTag, "IOException: ", e.getMessage());
			}
		}
	}
    
    /**
     * Exclusive networks are never treated as roaming. Otherwise the network roams when its auth
     * method matches a configured prefix and it is not on that policy's excluded list.
     */
    public boolean isRoaming(WiFiNetwork network)
    {
        if (network.isExclusive())
            return false;
        
    	AuthMethodPolicy entry = findAuthMethodPolicy(network.getAuthMethod());
        return (entry != null) && !entry.isExcluded(entry, network);
    	
    }  
}
