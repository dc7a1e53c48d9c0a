/*
 * Runnable holding one authenticator event; running it passes the event's notification to the
 * owning AuthenticatingState through the listener's outer reference.
 */
package app.connection.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

public class AuthNotificationTask implements Runnable {
    private final AuthenticatingState.AuthEventListener listener;
    private final OMAuthenticatorEvent event;

    public AuthNotificationTask(AuthenticatingState.AuthEventListener listener, OMAuthenticatorEvent event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        // A null notification is accepted here; dispatchNotification logs it and routes nothing.
        AuthNotification notification = event.notification;
        listener.outer.dispatchNotification(notification);
    }
}
