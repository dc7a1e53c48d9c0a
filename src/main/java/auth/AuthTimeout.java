package auth;

import logging.connection.ConnectionLogger;

import java.util.Timer;

/**
 * Manager for timer that enforces a limit to the duration of authentication.
 */
public class AuthTimeout {
    /** The timeout timer. */
    public Timer timer;
    /** The instance that is notified of the timeout. */
    public HotspotHelper listener;
    /** The time, in seconds, allowed for an authentication attempt. */
    public int timeoutSeconds = 0;

    /**
     * Initialization.
     * 
     * @param listener instance that is notified of the timeout
     * @param timeoutSeconds the time, in seconds, to allow an authentication attempt
     */
    public AuthTimeout(HotspotHelper listener, int timeoutSeconds) {
    	this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Starts the timeout timer.
     */
    public void start() {
	    // Pair each start with stop, since stop cancels only the timer from the latest start.
	    timer = new Timer();
	    // The delay is in milliseconds, so 30 seconds gives 30000. Zero fires at once and a
	    // negative value throws.
	    timer.schedule(new AuthTimeoutTask(this), timeoutSeconds * 1000);
	    ConnectionLogger.i("OM.AuthTimeout", "<Authentication timeout started>");
    }
    
    /**
     * Stops the timeout timer.
     */
    public void stop() {
    	// Calling stop before start, or twice, only logs.
    	if(timer == null) {
    		ConnectionLogger.i("OM.AuthTimeout", "<Authentication timeout stop ignored -timer not set>");
    		return;
    	}
        timer.cancel();
        // A cancelled Timer cannot be reused, so start always builds a new one.
        timer = null;
    	ConnectionLogger.i("OM.AuthTimeout", "<Authentication timeout stopped>");
    }
}
