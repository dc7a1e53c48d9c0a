/*
 * Reads the GlobalCMPolicy XML file from the app profile location into a CmPolicyParser when
 * initialize is called. NetworkRule and its nested DeviceModel hold a named rule, an exclude-all
 * flag and a list of device models with optional SDK bounds, and they format themselves for
 * logging. Nothing in the loader requires a configuration file to exist: when none is found, the
 * parser is simply left empty.
 */
package connection.policy;

import android.content.Context;

import app.config.CmPolicyParser;
import app.config.Config;
import app.config.PolicyFileName;
import app.device.state.Logger2;
import app.util.AppHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GlobalPolicyLoader {
    public CmPolicyParser policyReader;
    public Context context;
    public static final PolicyFileName globalPolicyFile = new PolicyFileName("GlobalCMPolicy", "XML"); 
    
    public GlobalPolicyLoader(Context context)
    {
        this.context = context;        
    }   
    
    public void initialize()
    {

        // A new parser is made on each call, so a second initialize discards whatever the previous
        // read produced.
        policyReader = new CmPolicyParser();
        
        // Only the app profile location is searched, unlike the partner policy, which also checks
        // partner locations.
        Config.ConfigFileLocation[] paths = new Config.ConfigFileLocation[]{Config.ConfigFileLocation.AppProfile};
        File configFile = Config.getInstance(context).findConfigFile(paths, GlobalPolicyLoader.globalPolicyFile);
        // A missing file is not an error: the method returns with an empty parser.
        if (configFile != null && configFile.exists())
        {
        	FileInputStream xmlStream = null;        	    	
        	try
        	{
        		xmlStream = new FileInputStream(configFile);                
        		policyReader.readXML(xmlStream);        		
        	}
        	catch (Exception e)
        	{
                // Any failure while opening or parsing is logged and swallowed, so callers cannot
                // tell a bad file from a missing one.
                Logger2.error("SMC.ProbePolicy", "Exception:", e.getMessage());
        	}        
        	finally
        	{
        		// The stream is closed in finally so that a parse exception does not leave the
        		// file open, and a failed close is logged rather than thrown.
        		if (null != xmlStream)
        		{
        			//close input file stream
        			try
        			{
        				xmlStream.close();
        			}
        			catch (IOException ie)
        			{
        				Logger2.error("SMC.ProbePolicy", "IOException:", ie.getMessage());
        			}
        		}
        	}
        }                
    }      
    
	/**
	 * A named network rule: excludeAll is fixed at construction, while models can be filled in
	 * afterwards.
	 */
	public static class NetworkRule
	{              
        /**
         * A device model entry; a zero SDK bound means the bound is not set.
         */
        public static class DeviceModel
        {
            public String name;
            public int minSdkVersion, maxSdkVersion;
            
            @Override
            public String toString()
            {
                StringBuilder b = AppHelpers.wrapStringBuilder("[Name:");
                b.append(name);
                
                // A zero bound is left out of the text, so a model with min 21 and max 0 shows
                // only the MinSdkVersion:21 part after its name.
                if (minSdkVersion != 0)
                {
                    b.append(", ");
                    b.append("MinSdkVersion:");
                    b.append(minSdkVersion);
                }
                
                if (maxSdkVersion != 0)
                {
                    b.append(", ");
                    b.append("MaxSdkVersion:");
                    b.append(maxSdkVersion);
                }
                b.append("]");
                return b.toString();                
            }
        }
        
		public final String name;
		public final boolean excludeAll;
		/**
		 * Starts empty; while it is empty or set to null, toString omits the Models block.
		 */
		public List<DeviceModel> models = new ArrayList<DeviceModel>();
		
		public NetworkRule(String name, boolean excludeAll)
		{		
			this.name = name;
			this.excludeAll = excludeAll;
		}
		
		@Override
		public String toString()
		{
		    StringBuilder b = AppHelpers.wrapStringBuilder("Name:");
		    AppHelpers.appendThreeStringsVoid(b, name, ", ", "ExcludeAll:");
            b.append(excludeAll);
            b.append(", ");
            
            // Each model is followed by a space, and the block is closed with "}, ", so the text
            // always ends with a separator.
            if (models != null && models.size() > 0)
            {
                b.append("Models:{");
                
                for (DeviceModel model: models)
                {
                    b.append(model.toString());
                    b.append(" ");
                }
                b.append("}, ");
            }
            
            return b.toString();
		    
		}
    }   	
	
}
