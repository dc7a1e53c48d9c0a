/*
 * Holds one credential set as final fields, fixed at construction: prefix, domain, user name and
 * password, plus whether it came from an SMC credential.
 */
package app.connection;

public class CredentialInfo
{
    public final String prefix;
    public final String domain;
    public final String userName;
    public final String password;
    // true when built from an SMC credential
    public final boolean hasSmcCredential;

    /**
     * The parameter order (prefix, userName, password, domain) differs from the field order, so
     * callers must pass userName before password and domain last.
     */
    public CredentialInfo(String prefix, String userName, String password, String domain, boolean hasSmcCredential)
    {
        this.userName = userName;
        this.prefix = prefix;
        this.password = password;
        this.domain = domain;
        this.hasSmcCredential = hasSmcCredential;
    }
}
