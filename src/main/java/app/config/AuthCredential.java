/*
 * Holds one set of login settings for a connection: user name, password, realm, USID and
 * certificate flags, and the auto-connect mode they apply to. The values sit in public mutable
 * fields that the constructor fills, and Java serialization can carry the whole object.
 */
package app.config;

import java.io.Serializable;

/**
 * Simple data structure for auth credential:
 * username, password, USID flag, defined realm, certificate flag and credential type.
 */
public class AuthCredential implements Serializable {
    public String userName;
    public String password;
    public boolean usidEnabled;
    public String realm;
    public boolean certificateEnabled;
    
    public EngineConfigParser.AutoConnectMode credentialType;
    
    public AuthCredential(String _userName, String _password, String _alternateUserName, String _alternatePassword,
            String _alternateRealm, boolean _usidEnabled, String _definedRealm, boolean _certificateEnabled, EngineConfigParser.AutoConnectMode _credentialType)
    {
    	userName = _userName;
        password = _password;
        usidEnabled = _usidEnabled;
        realm = _definedRealm;
        certificateEnabled = _certificateEnabled;
        
        credentialType = _credentialType;
    }    
    
    public boolean isUsidEnabled()
    {
        return usidEnabled;
    }
}
