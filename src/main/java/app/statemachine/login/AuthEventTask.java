/*
 * Runnable carrying one authenticator event; when run, it passes the event's notification to the
 * listener's owning state through handleAuthNotification.
 */
package app.statemachine.login;

import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

public class AuthEventTask implements Runnable {
    public final AbstractAuthState.AuthEventListener listener;
    public final OMAuthenticatorEvent event;


    public AuthEventTask(AbstractAuthState.AuthEventListener listener, OMAuthenticatorEvent event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        AuthNotification notification = event.notification;
        listener.owner.handleAuthNotification(notification);
    }
}
