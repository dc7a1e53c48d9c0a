/*
 * Wraps the app's default SharedPreferences as a lazily created singleton and exposes typed
 * getters and setters for login, auto-connect, credential and session values. Credential fields
 * check flags in Config's AccountsXmlParser. When editing is disallowed, the configured value
 * wins, and some stale stored values are cleared. Passwords and tokens are encrypted with
 * SharedKeyCrypto, using the key from SecurePrefStore, and written to that store's own preference
 * file. Plain values go to the default file. getInstance must first be called with a non-null
 * Context, because the constructor and every Config lookup use the static context.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.wlan.types.IpAssignment;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.SharedKeyCrypto;
import app.device.state.StringUtils;

import java.util.Iterator;

/**
 * Singleton access to the user's preferences.  Sensitive values are stored
 * encrypted with the key held by SecurePrefStore.
 */
public class UserPrefs
{
    public static UserPrefs instance;
    public static Context context;

    /**
     * Static, so every instance shares it; it is assigned in the constructor, and all getters and
     * setters read or edit it directly.
     */
    public static SharedPreferences prefs;
    /**
     * Source of the encryption key; its prefs field is also the file where encrypted password and
     * token values are stored.
     */
    public SecurePrefStore  keyStore;
    /**
     * Key under which setSessionIdentifierPrefix and getSessionIdentifierPrefix store their
     * string.
     */
    public static String    sessionIdentifierPrefixKey = "SessionIdentifierPrefix";
    /**
     * Stored value of auto_connect_new meaning no choice has been recorded; 1 means on and 0 means
     * off.
     */
    private static final int NO_AUTOCONNECT = 2;


    /**
     * Loaded once in the constructor, 0 when the key is absent, and not refreshed afterwards.
     */
    public int themisMinThreshold = 0;               // Themis minimum threshold
    /**
     * Loaded once in the constructor; an empty string when vpn_location is absent.
     */
    public String vpnLocation;

    /**
     * Preference key for the client ID timestamp; getClientIDTimestamp treats the literal string
     * "null" as absent.
     */
    public static final String CLIEND_ID_TIMESTAMP      = "timestamp";

    public static final String      CRED_STATE          = "cred_state";     // encryption state of server side credentials

    public static final String      PROBE_DIALER_COUNTER= "probe_dialer_counter";

    public static final String      ACA_USER_OPTION         = "aca_user_option1";
    public static final String      ACA_AUTH_TOKEN          = "aca_user_option2";


    /*******************
     * public interface
     */
    public UserPrefs ()
    {
        //init object
        prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        // Fetches the SecurePrefStore singleton with the same context; setPassword and the secret
        // getters use its key and its preference file.
        keyStore = SecurePrefStore.getInstance(context);

        prefs.getBoolean("debugging", false);
        prefs.getBoolean("test_profile", false);

        // Runs only while the integer key is missing. The old boolean auto_connect maps true to 1
        // and false to 0, and no old value maps to NO_AUTOCONNECT (2). Later constructions skip
        // this because auto_connect_new then exists.
        if (!prefs.contains("auto_connect_new")) {
           //make migration from auto_connect pref to auto_connect_new
            SharedPreferences.Editor edit = prefs.edit();
            int autoconnect = 2;
            if (prefs.contains("auto_connect")) {
                boolean connectVal = prefs.getBoolean("auto_connect", false);
                if (connectVal) {
                    autoconnect = 1;
                } else {
                    autoconnect = 0;
                }
            }

            edit.putInt("auto_connect_new", autoconnect);
            // Committed synchronously so that isAutoconnect sees the migrated value as soon as
            // construction finishes.
            edit.commit();
        }
        //vpn preferences
        themisMinThreshold = prefs.getInt("themis_min_threshold_ps", 0);
        prefs.getInt("vpn_mode", 1);
        vpnLocation = prefs.getString("vpn_location", "");
        prefs.getBoolean("vpn_app_permission", false);



    }

    /**
     * Returns singleton class instance
     */
    public synchronized static UserPrefs getInstance(Context context) {
        // The static context is overwritten on every call, even when the singleton already exists,
        // so later Config lookups use whatever context was passed last, including null.
        UserPrefs.context = context;

        // The instance is built only on the first call with a non-null context; a call with null
        // before that returns null.
        if (UserPrefs.context != null && instance == null) {
            instance = new UserPrefs();
        }

        return instance;
    }

