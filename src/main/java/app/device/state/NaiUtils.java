package app.device.state;

import android.content.Context;

import app.config.AccountsXmlParser;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.CredentialInfo;

/**
 * Helpers that check credentials and build NAI strings from user prefs and account config.
 */
public class NaiUtils {

    public static boolean hasCredentials(Context mContext, String user, String password, String domain, String prefix) {

        Config config = Config.getInstance(mContext);
        AccountsXmlParser accountConfig = config.accountsConfig;

        // check flags
        boolean isUserExists, isPasswordExists, isDomainExists, isPrefixExists;

        // first check if values exist
        isUserExists = !StringUtils.isNullOrEmpty(user);
        isPasswordExists = !StringUtils.isNullOrEmpty(password);
        isDomainExists = !StringUtils.isNullOrEmpty(domain);
        isPrefixExists = !StringUtils.isNullOrEmpty(prefix);

        boolean isDomainInUser = false;

        // validate domain inside user name only if unable to find domain from config
        if (!accountConfig.domainConfigured) {
            // An '@domain' in the user name only counts when config supplies no domain.
            isDomainInUser = isDomainPresent(user);
        }
        // check creds
        return !StringUtils.isNullOrEmpty(user) && isUserExists && isPasswordExists && (isDomainInUser || isDomainExists || isPrefixExists);
    }

    /**
     * use this method to check if the given credentials are set
     */
    public static boolean areCredentialsSet(Context context, CredentialInfo credentialInfo) {

        // Null credentials count as not set.
        if (credentialInfo == null)
            return false;
        else
            return hasCredentials(context, credentialInfo.userName, credentialInfo.password, credentialInfo.domain, credentialInfo.prefix);

    }

    /**
     * Builds the NAI from the verified prefs. Pref values replace the formatter's fields only when
     * non-empty. An empty user name yields "".
     */
    public static String getFormattedNai(Context context) {

        String nai = "";
        UserPrefs user = UserPrefs.getInstance(context);
        Config config = Config.getInstance(context);
        AccountsXmlParser accountConfig = config.accountsConfig;

        // create auth format and pass it to nai formatter
        NaiFormatter naiFormatter = new NaiFormatter();
        naiFormatter.authFormat = accountConfig.authFormat;

        // if prefix in prefs is not null, then that has the capability of overriding value in
        // accountconfig as well
        if (!StringUtils.isNullOrEmpty(user.getPrefix())) {
            naiFormatter.custPrefix = user.getPrefix();
        }

        String username = user.getUserName();
        if (!StringUtils.isNullOrEmpty(username)) {
            naiFormatter.user = user.getUserName();
        }

        if (!StringUtils.isNullOrEmpty(user.getDomain())) {
            naiFormatter.domain = user.getDomain();
        }

        // Without a user name nothing is formatted and "" is returned.
        if (!StringUtils.isNullOrEmpty(username)) {
            nai = naiFormatter.naiString(config);
        }

        // strip a trailing '@'
        if (nai.endsWith("@")) {
            // Only one '@' is removed: "a@" becomes "a", "a@@" becomes "a@".
            StringBuffer naiBuffer = new StringBuffer(nai);
            naiBuffer.deleteCharAt(naiBuffer.length() - 1);
            nai = naiBuffer.toString();
        }

        return nai;
    }

    /**
     * The pref prefix wins. The config prefix is used only when the pref value is null or empty.
     */
    public static String getPrefix(Context context) {

        String prefix = "";
        UserPrefs usr = UserPrefs.getInstance(context);
        prefix = usr.getPrefix();
        if (StringUtils.isNullOrEmpty(prefix)) {
            Config config = Config.getInstance(context);
            AccountsXmlParser accountConfig = config.accountsConfig;
            prefix = accountConfig.prefix;
        }

        return prefix;
    }

    /**
     * Same steps as getFormattedNai, but from the unverified pref values.
     */
    public static String getUnverifiedNai(Context context) {

        String nai = "";
        UserPrefs user = UserPrefs.getInstance(context);
        Config config = Config.getInstance(context);
        AccountsXmlParser accountConfig = config.accountsConfig;

        // create auth format and pass it to nai formatter
        NaiFormatter naiFormatter = new NaiFormatter();
        naiFormatter.authFormat = accountConfig.authFormat;

        // if prefix in prefs is not null, then that has the capability of overriding value in
        // accountconfig as well
        if (!StringUtils.isNullOrEmpty(user.getUnverifiedPrefix())) {
            naiFormatter.custPrefix = user.getUnverifiedPrefix();
        }

        String username = user.getUnverifiedUserName();
        if (!StringUtils.isNullOrEmpty(username)) {
            naiFormatter.user = user.getUnverifiedUserName();
        }

        if (!StringUtils.isNullOrEmpty(user.getUnverifieddomain())) {
            naiFormatter.domain = user.getUnverifieddomain();
        }

        if (!StringUtils.isNullOrEmpty(username)) {
            nai = naiFormatter.naiString(config);
        }

        // strip a trailing '@'
        if (nai.endsWith("@")) {
            StringBuffer naiBuffer = new StringBuffer(nai);
            naiBuffer.deleteCharAt(naiBuffer.length() - 1);
            nai = naiBuffer.toString();
        }

        return nai;
    }

    /**
     * use this method to check if the credentials stored in the user prefs are set
     */
    public static boolean areCredentialsSet(Context context) {

        UserPrefs usr = UserPrefs.getInstance(context);
        // Uses the verified pref values; unverified ones are not checked.
        return hasCredentials(context, usr.getUserName(), usr.getPassword(), usr.getDomain(), usr.getPrefix());

    }

    /**
     * returns true if the user name has a non-empty part after '@'
     */
    public static boolean isDomainPresent(String userName) {

        boolean result = false;

        if (userName != null) {
            // Example: "bob@corp" gives true. "bob@" gives false, since split drops trailing empty
            // strings and leaves one part. "@corp" gives true. In "a@b@c" only "b" is checked.
            String[] strParts = userName.split("@");
            if (strParts != null && strParts.length > 1) {
                if (strParts[1].length() > 0) {
                    result = true;
                }
            }
        }
        return result;
    }
}
