/*
 * Keeps the preference profiles loaded from the PreferenceProfiles XML file in a table keyed by
 * profile ID, and tracks which one is active. The constructor restores the last active ID from
 * shared preferences, then finds and parses the XML, handing this manager to the parser. setActive
 * accepts only IDs already in the table, saves the choice and may broadcast a profile-change
 * event. getActive looks the saved ID up in that same table.
 */
package app.provision;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.sollevel.events.OMPreferenceProfileChangeEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.PolicyFileName;
import app.config.PreferenceProfile;
import app.config.PreferenceProfilesXmlParser;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.events.EventCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Manages the preference profiles read from the PreferenceProfiles XML file.
 *
 */

public class ProfileManager implements ISMCPreferenceProfileManager, PreferenceProfilesXmlParser.ProfileManagerRef
{
	public Context context;	
	// A container for all the profiles
	public Hashtable<String, PreferenceProfile> profiles;	
	// Reads the profiles from the XML file
	public PreferenceProfilesXmlParser profileReader;

	public boolean allowModify;
	public String activeProfileId;
	public Config settings;

	public ApplicationPrefs prefs; 	
	
	public ProfileManager (final Context context) 
	{
		this.context = context;
		
		settings = Config.getInstance(context);
		
		profiles = new Hashtable<String, PreferenceProfile>();
		prefs = ApplicationPrefs.getInstance(context);
		// The saved ID is read before any profile is loaded, so it may name a profile that the XML
		// no longer holds; getActive then returns null.
		activeProfileId = prefs.prefs.getString("preference_profile_id", null);
		profileReader = new PreferenceProfilesXmlParser(this);
		
		// Lookup order for the XML: the custom app-profile location is listed before the default
		// one.
		Config.ConfigFileLocation priority[] = new Config.ConfigFileLocation[] { 
			    Config.ConfigFileLocation.AppProfile_Custom,
			    Config.ConfigFileLocation.AppProfile 
			};

		PolicyFileName pfn = new PolicyFileName("PreferenceProfiles", "XML");
		File f = settings.findConfigFile(priority, pfn);
		// With no file found, the table stays empty and getActive returns null.
		if ( f !=null && f.exists() ){
			FileInputStream fis = null;
			try{	
				fis = new FileInputStream(f);
				profileReader.readXML(fis);
				
			} catch (Exception e) {				
				// A parse failure is logged but not rethrown, so construction still completes with
				// whatever profiles were already added.
				Logger2.error("SMCPreferenceProfileManager", "Exception:", e.getMessage());
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						Logger2.error("SMCPreferenceProfileManager", "IOException:", e.getMessage());
					}
			}
		}
	}

	@Override
	public boolean setActive(ISMCPreferenceProfile profile)
	{
		if (profile == null)
		{
			Logger2.error("SMCPreferenceProfileManager", "Provided preference profile is null");
			return false;
		}
		// Only the profile's ID is matched against the table, so any object whose ID is loaded is
		// accepted.
		if (profiles.get(profile.getID()) != null)
		{
			activeProfileId = profile.getID();
			
			//save the  profile id value 
			SharedPreferences.Editor editor = prefs.prefs.edit();
			editor.putString("preference_profile_id", activeProfileId);
			// commit writes synchronously, so the new ID is saved before listeners are told of the
			// change.
			editor.commit();
			
			notifyProfileChanged();
			
			return true;
		}
		Logger2.error("SMCPreferenceProfileManager", "Preference profile doesn't match with any exist profile");
		
		return false;
	}

	@Override
	public ISMCPreferenceProfile getActive()
	{
		// Returns null when no profiles loaded or no ID saved; an ID missing from the table also
		// yields null.
		if ((profiles.isEmpty()) || (StringUtils.isNullOrEmpty(activeProfileId)))
		{
			return null;
		}
		return profiles.get(activeProfileId);
	}


	@Override
	public boolean getAllowModifyFlag()
	{
		return allowModify;
	}

	@Override
	public ArrayList<ISMCPreferenceProfile> getPreferenceProfiles()
	{
		// Returns a new list, so callers can change it without touching the table.
		ArrayList<ISMCPreferenceProfile> profileList = new ArrayList<ISMCPreferenceProfile>(profiles.values());
		Logger2.info("SMCPreferenceProfileManager", new Object[]{"PreferenceProfile size  ",profileList.size()});
		return profileList;
	}

	public final void notifyProfileChanged()
	{
		int profileState = ApplicationPrefs.getInstance(context).activatedState;

		// The change event goes out only when activatedState is 2 or 3; any other state just saves
		// the new ID.
		if ((profileState == 2) || (profileState == 3))
		{
			EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
		}
	}
}
