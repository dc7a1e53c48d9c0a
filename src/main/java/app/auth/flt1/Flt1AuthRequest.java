/*
 * Login request for Flt1Authenticator.login, holding the login endpoint (first constructor
 * argument) and the activation-state endpoint (second).
 */
package app.auth.flt1;

import auth.LoginRequest;
import inflight.policy.AuthServicePolicy;

public class Flt1AuthRequest extends LoginRequest {
    public AuthServicePolicy.Api activationStateApi;
    public AuthServicePolicy.Api loginApi;

    public Flt1AuthRequest(AuthServicePolicy.Api api, AuthServicePolicy.Api api2) {
        this.loginApi = api;
        this.activationStateApi = api2;
    }
}
