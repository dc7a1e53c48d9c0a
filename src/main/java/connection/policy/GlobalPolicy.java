/*
 * Holds auto-redirect entries per SSID, read from the GlobalCMPolicy XML file in the app profile
 * by an AutoRedirectPolicyParser whose callback holds this policy. initialize clears the map and
 * re-parses the file on each call, and CMPolicyManager.isAutoRedirectEnabled reads the map.
 */
package connection.policy;

import android.content.Context;

import app.config.AutoRedirectPolicyParser;
import app.config.Config;
import app.config.PolicyEntry;
import app.config.PolicyFileName;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class GlobalPolicy
{
    /**
     * Used as the rule value matched against each entry in CMPolicyManager.isAutoRedirectEnabled.
     */
    public enum RedirectMode
    {
        NONE,
        AM_I_ON,
    }

    public static final PolicyFileName configFile =
        new PolicyFileName ("GlobalCMPolicy", "XML");

    public AutoRedirectPolicyParser xmlReader;

    // auto-redirect entries by SSID
    public HashMap<String, List<PolicyEntry>> autoRedirectPolicies = new HashMap<String, List<PolicyEntry>>();

    public String tag = GlobalPolicy.class.getName ();

    public GlobalPolicy ()
    {
        // default constructor
        xmlReader = new AutoRedirectPolicyParser (new GlobalPolicyCallback (this));
    }

    public void initialize (Context context)
    {
        // Cleared first, so a missing file or failed parse leaves no entries from a previous load.
        autoRedirectPolicies.clear ();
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
                    xmlReader.readXML (fis);
                }
                catch (Exception e)
                {
                    // Parse errors are logged, not thrown, so the caller goes on to initialize the
                    // other policies.
                    Logger2.e (tag, "Exception:", e.getMessage ());
                }
                finally
                {
                    closeStream (fis);
                }
            }
        }
    }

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
};
