/*
 * Builds a network access identifier by expanding a small %-template from the public fields, then
 * logs the USID and a processed form of the result. The template is always provPrefix, then
 * authFormat, then provSuffix, and the domain rule also depends on whether the given Config
 * reports a domain as configured.
 */
package app.device.state;

import app.config.Config;

public class NaiFormatter {

    public static String logTag =  "OM.NaiString";
    public String    provPrefix = "";
    public String    usid = "";
    public String    custPrefix = "";
    public String    user = "";
    public String    realm = "";
    public String    domain = "";
    public String    provSuffix = "";
    public String    authFormat = "";
    public boolean   usePrefixUsid = false;
    public boolean   useRealm = true;
    public boolean   skipRealm = false;

    /*
     * Expands "%p" + authFormat + "%s":
     *   %p  provPrefix, followed by realm or usid and '/'
     *   %a  custPrefix
     *   %u  user
     *   %d  domain (a trailing '@' is dropped when no domain is used)
     *   %s  provSuffix
     *   %%  a literal '%'
     */
    public String naiString(Config config) {
        StringBuffer naiStringBuffer = new StringBuffer();
        // Because authFormat is wrapped, %p and %s always run: with authFormat "%u@%d", user
        // "bob", domain "corp", a configured domain and empty prefix, realm and suffix, the result
        // is "bob@corp".
        String naiStringFormat = "%p" + this.authFormat + "%s";
        boolean DomainInUse = config.accountsConfig.isDomainConfigured();
        Logger2.d(logTag, "authFormat: " + naiStringFormat);
        boolean isSpclChar = false;
        char c;
        for (int i = 0; i < naiStringFormat.length(); ++i) {
            c = naiStringFormat.charAt(i);
            // A '%' only sets isSpclChar, and the next character picks the field; a second '%'
            // directly after it writes a literal '%'.
            if (c == '%') {
                if (isSpclChar) {
                    naiStringBuffer.append(c);
                }
            } else {
                if (isSpclChar) {

                    if (c == 'p') {
                        naiStringBuffer.append(provPrefix);
                        // realm takes precedence, and usid is used only when realm is skipped,
                        // turned off or empty.
                        if( !this.skipRealm && this.useRealm && !StringUtils.isNullOrEmpty(realm)) {
                            naiStringBuffer.append(realm);
                            naiStringBuffer.append('/');
                        } else if(this.usePrefixUsid && !StringUtils.isNullOrEmpty(usid)) {
                            naiStringBuffer.append(usid);
                            naiStringBuffer.append('/');
                        }
                    } else if (c == 'a') {
                        naiStringBuffer.append(custPrefix);
                    } else if (c == 'u') {
                        naiStringBuffer.append(user);
                    } else if (c == 'd') {
                        // With no usable domain, the '@' just written is removed, so "%u@%d" with
                        // user "bob" gives "bob"; the check uses the trimmed text.
                        if (!DomainInUse || StringUtils.isNullOrEmpty(domain)) {
                            try {
                                if (naiStringBuffer.toString().trim().endsWith("@")) {
                                    naiStringBuffer.deleteCharAt(naiStringBuffer.length() - 1);
                                }
                            } catch (StringIndexOutOfBoundsException ex) {
                                Logger2.e(logTag, "Exception: " + ex.getMessage());
                            }
                        } else {
                            naiStringBuffer.append(domain);
                        }
                    } else if (c == 's') {
                        naiStringBuffer.append(provSuffix);
                    }
                } else {
                    naiStringBuffer.append(c);
                }
            }
            // After "%%" the flag resets, so "%%u" gives "%u" instead of the user.
            if (c == '%' && !isSpclChar) {
                isSpclChar = true;
            } else {
                isSpclChar = false;
            }
        }

        if(!StringUtils.isNullOrEmpty(usid) && !usid.contains("##USID##")){
            Logger2.i(logTag, String.format("USID : %s", usid));
        }
        if( ! naiStringBuffer.toString().contains("##USERNAME##"))
        {
            String naiString = AppUtils.obfuscateParam(naiStringBuffer.toString(), user, 2, true);
            Logger2.i(logTag, String.format("NAI output : %s", naiString));
        }

        return naiStringBuffer.toString();
    }



    @Override
    public String toString() {
        return new StringBuilder("authFormat= ").append(this.authFormat).append(" provPrefix=").append(provPrefix).append(" usid=").append(
                usid).append(" custPrefix=").append(custPrefix).append(" user=").append(user).append(" domain=").append(domain).append(" provSuffix=").append(
                provSuffix).toString();
    }

}
