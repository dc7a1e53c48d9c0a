/*
 * Implements the SDK's credential callbacks on top of the UserPrefs store. The email and user name
 * getters read the stored values. setDefaultCredentials writes a new credential into the same
 * store, then announces the account change through two event channels.
 */
package app.provision;

import android.content.Context;
import android.util.Log;

import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.events.OMAccountChangeEvent;

import app.config.UserPrefs;
import app.events.EventCenter;
import app.events.EventManager;
import app.events.HandledEvent;
import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * Implements the SDK's credential manager interface.
 * Saves the credentials used for activation.
 *
 */

public class CredentialManager implements ISMCCredentialManager
{
	public final Context context;
	
	public CredentialManager(Context context)
	{
		this.context = context;
	}

	@Override
	public String getActivationEmail()
	{
		return UserPrefs.getInstance(context).getActivationEmail();
	}
	
	@Override
	public String getUserName()
	{
		return UserPrefs.getInstance(context).getUserName();
	}
	
	@Override
	public void setDefaultCredentials(SMCCredential credential)
	{
		// Locking on this keeps two concurrent credential updates from mixing prefix, user name
		// and password.
		synchronized(this){
			Logger2.info("SMCCredentialManager", new Object[]{"set default credentials entry"});
			UserPrefs prefs = UserPrefs.getInstance(context);
			String prefix = credential.getPrefix();
			String username = credential.getUserName();
	    	// An empty or null prefix in the incoming credential keeps the prefix already saved
	    	// rather than clearing it.
	    	if (StringUtils.isNullOrEmpty(prefix))
	    		prefix = prefs.getPrefix();	    	
	    	prefs.setCredentials(prefix, username, credential.getDomain(), true);
			
	    	prefs.setPassword(credential.getPassword());
	    	// the account changed: auto-connect and the iSEEL validation take it up
	    	EventManager.getInstance().dispatchEvent(new HandledEvent(), Log.INFO);
	    	EventCenter.getInstance().broadcast(new OMAccountChangeEvent());
			Logger2.info("SMCCredentialManager", new Object[]{"set default credentials exit"});
		}
	}
}
