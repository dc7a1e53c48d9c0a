/*
 * Turns authenticator results into login-state actions. The inner AuthEventListener receives an
 * OMAuthenticatorEvent, wraps it in an AuthEventTask and passes that task to the probe machine's
 * execute, and the task later calls handleAuthNotification on the outer state.
 * handleAuthNotification branches on the notification's concrete type. For most types it calls
 * startPostAuthCheck with the status code and a done flag, while an FHIS result calls
 * postDisassociate instead. Each branch casts this to LoggingInState, so the concrete state must
 * be one.
 */
package app.statemachine.login;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;

import app.device.state.Logger2;
import app.receiver.EventListener;
import app.statemachine2.State;
import app.themis.probe.ThemisProbeStateMachine;

public abstract class AbstractAuthState extends State {
    public ThemisProbeStateMachine probeMachine;

    public AuthEventListener eventListener;

    public AbstractAuthState(String id, ThemisProbeStateMachine probeMachine) {
        super(id, probeMachine);
        this.probeMachine = probeMachine;
    }

    /**
     * Listener bound to one state instance; its owner field lets AuthEventTask reach that state
     * from outside the class.
     */
    public class AuthEventListener extends EventListener {
        // outer state, reached by AuthEventTask to deliver the notification
        final AbstractAuthState owner = AbstractAuthState.this;

        @Override
        public void onEvent(OMEvent event) {
            // The cast assumes only authenticator events reach this listener; any other event type
            // throws ClassCastException here.
            OMAuthenticatorEvent authEvent = (OMAuthenticatorEvent) event;
            Runnable task = new AuthEventTask(this, authEvent);
            probeMachine.execute(task);
        }
    }

    public final void handleAuthNotification(AuthNotification notification) {
        boolean isDone = true;
        // A null notification is only logged; since instanceof is false for null, no branch below
        // runs and nothing is posted.
        if (notification == null) {
            Logger2.e(TAG, "error processing auth result");
        }

        if (notification instanceof GisAuthNotification) {
            GisAuthNotification gisNotification = (GisAuthNotification) notification;
            // Throws ClassCastException if the concrete state is not a LoggingInState.
            LoggingInState loginState = (LoggingInState) this;
            if (gisNotification != null) {
                Logger2.i(loginState.TAG, new Object[]{loginState.CLASS_NAME,
                        String.format("GIS Auth result : StatusCode - %s", Integer.valueOf(gisNotification.statusCode))});
            }
            // Only status 17050 counts as done: 17050 gives startPostAuthCheck(17050, true), and
            // any other code passes false.
            int statusCode = gisNotification.statusCode;
            loginState.startPostAuthCheck(statusCode, statusCode == 17050);
        } else if (notification instanceof com.sollevel.auth.ixvirio.DSAuthNotification) {
            DSAuthNotification dsNotification =
                    (com.sollevel.auth.ixvirio.DSAuthNotification) notification;
            LoggingInState loginState = (LoggingInState) this;
            if (dsNotification == null) {
                Logger2.e(loginState.TAG, loginState.CLASS_NAME, "received null Ixvirio auth notification during login");
            } else {
                int statusCode = dsNotification.statusCode;
                Logger2.i(loginState.TAG, new Object[]{loginState.CLASS_NAME,
                        String.format("received Ixvirio code=%d", Integer.valueOf(statusCode))});
                // Codes 50 to 53 leave isDone true, so 52 calls startPostAuthCheck(52, true),
                // while 40 clears isDone and passes false.
                switch (statusCode) {
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                        break;
                    default:
                        isDone = false;
                        break;
                }
                loginState.startPostAuthCheck(statusCode, isDone);
            }
        } else if (notification instanceof CaptchaNotification) {
            CaptchaNotification cptNotification = (CaptchaNotification) notification;
            LoggingInState loginState = (LoggingInState) this;
        } else if (notification instanceof FHISAuthNotification) {
            FHISAuthNotification fhisNotification = (FHISAuthNotification) notification;
            LoggingInState loginState = (LoggingInState) this;
            if (fhisNotification != null) {
                Logger2.i(loginState.TAG, new Object[]{loginState.CLASS_NAME,
                        String.format("FHIS Auth result : StatusCode - %s", Integer.valueOf(fhisNotification.statusCode))});
            }
            // Disassociates with true whatever the status code, without running a post-auth check.
            loginState.postDisassociate(true);
        } else if (notification instanceof FHIS2AuthNotification) {
            FHIS2AuthNotification fhis2Notification = (FHIS2AuthNotification) notification;
            LoggingInState loginState = (LoggingInState) this;
            int statusCode = fhis2Notification.statusCode;
            // 27056 bypasses the switch and stays done, as do 27050 to 27052; any other code, such
            // as 27060, sets isDone false.
            if (statusCode != 27056) {
                switch (statusCode) {
                    case 27050:
                    case 27051:
                    case 27052:
                        break;
                    default:
                        isDone = false;
                        break;
                }
            }
            loginState.startPostAuthCheck(fhis2Notification.statusCode, isDone);
        }
    }
}
