/*
 * Base for connection states that react to authenticator results. On entry it subscribes an
 * AuthEventListener to OMAuthenticatorEvent. Each event is wrapped in an AuthNotificationTask and
 * handed to execute. The task calls dispatchNotification, which picks one of the abstract handlers
 * by the notification's runtime type. On exit it unsubscribes and closes the authenticators
 * through AuthenticatorFactory.
 */
package app.connection.states;

import app.connection.AuthenticatorFactory;
import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.receiver.EventListener;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import logging.connection.ConnectionLogger;

public abstract class AuthenticatingState extends BaseConnectionState {

    /**
     * Non-null only between onEnter and onExit. The null check on entry keeps a repeated entry
     * from subscribing a second listener.
     */
    public AuthEventListener authListener;

    public AuthenticatingState(String name, ConnectionManager sm) {
        super(name, sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        if (authListener == null) {
            authListener = new AuthEventListener();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authListener);
            ConnectionLogger.i(TAG, "registered for authenticator events");
        }
    }

    @Override
    public void onExit() {
        if (authListener != null) {
            EventCenter.getInstance().unsubscribe(authListener);
            authListener = null;
            ConnectionLogger.i(TAG, "unregistered for authenticator events");
        }
        // Runs on every exit, even when no listener was registered.
        AuthenticatorFactory.closeAuthenticators();
    }

    class AuthEventListener extends EventListener {
        /**
         * Gives AuthNotificationTask, a separate top-level class, a way to reach the enclosing
         * state.
         */
        final AuthenticatingState outer = AuthenticatingState.this;

        @SuppressWarnings("NullableProblems")
        @Override
        public void onEvent(OMEvent event) {
            // The cast relies on the subscription being for OMAuthenticatorEvent only.
            OMAuthenticatorEvent ev = (OMAuthenticatorEvent) event;
            // Notifications are not handled on the event thread; they are handed to execute as a
            // task.
            execute(new AuthNotificationTask(this, ev));
        }
    }

    /**
     * For null, the error is logged and every instanceof test then fails, so no handler runs. A
     * type not listed here is dropped without a log.
     */
    public final void dispatchNotification(AuthNotification notification) {
        if (notification == null) {
            ConnectionLogger.e(TAG, "error processing auth result");
        }

        if (notification instanceof GisAuthNotification) {
            onGisAuthNotification((GisAuthNotification) notification);
        } else if (notification instanceof DSAuthNotification) {
            onDSAuthNotification((DSAuthNotification) notification);
        } else if (notification instanceof CaptchaNotification) {
            onCaptchaNotification((CaptchaNotification) notification);
        } else if (notification instanceof FHISAuthNotification) {
            onFHISAuthNotification((FHISAuthNotification) notification);
        } else if (notification instanceof FLT1AuthNotification) {
            onFLT1AuthNotification((FLT1AuthNotification) notification);
        } else if (notification instanceof FLT2AuthNotification) {
            onFLT2AuthNotification((FLT2AuthNotification) notification);
        } else if (notification instanceof FHIS2AuthNotification) {
            onFHIS2AuthNotification((FHIS2AuthNotification) notification);
        } else if (notification instanceof PRPAuthNotification) {
            onPRP1AuthNotification((PRPAuthNotification) notification);
        }
    }

    public abstract void onGisAuthNotification(GisAuthNotification notification);
    public abstract void onDSAuthNotification(DSAuthNotification notification);
    public abstract void onCaptchaNotification(CaptchaNotification notification);
    public abstract void onFHISAuthNotification(FHISAuthNotification notification);
    public abstract void onFLT1AuthNotification(FLT1AuthNotification notification);
    public abstract void onFLT2AuthNotification(FLT2AuthNotification notification);
    public abstract void onFHIS2AuthNotification(FHIS2AuthNotification notification);
    public abstract void onPRP1AuthNotification(PRPAuthNotification notification);
}
