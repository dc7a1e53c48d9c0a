/*
 * Holds an NAI format string and expands it with NaiFormatter. normalizeToNaiFormat turns word
 * placeholders into percent codes. getNaiString copies its non-null arguments into a new
 * NaiFormatter and returns that formatter's output for the given config.
 */
package app.credential;

import app.config.Config;
import app.device.state.NaiFormatter;
import logging.connection.ConnectionLogger;

/**
 * An expansion template for credentials, aka NAI
 */
public class NaiTemplate {

    public static String USERNAME_PATTERN = "Username|username";
    public static String PREFIX_PATTERN = "<Prefix>|<prefix>";
    public static String PASSWORD_PATTERN = "%p";

    public static String DOMAIN_PATTERN = "Domain|domain";

    public String naiFormat;
    public String tag = "Format";

    /**
     * Each pattern is a regex alternation applied with replaceAll. For example,
     * "<Prefix>Username@Domain" becomes "%a%u@%d". Because the matches are substrings, "Usernames"
     * becomes "%us". The "%p" pattern maps to itself. A null format is logged and yields "".
     */
    public String normalizeToNaiFormat(String naiFormat) {
        if (naiFormat != null) {
            return naiFormat
                    .replaceAll(USERNAME_PATTERN, "%u")
                    .replaceAll(PREFIX_PATTERN, "%a")
                    .replaceAll(PASSWORD_PATTERN, "%p")
                    .replaceAll(DOMAIN_PATTERN, "%d");
        } else {
            ConnectionLogger.error(tag, "format is null");
            return "";
        }
    }

    /**
     * Null string arguments leave the formatter's own defaults in place, while the three booleans
     * are always copied. realmVerifyIdentity sets useRealm and realmVerifyDomain sets skipRealm.
     */
    public String getNaiString(Config config,
                               boolean realmVerifyIdentity,
                               boolean realmVerifyDomain,
                               String anonymousId,
                               String prefix,
                               String username,
                               String domain,
                               String realm,
                               String authPrefix,
                               String authSuffix,
                               boolean usePrefixAnonymousId) {

        NaiFormatter oFormatter = new NaiFormatter();
        oFormatter.authFormat = naiFormat;
        if (prefix != null)
            oFormatter.custPrefix = prefix;
        if (username != null)
            oFormatter.user = username;
        if (domain != null)
            oFormatter.domain = domain;
        if (authPrefix != null)
            oFormatter.provPrefix = authPrefix;
        if (authSuffix != null)
            oFormatter.provSuffix = authSuffix;
        if (realm != null)
            oFormatter.realm = realm;
        oFormatter.usePrefixUsid = usePrefixAnonymousId;
        if (anonymousId != null)
            oFormatter.usid = anonymousId;
        if (prefix != null)
            oFormatter.custPrefix = prefix;
        oFormatter.useRealm = realmVerifyIdentity;
        oFormatter.skipRealm = realmVerifyDomain;
        return oFormatter.naiString(config);

    }
}
