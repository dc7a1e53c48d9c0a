/*
 * Supplies login credentials from one of two sources, fixed by the constructor used: a given SMC
 * credential, or the UserPrefs store. Every method checks smcCredential first and reads from it
 * when it is set. Otherwise values come from UserPrefs, and the prefix falls back to the accounts
 * config. getCredentials combines resolvePrefix, resolvePassword and the user name and domain into
 * a CredentialInfo.
 */
package app.connection;

import android.content.Context;

import com.fendatro.smartconnect.credential.SMCCredential;

import app.config.Config;
import app.config.UserPrefs;
import app.device.state.StringUtils;

/**
 * Returned credential with sensitive information should be disposed as soon as possible.
 */
public class CredentialProvider
{

    public Context context = null;

    public UserPrefs settings = null;

    public SMCCredential smcCredential = null;

    public CredentialProvider(Context context)
    {
        this.context = context;
        // With this constructor smcCredential is null, so every method reads from UserPrefs.
        this.settings = UserPrefs.getInstance(context);
        this.smcCredential = null;
    }

    public CredentialProvider(Context context, SMCCredential smcCredential)
    {
        this.context = context;
        // settings stays null here, and the methods take their SMC branches instead.
        this.settings = null;
        this.smcCredential = smcCredential;
    }

    /**
     * Resolves the current user's password
     * @return the password or null
     */
    public String resolvePassword(boolean removeIfNotSaved)
    {
        if (this.smcCredential != null)
        {
            String password = this.smcCredential.getPassword();
            return password;
        }
        else
        {
            // The password is read before any clearing, so the caller still receives the stored
            // value once. For example, with remember-password off and removeIfNotSaved true, the
            // stored "pw" is returned and the store is then set to "".
            String password = settings.getPassword();
            if (removeIfNotSaved)
            {
                if (!settings.getRememberpwd())
                {
                    settings.setPassword("");
                }
            }
            return password;
        }
    }

    /**
     * Reads the current credential set
     * @return the credentialInfo
     */
    public CredentialInfo getCredentials(boolean removeIfNotSaved)
    {
        // The two branches differ only in the final flag: true when an SMC credential backs this
        // provider, false for stored preferences.
        if (this.smcCredential != null)
        {
            return new CredentialInfo(
                    resolvePrefix(),
                    this.smcCredential != null ? this.smcCredential.getUserName() : this.settings.getUserName(),
                    resolvePassword(removeIfNotSaved),
                    this.smcCredential != null ? this.smcCredential.getDomain() : this.settings.getDomain(), true);
        }
        else
        {
            return new CredentialInfo(
                    resolvePrefix(),
                    this.smcCredential != null ? this.smcCredential.getUserName() : this.settings.getUserName(),
                    resolvePassword(removeIfNotSaved),
                    this.smcCredential != null ? this.smcCredential.getDomain() : this.settings.getDomain(), false);
        }
    }

    public String resolvePrefix()
    {
        if (this.smcCredential != null)
        {
            return this.smcCredential.getPrefix();
        }
        else
        {
            String prefix = this.settings.getPrefix();
            // A null or empty stored prefix falls back to the prefix from the accounts
            // configuration.
            if (StringUtils.isNullOrEmpty(prefix))
            {
                prefix = Config.getInstance(this.context).accountsConfig.prefix;
            }
            return prefix;
        }
    }
}
