/*
 * Carries the login and base URLs and the TLS settings to the authenticate state;
 * GisAuthenticator.onEvent fills the credential fields before the state uses them.
 */
package gis.auth.payload;

import app.statemachine2.StatePayload;

/**
 * Payload for the auth post request.
 */
public class AuthRequestPayload extends StatePayload
{
    public final String loginUrl;
    public final String gisBaseUrl;

    public String[] tlsProtocols;
    public final boolean allowSecureLogin;
    /**
     * Not final, so the authenticator can set them after construction.
     */
    public String username;
    public String password;
    public boolean secureLogin;
    public boolean authRetryEnabled;

    public AuthRequestPayload(String baseUrl, String loginUrl, String formSpec, String[] tlsProtocols, boolean allowLogin)
    {
        this.gisBaseUrl = baseUrl;
        this.loginUrl = loginUrl;
        this.tlsProtocols = tlsProtocols;
        this.allowSecureLogin = allowLogin;
    }
}
