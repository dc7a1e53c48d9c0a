/*
 * Holds the URL and body that HttpRequestState posts, and the post-authentication flag that
 * FLT2Authenticator sets.
 */
package auth.flt2.payload;

import app.statemachine2.StatePayload;

public class LoginPayload extends StatePayload {
    public final String requestUrl;
    public String requestBody;
    public boolean postAuthRequired;

    public LoginPayload(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
