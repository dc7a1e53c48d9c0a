package auth;

import app.ixvirio.DSHelper;
import logging.connection.ConnectionLogger;

import java.util.TimerTask;

/**
 * Asynchronous callback from timeout timer triggers.
 */
public class AuthTimeoutTask extends TimerTask {
    public final AuthTimeout owner;

    /**
     * Initialization.
     * 
     * @param owner timer manager
     */
    public AuthTimeoutTask(AuthTimeout owner) {
        this.owner = owner;
    }
    
    /**
     * The time for authentication has expired.
     */
    @Override
    public void run() {
        // This runs on the Timer thread, not the caller's. The owner's listener must be a
        // DSHelper, or the cast throws.
        ConnectionLogger.e("OM.AuthTimeout", "<Auth timeout signalled!!!>");
        ((DSHelper) owner.listener).onAuthTimeout();
    }
}
