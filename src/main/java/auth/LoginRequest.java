/*
 * Holds the inputs of a login as public fields: an HTTP response kept as the session and a list of
 * entries as the profiles.
 */
package auth;

import app.device.state.AmIOnEntry;
import app.net.http.HttpResponse2;

import java.util.ArrayList;

public class LoginRequest {

    public HttpResponse2 session;
    public ArrayList<AmIOnEntry> profiles;

    public LoginRequest() {

    }

    public LoginRequest(HttpResponse2 session, ArrayList<AmIOnEntry> profiles) {
        this.session = session;
        this.profiles = profiles;
    }

    /**
     * Leaves session null, so only profiles is set.
     */
    public LoginRequest(ArrayList<AmIOnEntry> profiles) {
        this.profiles = profiles;
    }
}
