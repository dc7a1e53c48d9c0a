/*
 * TimerTask scheduled by LoginFailedState.startLoginTimer. When it fires on the timer's thread, it
 * calls onLoginTimeout with the disconnect flag fixed at construction.
 */
package app.connection.states;

import java.util.TimerTask;

/**
 * TimerTask for login timer
 */
public class LoginTimeoutTask extends TimerTask {

    public final LoginFailedState owner;
    public final boolean disconnect;

    public LoginTimeoutTask(LoginFailedState owner, boolean shouldDisconnectAfterTimeout) {
        super();
        this.owner = owner;
        disconnect = shouldDisconnectAfterTimeout;
    }

    @Override
    public void run() {
        owner.onLoginTimeout(disconnect);
    }
}
