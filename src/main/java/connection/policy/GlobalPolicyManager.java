/*
 * Holds SSL trust rules as lists of TrustEntry keyed by string. It loads them by feeding the
 * GlobalCMPolicy XML file from the app profile location to an SslErrorPolicyParser. The parser is
 * built in the constructor with a GlobalParserListener pointing back at this manager, so
 * initialize(Context) only has to find the file and stream it in.
 */
package connection.policy;

import android.content.Context;

import app.config.Config;
import app.config.PolicyFileName;
import app.config.SslErrorPolicyParser;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class GlobalPolicyManager 
{
    /**
     * Each key maps to a list of entries, each pairing a certificate problem with whether it is
     * trusted.
     */
    public HashMap<String, List<TrustEntry>> ruleMap;    
    public SslErrorPolicyParser parser;
    public static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");            
    public String logTag = GlobalPolicyManager.class.getName();
    
	/**
	 * The certificate problems an entry can describe; NONE stands for no error.
	 */
	public enum TrustStatus {NONE, UNTRUSTED, EXPIRED, INVALID }
        
    /**
     * TrustEntry is an inner class, so creating one needs an enclosing manager instance.
     */
    public class TrustEntry
    {
        public TrustStatus status;
        public boolean trusted;
        
        public TrustEntry(TrustStatus status, boolean trusted)
        {
            this.status = status;
            this.trusted = trusted;
        }
    }
    
    public GlobalPolicyManager()
    {
        ruleMap = new HashMap<String, List<TrustEntry>>();
        // The listener holds this manager, which links what the parser reads back to this
        // instance.
        parser = new SslErrorPolicyParser(new GlobalParserListener(this));
    }    
    
    public void initialize(Context context)
    {
        
        Config.ConfigFileLocation[] paths = new Config.ConfigFileLocation[]{Config.ConfigFileLocation.AppProfile};
        File configFile = Config.getInstance(context).findConfigFile(paths, GlobalPolicyManager.policyFile);
        // If no file is found, ruleMap keeps whatever it already held.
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
        		Logger2.error(logTag, "Exception:", e.getMessage()); 
        	}        
        	finally
        	{
        		// Closing in finally runs whether parsing succeeded or threw.
        		closeStream(xmlStream);
        	}
        }                
    }   
    
    /**
     * Static accessor returning the live map, not a copy, typed as a raw HashMap.
     */
    public static HashMap getRuleMap(GlobalPolicyManager manager)
    {
        return manager.ruleMap;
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
				Logger2.error(logTag, "IOException:", e.getMessage());
			}
		}
	}

}
