/*
 * Payload of an AuthenticateEvent. It holds the fixed login and activation-state endpoints, plus
 * credentials that Flt1Authenticator.onEvent writes and AuthenticateState.onEnter reads.
 */
package app.auth.flt1.payload;

import inflight.policy.AuthServicePolicy;
import app.statemachine2.StatePayload;

public class AuthPayload extends StatePayload {
    public final AuthServicePolicy.Api activationStateApi;
    public final AuthServicePolicy.Api loginApi;
    public String password;
    public String username;

    public AuthPayload(AuthServicePolicy.Api loginApi, AuthServicePolicy.Api activationStateApi, String[] strArr) {
        this.loginApi = loginApi;
        this.activationStateApi = activationStateApi;
    }

    public AuthServicePolicy.Api getActivationStateApi() {
        return this.activationStateApi;
    }

}