    public String getClientIDTimestamp ()
    {
        // The string "null" marks absence. The first call stores the current time in milliseconds,
        // and every later call returns that same stored value.
        String timestamp = prefs.getString(CLIEND_ID_TIMESTAMP, "null");
        if (timestamp.equals("null") ) {
            timestamp = String.valueOf(System.currentTimeMillis());
        }
        // Written back on every call, even when unchanged, so the stored value matches the
        // returned one.
        SharedPreferences.Editor edit = getEditor();
        edit.putString(CLIEND_ID_TIMESTAMP, timestamp);
        edit.commit();
        return timestamp;
    }

    /**
     * Summary of the stored preferences for diagnostics.
     */
    @Override
    public String toString ()
    {
        // Diagnostic dump: the password and pin are reduced to "empty" or "not empty", and the
        // username passes through a log filter rather than being printed raw.
        StringBuilder sb = new StringBuilder();

        sb.append ("### UserPref\n");
        sb.append ("getClientID=")
                .append(ApplicationPrefs.getInstance(context).getClientID())
                .append ("\n");
        sb.append ("getPrefix=")
                .append(getPrefix())
                .append ("\n");
        sb.append ("getUsername=")
                .append(AppUtils.getLogFilteredString(StringUtils.null2Empty(getUserName()), 2))
                .append ("\n");
        sb.append ("getDomain=")
                .append(getDomain())
                .append ("\n");
        // Goes through getPassword, which may create the key in SecurePrefStore when password
        // edits are allowed and no key exists yet.
        sb.append ("getPassword=")
                .append(0 < getPassword().length() ? "not empty" : "empty")
                .append ("\n");
        sb.append ("getRememberpwd=")
                .append(getRememberpwd())
                .append ("\n");
        sb.append ("getprofileID=")
                .append(getProfileID())
                .append ("\n");
        sb.append ("getPin=")
                .append(StringUtils.isNullOrEmpty(prefs.getString("pin", ""))
                        ? "empty"
                        : "not empty").append ("\n");

        return sb.toString();
    }

    // AutoConnect
    public boolean isAutoconnect() {
        boolean isAutoConnect = false;
        // Only the value 1 means enabled; 0 and the default of 2 both give false.
        int v = prefs.getInt("auto_connect_new", NO_AUTOCONNECT);
        if (v == 1) {
            isAutoConnect = true;
        }
        return isAutoConnect;
    }

