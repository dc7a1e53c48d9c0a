/*
 * Loads network exclusion entries from the GlobalCMPolicy XML file in the app profile, using a
 * LoginErrorPolicyParser whose listener holds this policy, and answers whether an id is listed for
 * an entry type. initialize clears both collections before parsing, so each call starts empty; a
 * missing file leaves them empty and a parse error is logged.
 */
package connection.policy;

import android.content.Context;

import app.config.Config;
import app.config.LoginErrorPolicyParser;
import app.config.NetworkEntry;
import app.config.PolicyFileName;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Network entries loaded from the global policy file.
 */
public class ExclusionPolicy
{
    /**
     * Same file name as GlobalPolicy and TLSPolicy use; each class parses that file with its own
     * parser.
     */
    public static final PolicyFileName configFile =
        new PolicyFileName ("GlobalCMPolicy", "XML");
    
    public HashMap<String, List<NetworkEntry>> exclusionsByName = new HashMap<String, List<NetworkEntry>>();

    public List<NetworkEntry> exclusionList = new ArrayList<NetworkEntry>();
 
    public LoginErrorPolicyParser xmlReader;

    public String tag = ExclusionPolicy.class.getName();

    public ExclusionPolicy()
    {
        // The parser is built once and reused by every initialize call.
        xmlReader = new LoginErrorPolicyParser (new ExclusionPolicyListener (this));
    }

    public void initialize(Context context)
    {
        exclusionsByName.clear ();
        exclusionList.clear ();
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
                    // Parse errors are logged and leave whatever the parser added before the
                    // failure.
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
     * Accepts null and logs a failed close instead of throwing.
     */
    public final void closeStream(FileInputStream fis)
    {
        if (null != fis)
        {
            try
            {
                fis.close ();
            }
            catch (IOException e)
            {
                Logger2.e (tag, "IOException:", e.getMessage ());
            }
        }
    }    
  
    // first entry of the given type with ids decides whether the id is listed
    public final boolean matchesExclusion(int type, List<NetworkEntry> list, int id)
    {
        boolean filtered = false;
        // An empty list gives false, and a null list throws, so callers must pass a list. Example:
        // entries (type 2, no ids) and (type 2, ids 4 and 9) with type 2 and id 9 skip the first
        // entry and return true.
        for (NetworkEntry info : list)
        {
            if (info.type == type && null != info.ids)
            {
                return info.ids.contains (id);
            }
        }
        return filtered;
    }

}
