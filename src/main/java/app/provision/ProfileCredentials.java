package app.provision;

import android.content.SharedPreferences;

import app.config.AccountsXmlParser;
import app.config.Config;
import app.config.UserPrefs;
import app.provision.ProvisionManager.ProvisionResult;
import app.device.state.Logger2;

/**
 * This class stores the Credentials from the ProfileRequest While
 * Provisioning.
 * 
 */
public class ProfileCredentials {
	/**
	 * A null field means the value was not supplied, and validate falls back to the stored value.
	 */
	public String prefix = null;
	public String username = null;
	public String domain = null;
	public String password = null;
	public boolean autoConnect;        // whether the auto connect setting should be set
	public boolean autoConnectValue;	// value for auto connect (true=on, false=off)

	public ProfileCredentials(String prefix, String username, String domain, 
			                 String password, boolean autoConnect, boolean newAutoConnectValue) {
		this.prefix = prefix;
		this.username = username;
		this.domain = domain;
		this.password = password;
		this.autoConnect = autoConnect;
		this.autoConnectValue = newAutoConnectValue;
	}

	/**
	 * An autoConnect of true alone counts as credentials; autoConnectValue by itself does not.
	 */
	public boolean hasCredentials() {
		return prefix != null || username != null || domain != null
				|| password != null || autoConnect != false;
	}

	/**
	 * Validates new Credentials against the existing Credentials. Also checks if
	 * any violation is present on setting the new Credentials.
	 * 
	 * @param config
	 *            Profile Configuration for reading the various parameters
	 * @param userPrefs
	 *            UserPrefs for reading user Credentials
	 * @return ProvisionResult of validating the Credentials
	 */
	public ProvisionResult validate(Config config, UserPrefs userPrefs) {
		// Checks run as username, password, domain, prefix. The first failure returns before
		// anything is saved.
		boolean valid = true;
		
		// Check length the expected username is less than the max
		if (username != null
				&& username.length() > 100) {
			Logger2.error(
					"OM.Configuration",
					String.format("INCOMPATIBLE_USERNAME - username is >= %d characters",
							100));
			valid = false;
		}
		if (!valid) {
			return ProvisionResult.INCOMPATIBLE_USERNAME;
		}
		
		// check password
		valid = true;
		// An empty password skips both checks and is later stored as "". A length of 64 passes and
		// 65 fails.
		if (password != null && password.length() > 0) {
			// check max length
			if (password.length() > 64) {
				Logger2.error(
						"OM.Configuration",
						String.format(
								"INCOMPATIBLE_PASSWORD - specified password is >= %d characters",
								64));
				valid = false;
			} 
			// check if saving password is allowed
			else if (!config.accountsConfig.allowPasswordModify) {
				Logger2.error("OM.Configuration",
						String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
				valid = false;
			}
		}
		if (!valid) {
			return ProvisionResult.INCOMPATIBLE_PASSWORD;
		}
		
		AccountsXmlParser accounts = config.accountsConfig;
		// Only credentials that are allowed should be saved, allow additional validation if required
		String newUsername = username;
		if (newUsername == null) {
			newUsername = userPrefs.getUserName();
		}
		String newPassword = password;
		// A missing password keeps the stored one only when modification is allowed; otherwise an
		// empty password is stored.
		if (newPassword == null) {
			if (accounts.allowPasswordModify) {
				// allow password to be saved, keep old password if not specified
				newPassword = userPrefs.getPassword();
			} else {
				// don't store any password
				newPassword = "";
			}
		}
		String newPrefix = prefix;
		if (newPrefix == null) {
			newPrefix = userPrefs.getPrefix();
		}

		String newDomain = domain;
		if (!hasDomain()) {
			newDomain = userPrefs.getDomain();
		}
		// Domain rules apply only when modification is disallowed and the resulting domain is
		// non-empty.
		if (!accounts.allowDomainModify && newDomain.length() > 0) {
            // With several allowed domains the check is membership ignoring case. Otherwise the
            // domain must equal the first entry.
            if (accounts.domainList.size() > 1) {
                // check if domain is in allowed list
                boolean allowed = false;
                for (String allowedDomain : accounts.domainList)
                    if (allowedDomain.compareToIgnoreCase(newDomain) == 0) 
                        allowed = true;
                    
                // only flag domain as invalid if user actually entered one (ignore old domain, if not allowed to be modified)
                if (hasDomain() && !allowed) { 
                    Logger2.error("OM.Configuration",
                            "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                    valid = false;
                }
            } else {
                // check if domain matches the one specified in profile
    			if (hasDomain() && accounts.domainList.get(0).compareToIgnoreCase(newDomain) != 0) {
    				Logger2.error("OM.Configuration",
    						"INCOMPATIBLE_PREFIX - domain specified is not allowed");
    				valid = false;
    			}
            }
		}
		if (!valid) {
			return ProvisionResult.INCOMPATIBLE_DOMAIN;
		}
		
		valid = true;
		// Only an explicitly supplied, non-empty prefix that differs from the profile prefix
		// (ignoring case) is rejected.
		if (!accounts.allowPrefixModify && newPrefix.length() > 0 && prefix != null
				&& accounts.prefix.compareToIgnoreCase(newPrefix) != 0) {
			Logger2.error("OM.Configuration",
					"INCOMPATIBLE_PREFIX - prefix specified is not allowed");
			valid = false;
		}
		if (!valid) {
			return ProvisionResult.INCOMPATIBLE_PREFIX;
		}
		
		// everything checks out, save the checked credentials
		userPrefs.setPassword(newPassword);		// replace the stored password
		userPrefs.setCredentials(newPrefix, newUsername, newDomain, accounts.allowPasswordModify);		
		
		// set new auto connect setting
		if (autoConnect && config.showAutoConnect()) {                  
            int newValue = (autoConnectValue) ? 1 : 0;
            SharedPreferences.Editor editor = userPrefs.getEditor();
            editor.putInt("auto_connect_new", newValue);
            editor.commit();
        }
		
		return ProvisionResult.SUCCESS;
	}

	public final boolean hasDomain() {
		return domain != null;
	}
	
	@Override
	public String toString() {
		// The password prints only as "null" or "*".
		return String.format("username=%s domain=%s password=%s autoconnect=%s", 
				username,
				domain, 
				password == null ? "null" : "*",
						autoConnect ? autoConnectValue : "");
	}
}
