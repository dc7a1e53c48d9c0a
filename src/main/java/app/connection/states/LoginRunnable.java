/*
 * Performs the login for the receiver's state. It reads the state's AmIonRequest payload, takes
 * the token and label from its TokenRequest config, and calls login with the session and the
 * network's current auth record.
 */
package app.connection.states;

import net.rentarex.AmIonRequest;
import net.rentarex.TokenRequest;

public class LoginRunnable implements Runnable {

    public final LoginResultReceiver req;

    public LoginRunnable(LoginResultReceiver r) {
        req = r;
    }

    @Override
    public void run() {
        LoggingInState s = req.state;
        AmIonRequest rr = (AmIonRequest) s.mPayload;
        TokenRequest trr = rr.config;
        s.login(trr.token, trr.label, rr.session, req.network.getCurrentAuthRecord());
    }

}
