/*
 * Sends the login HTTP request when the machine enters the authentication step, taking the URL and
 * body from the LoginPayload it was entered with and passing them to GisAuthState.postHttpRequest.
 */
package app.flt2.captcha.states;

import auth.flt2.payload.LoginPayload;
import gis.auth.handler.GisAuthState;
import app.statemachine2.StateMachine;

public class HttpRequestState extends GisAuthState {
    public HttpRequestState(StateMachine owner) {
        super("FLT2AuthenticationState: ", owner);
    }

    @Override
    public void onEnter()
    {
        LoginPayload request = (LoginPayload) this.mPayload;
        super.postHttpRequest(request.requestUrl, request.requestBody);
    }
}
