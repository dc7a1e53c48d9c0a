/*
 * Holds connection timeout settings read from the GlobalCMPolicy XML file, which is the same file
 * name used by GlobalPolicyLoader and GlobalPolicyManager. The parser created in the constructor
 * reports entries to a TimeoutParserListener, which fills two maps: one keyed by auth type and one
 * keyed by an SSID and type string from buildKey. initialize clears both maps and then re-reads
 * the file. ArrayWrapper gives a plain array an Iterable view through ArrayIterator.
 */
package connection.policy;

import android.content.Context;

import app.config.Config;
import app.config.PolicyFileName;
import app.config.TimeoutPolicyParser;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimeoutPolicy
{
	public enum AuthType {NONE, AM_I_ON, AUTH_POST_CRED};
	/**
	 * Makes an array iterable; iteration ends at the first null element.
	 */
	public static class ArrayWrapper<T> implements Iterable<T>
	{
		public T[] items;

		public ArrayWrapper(T[] items)
		{
			this.items = items;
		}
		
		public static Object[] getItems(ArrayWrapper wrapper)
		{
			return wrapper.items;
		}
		
		@Override
		public Iterator<T> iterator()
		{
			return new ArrayIterator(this);
		}
	}
	
	public static class TimeoutEntry
	{
		public ArrayList<Integer> causes = new ArrayList<Integer>();
		public int timeout;
		
		/**
		 * The type is accepted but not stored, because each map key already carries it. Causes
		 * replaces the initial empty list with the caller's list, null included.
		 */
		public TimeoutEntry(int timeout, AuthType type, ArrayList<Integer> causes)
		{
			this.causes = causes;
			this.timeout = timeout;
		}
	}
	
	public HashMap<AuthType, TimeoutEntry> timeoutsByType;
	public HashMap<String, TimeoutEntry> timeoutsByNetwork;
	public String tag = TimeoutPolicy.class.getName();
	public TimeoutPolicyParser parser;
	
    public static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");	
	
	public TimeoutPolicy()
	{
		timeoutsByType = new HashMap<AuthType, TimeoutEntry>();
		timeoutsByNetwork = new HashMap<String, TimeoutEntry>();
		parser = new TimeoutPolicyParser(new TimeoutParserListener(this));
	}

	public final String buildKey(String ssid, AuthType type)
	{
		// For example, SSID Home with AM_I_ON gives Home:AM_I_ON; a null SSID gives the empty
		// string.
		return (ssid != null) ? ssid +  ':' + type : "";
	}

    
    public void initialize(Context context)
    {
        // Both maps are cleared first, so entries removed from the file disappear after
        // re-initialization, and a missing file leaves no timeouts at all.
        timeoutsByType.clear();
        timeoutsByNetwork.clear();
        
	    Config.ConfigFileLocation[] paths = new Config.ConfigFileLocation[]{Config.ConfigFileLocation.AppProfile};
	    File configFile = Config.getInstance(context).findConfigFile(paths, TimeoutPolicy.policyFile);
	    if (configFile != null && configFile.exists())
	    {
	    	FileInputStream xmlStream = null;        	    	
	    	try
	    	{
	    		xmlStream = new FileInputStream(configFile);                
	    		parser.readXML(xmlStream);        		
	    	}
	    	catch (Exception e)
	    	{
	    		Logger2.error(tag, "Exception:", e.getMessage()); 
	    	}        
	    	finally
	    	{
	    		closeStream(xmlStream);
	    	}
	    }                
	 }
    
	public final void closeStream(FileInputStream fis)
	{
		if(null != fis)
		{			
			try
			{
				fis.close();
			}
			catch(IOException ioe)
			{
				Logger2.error(tag, "IOException:", ioe.getMessage());
			}
		}
	}
	
	public static String getTag(TimeoutPolicy b)
	{
	    return b.tag;
	}
	
    public static String networkKey(TimeoutPolicy b, String ssid, AuthType type)
    {
        return b.buildKey(ssid, type);
    }
    
    public static HashMap getNetworkTimeouts(TimeoutPolicy b)
    {
        return b.timeoutsByNetwork;
    }
    
    public static HashMap getTypeTimeouts(TimeoutPolicy b)
    {
        return b.timeoutsByType;
    }
}
