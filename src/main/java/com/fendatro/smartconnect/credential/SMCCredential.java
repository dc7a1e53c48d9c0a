/*
 * Immutable holder of a prefix, a user name, a password and a domain, all set once in a
 * constructor and read through getters.
 */
package com.fendatro.smartconnect.credential;

public class SMCCredential {
    public final String mPrefix;
    public final String mUserName;
    public final String mPassword;
    public final String mDomain;

    public SMCCredential(String prefix, String userName, String password, String domain) {
        mPrefix = prefix;
        mUserName = userName;
        mPassword = password;
        mDomain = domain;
    }

    /**
     * This three-argument form sets the prefix to an empty string, not null.
     */
    public SMCCredential( String userName, String password, String domain) {
        mPrefix ="";
        mUserName = userName;
        mPassword = password;
        mDomain = domain;
    }


    public String getDomain() {
        return mDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getUserName() {
        return mUserName;
    }
}
