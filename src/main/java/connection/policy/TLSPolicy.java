/*
 * Holds TLS protocol lists per SSID, read from the GlobalCMPolicy XML file in the app profile by
 * an HttpsSecurityPolicyXmlHandler whose listener holds this policy. initialize clears the map and
 * re-parses on each call, and CMPolicyManager.getTLSProtocols reads it, giving null for an SSID
 * with no entry.
 */
package connection.policy;

import android.content.Context;

import app.config.Config;
import app.config.HttpsSecurityPolicyXmlHandler;
import app.config.PolicyFileName;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * TLS Protocols
 */
public class TLSPolicy
{
    public static final PolicyFileName configFile =
            new PolicyFileName ("GlobalCMPolicy", "XML");
    
    // TLS protocols by SSID
    public HashMap<String, String[]> tlsProtocols = new HashMap<String, String[]>();

    public String tag = TLSPolicy.class.getName();
    
    public HttpsSecurityPolicyXmlHandler xmlReader;
    
    public TLSPolicy()
    {
    	xmlReader = new HttpsSecurityPolicyXmlHandler(new TLSPolicyListener(this));
    }

    public void initialize(Context context)
    {
        // Cleared first so SSIDs dropped from the file no longer return protocols after a reload.
        tlsProtocols.clear ();
        Config.ConfigFileLocation[] searchList = { Config.ConfigFileLocation.AppProfile };
        File pcFile = Config.getInstance (context).findConfigFile (searchList,
                                                                   configFile);
        if (null != pcFile)
        {
            if (pcFile.exists ())
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream (pcFile);
                    // A parse error is logged; entries added before it stay in the map.
                    xmlReader.readXML (fis);
                }
                catch (Exception e)
                {
                    Logger2.e (tag, "Exception:", e.getMessage ());
                }
                finally
                {
                    closeStream (fis);
                }
            }
        }
    }    

    /**
     * Accepts a null stream and logs, rather than throws, a failed close.
     */
    public final void closeStream (FileInputStream fis)
    {
        if (null != fis) try
        {
            fis.close ();
        }
        catch (IOException e)
        {
            Logger2.e (tag, "IOException:", e.getMessage ());
        }
    }

}