    /**
     * Resets the key to the no-choice value rather than removing it, so the constructor's
     * migration does not run again.
     */
    public void removeAutoconnectPref ()
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("auto_connect_new", NO_AUTOCONNECT);
        edit.commit();
    }

    /**
     * An explicit off (0) counts as an existing choice; only the value 2, or a missing key, counts
     * as absent.
     */
    public boolean autoConnectPrefExists() {
        boolean exists = true;
        if (prefs.getInt("auto_connect_new", NO_AUTOCONNECT) == NO_AUTOCONNECT) {
            exists = false;
        }
        return exists;
    }

    /**
     * Ignored unless the accounts config allows password edits. The password is encrypted and
     * stored in the key store's own file. If encryption yields nothing, the previously stored
     * value is left untouched.
     */
    public void setPassword (String pwd)
    {
        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        if (cfg.allowPasswordModify) {

            byte[] encryptionKey = keyStore.getOrCreateKey();
            String                 encrypted     = null;
            SharedKeyCrypto        spCrypto      = new SharedKeyCrypto(encryptionKey);
            // Encryption is attempted only when SharedKeyCrypto holds key bytes; otherwise
            // encrypted stays null and nothing is written.
            if (spCrypto.keyBytes != null) {
                encrypted = spCrypto.encrypt(pwd);
            }
            SharedPreferences.Editor edit = keyStore.prefs.edit();

            if (encrypted != null) {
                edit.putString("counterValue", encrypted);
                edit.commit();
            }


        }
    }

    /**
     * When username edits are disallowed, the configured username is returned; any stored one is
     * ignored but not cleared.
     */
    public String getUserName() {
        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        if (cfg.allowUsernameModify) {
            return prefs.getString("username", "");
        }
        return cfg.username;
    }

    /**
     * Resolves the domain in steps. With showDomain off, or after a stored value fails validation,
     * it returns the first configured domain, or "" if none is configured. With edits disallowed,
     * the stored value must match a configured domain, ignoring case. With edits allowed and a
     * non-empty list, it only has to be non-empty. Example: list [corp, lab], stored "LAB" returns
     * "LAB"; stored "x" is cleared and "corp" is returned.
     */
    public String getDomain() {
        String tmp;
        Config prov = Config.getInstance(context);
        AccountsXmlParser cfg = prov.accountsConfig;
        if (cfg.showDomain) {
            tmp = prefs.getString("domain", "");
            boolean checkDMfail = false;
            if (false == cfg.allowDomainModify) {
                if (cfg.domainList.size() > 1) {
                    boolean found = false;
                    Iterator iter = cfg.domainList.iterator();
                    while (iter.hasNext()) {
                        String dm = (String) iter.next();
                        if (tmp.compareToIgnoreCase(dm) == 0) {
                            found = true;
                            break;
                        }

                    }
                    if (found) {
                        return tmp;
                    }
                    checkDMfail = true;
                } else if (cfg.domainList.size() == 1) {
                    if (tmp.compareToIgnoreCase(cfg.domainList.get(0)) == 0) {
                        return tmp;
                    } else {
                        checkDMfail = true;
                    }
                } else {
                    // With no configured domains, the stored value is returned without validation,
                    // even when it is empty.
                    return tmp;
                }
            } else {
                if (cfg.domainList.size() >= 1) {
                    if (!StringUtils.isNullOrEmpty(tmp)) {
                        return tmp;
                    }
                    checkDMfail = true;
                } else {
                    return tmp;
                }

            }

            // Clearing the rejected value makes later calls fall straight to the configured
            // default until a new domain is saved.
            if (checkDMfail) {
                clearDomain();
            }

        }
        if (cfg.domainList.size() == 0) {
            return "";
        }
        return cfg.domainList.get(0);
    }


    /**
     * When prefix edits are allowed, the stored prefix wins unless it is empty, in which case the
     * configured default is used. Otherwise a non-empty stored prefix is logged and erased, and
     * the default is returned. Example: allowed, stored "" and default "p" gives "p"; disallowed,
     * stored "q" gives "p" and clears "q".
     */
    public String getPrefix() {
        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        String tmp = prefs.getString("prefix", "");
        String tmpDefault = Config.getInstance(context).accountsConfig.prefix;
        if (cfg.allowPrefixModify) {
            if (StringUtils.isNullOrEmpty(tmp)) {
                return tmpDefault;
            }
            return tmp;
        }
        if (!StringUtils.isNullOrEmpty(tmp)) {
            Logger2.info("OM.UserPref", tmp + "prefix cleared");
            SharedPreferences.Editor edit =this.getEditor();
            edit.putString("prefix", "");
            edit.commit();
        }
        return tmpDefault;
    }


    /**
     * Get the stored password, decrypted with the store key when possible.
     */
    public String getPassword()
    {

        // When edits are allowed, the lookup works in this order. A value stored in the key store
        // file is decrypted when a key exists, or returned as is when no key exists. The plain
        // passwd key in the default file is used only when nothing is stored there.
        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        if (cfg.allowPasswordModify) {
            byte[]          encryptionKey   = keyStore.getOrCreateKey();
            String          encrypted       = keyStore.prefs.getString("counterValue", null);
            String          decrypted       = encrypted;
            if (encrypted != null && encryptionKey != null) {
                SharedKeyCrypto sharedKeyCrypto = new SharedKeyCrypto(encryptionKey);
                if (sharedKeyCrypto.keyBytes != null) {

                    decrypted = sharedKeyCrypto.decrypt(encrypted);

                    // A failed decryption becomes an empty string, so the plain passwd fallback
                    // below is not used.
                    if(null == decrypted) {
                        decrypted = "";
                    }
                }
            }
            if(null != decrypted) {
                return decrypted;
            }

            return prefs.getString("passwd", "" );
        }
        // With password edits disallowed, the configured password is returned.
        return cfg.password;
    }
    /**
     * Returns false whenever cache editing is disallowed, whatever savepwd holds.
     */
    public boolean getRememberpwd()
    {
        boolean    bretval = false;
        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        if (cfg.allowEditCache) {
            bretval = prefs.getBoolean("savepwd", false);
        }
        return bretval;
    }
    /**
     * Credential type and activation email are committed in every case. The two secrets are
     * encrypted and written to the key store file only when both are non-empty. Each is committed
     * separately, so if encrypting one yields nothing, the other can still be saved.
     */
    public void setDynamicCredData(String credType, String activEmail,String acaUserPwd,String acaAuthToken )
    {
        SharedPreferences.Editor edit = this.getEditor();
        edit.putString("CRED_TYPE", credType);
        edit.putString("ACTIVATION_EMAIL", activEmail);

        edit.commit();
        if (!StringUtils.isNullOrEmpty(acaUserPwd) && !StringUtils.isNullOrEmpty(acaAuthToken)) {
            byte[]          encryptionKey   = keyStore.getOrCreateKey();
            String          encryptedACAUserPwd       = null;
            SharedKeyCrypto spCrypto            = new SharedKeyCrypto(encryptionKey);

            if (spCrypto.keyBytes != null) {
                encryptedACAUserPwd = spCrypto.encrypt(acaUserPwd);
            }
            edit = keyStore.prefs.edit();
            if (encryptedACAUserPwd != null) {
                edit.putString(UserPrefs.ACA_USER_OPTION, encryptedACAUserPwd);
                edit.commit();
            }

            // The key is fetched again; once created, it is read back from the store, so both
            // secrets use the same key.
            encryptionKey = keyStore.getOrCreateKey();
            String encryptedACAAuthToken = null;
            spCrypto = new SharedKeyCrypto(encryptionKey);
            if (spCrypto.keyBytes != null) {
                encryptedACAAuthToken = spCrypto.encrypt(acaAuthToken);
            }
            edit = keyStore.prefs.edit();
            if (encryptedACAAuthToken != null) {
                edit.putString(UserPrefs.ACA_AUTH_TOKEN, encryptedACAAuthToken);
                edit.commit();
            }
        }

    }


    /**
     * Returns null when nothing is stored, the stored string unchanged when no key can be
     * obtained, an empty string when decryption fails, and otherwise the decrypted secret.
     */
    public String getAcaSecret() {
         String          encrypted       = keyStore.prefs.getString(UserPrefs.ACA_USER_OPTION, null);;
         String          decrypted       = encrypted;
                byte[]          encryptionKey   = keyStore.getOrCreateKey();

        if (encrypted != null && encryptionKey != null) {
            SharedKeyCrypto sharedKeyCrypto = new SharedKeyCrypto(encryptionKey);
            if (sharedKeyCrypto.keyBytes != null) {

                decrypted = sharedKeyCrypto.decrypt(encrypted);

                if (null == decrypted) {
                    decrypted = "";
                }
            }
            }
            return decrypted;
    }
    /**
     * Same lookup as getAcaSecret, applied to the auth token key: null if absent, raw if there is
     * no key, empty on decryption failure.
     */
    public String getAcaUserAuthToken() {
        String          encrypted       = keyStore.prefs.getString(UserPrefs.ACA_AUTH_TOKEN, null);;
        String          decrypted       = encrypted;
        byte[]          encryptionKey   = keyStore.getOrCreateKey();

        if (encrypted != null && encryptionKey != null) {
            SharedKeyCrypto sharedKeyCrypto = new SharedKeyCrypto(encryptionKey);
            if (sharedKeyCrypto.keyBytes != null) {

                decrypted = sharedKeyCrypto.decrypt(encrypted);

                if (null == decrypted) {
                    decrypted = "";
                }
            }
        }
        return decrypted;
    }

    /**
     * AutoAssigned and ACAMigrated match ignoring case, but UserSelected matches only exactly.
     * Anything else, including a missing value, stays MANUAL_ASSIGNED.
     */
    public IpAssignment getCredType() {
        IpAssignment credType = IpAssignment.MANUAL_ASSIGNED;
        String t=this.prefs.getString("CRED_TYPE", null);
        if (!StringUtils.isNullOrEmpty(t)) {
            if (t.equalsIgnoreCase("AutoAssigned")) {
                credType = IpAssignment.AUTO_ASSIGNED;
            } else if (t.equalsIgnoreCase("ACAMigrated")) {
                credType = IpAssignment.ACA_MIGRATED;
            } else if(t.equals("UserSelected")) {
                credType = IpAssignment.MANUAL_ASSIGNED;
            }

        }
        return credType;



    }

    public boolean isAutoAssignedCredentials() {
        IpAssignment credType=getCredType();

        // Migrated credentials are counted as auto-assigned here as well.
        if (credType == IpAssignment.AUTO_ASSIGNED || credType == IpAssignment.ACA_MIGRATED) {
            return true;
        }
        return false;
    }


    /**
     * Needs auto-assigned or migrated credentials, plus both stored secrets decrypting to
     * non-empty strings. A failed decryption yields an empty string and so gives false.
     */
    public boolean canDoDynamicPasswordAuth() {
        if(isAutoAssignedCredentials()) {
            String autoRefreshToken=this.getAcaUserAuthToken();
            String userpwd=this.getAcaSecret();
            if(!StringUtils.isNullOrEmpty(autoRefreshToken) && !StringUtils.isNullOrEmpty(userpwd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an empty string rather than removing the key; getDomain then falls back to the
     * configured default where validation requires it.
     */
    public void clearDomain() {
        SharedPreferences.Editor edit = this.getEditor();
        edit.putString("domain", "");
        edit.commit();
    }

    /**
     * Overwrites all four values in one commit. saveCommit is stored under savepwd, which
     * getRememberpwd reads only when cache editing is allowed.
     */
    public void setCredentials(String prefix, String username, String domain, boolean saveCommit)
    {
        SharedPreferences.Editor edit = this.getEditor();
        edit.putString("prefix", prefix);
        edit.putString("username", username);
        edit.putString("domain", domain);
        edit.putBoolean("savepwd", saveCommit);
        edit.commit();
    }

    /**
     * Raw stored domain, without the validation and clearing done by getDomain.
     */
    public String getStoredDomain() {
        return prefs.getString("domain", "");
    }
    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }
    /**
     * Unverified values live under separate temp_ keys and are returned raw, empty when absent.
     */
    public String getUnverifiedPrefix() {
        return  prefs.getString("temp_prefix", "");
    }
    public String getUnverifieddomain() {
        return  prefs.getString("temp_domain", "");

    }
    public String getUnverifiedUserName() {
        return  prefs.getString("temp_username", "");

    }
    /**
     * Mirrors getPassword, but reads the unverified encrypted key and falls back to temp_passwd;
     * with edits disallowed, it returns the configured password.
     */
    public String getUnverifiedPassword()
    {

        Config       prov = Config.getInstance(context);
        AccountsXmlParser  cfg  = prov.accountsConfig;
        if (cfg.allowPasswordModify) {
            byte[]          encryptionKey   = keyStore.getOrCreateKey();
            String          encrypted       = keyStore.prefs.getString( "unverifiedcounterValue", null);
            String          decrypted       = encrypted;
            if (encrypted != null && encryptionKey != null) {
                SharedKeyCrypto sharedKeyCrypto = new SharedKeyCrypto(encryptionKey);
                if (sharedKeyCrypto.keyBytes != null) {

                    decrypted = sharedKeyCrypto.decrypt(encrypted);

                    if(null == decrypted) {
                        decrypted = "";
                    }
                }
            }
            if(null != decrypted) {
                return decrypted;
            }

            return prefs.getString("temp_passwd", "");
        }
        return   cfg.password;
    }

    public boolean isMdsUsageWarningEnabled() {
        return prefs.getBoolean("mds_usage_warning", false);

    }

    /**
     * Defaults to true when never set, as does isUsingBlacklistDbA below.
     */
    public boolean isUsingWifiA() {
         return prefs.getBoolean("using wifi_a.db", true);
    }

    public boolean isUsingBlacklistDbA() {
        return prefs.getBoolean("using blnwrk_a.db", true);

    }

    public long getProbeDialerCounter() {
        return prefs.getLong(PROBE_DIALER_COUNTER, 0L);

    }

    /**
     * Defaults to true when the cred_state key has never been written.
     */
    public boolean areCredentialsSaved() {
        return prefs.getBoolean( CRED_STATE, true);

    }

    public boolean isISEELKeysValid() {
        return prefs.getBoolean( "iseel_keys_valid", false);

    }

    public String getAuthCheckResult() {
        return prefs.getString("auth_check_result", "");

    }


    public String getActivationEmail() {
        return prefs.getString("ACTIVATION_EMAIL", "");
    }


    public void setSessionIdentifierPrefix(String sessionIdentifierPrefix) {

        SharedPreferences.Editor edit = this.getEditor();
        edit.putString(sessionIdentifierPrefixKey, sessionIdentifierPrefix);
        edit.commit();
    }

    public String getSessionIdentifierPrefix() {
        return prefs.getString(sessionIdentifierPrefixKey,"");
    }

    public String getProfileID() {
        return prefs.getString("profile_id","");

    }


}
