package gis.auth;

import app.device.state.AmIOnEntry;
import app.net.http.HttpResponse2;
import auth.LoginRequest;
import inflight.policy.AuthServicePolicy;

import java.util.ArrayList;

/**
 * When a request of this type is passed, GisAuthenticator.login starts lookup from the request's
 * Am-I-On response and loginRealm instead of the configured AmIOn entry.
 */
public class GisLoginInfo extends LoginRequest
{
    public final String loginName;
    public final String loginRealm;
    public AuthServicePolicy.Api currentSession;
    public AuthServicePolicy.Api nextSession;

    public GisLoginInfo(final String loginName,
                        final HttpResponse2 response,
                        final String realm,
                        final String policyUrl,
                        final String session,
                        final ArrayList<AmIOnEntry> amIOnList) {
        super(response, amIOnList);
        this.loginName = loginName;
        this.loginRealm = realm;
    }

}
