/*
 * Handles a failed login. It re-evaluates the network, broadcasts the failure, records history and
 * status, then picks a follow-up from the error code (read from the request's maxRetries field)
 * and the trigger's ordinal. Each handler broadcasts LOGIN_FAILED with a FailoverConfig and may
 * post a DisconnectRequestEvent. For error 17100 with trigger ordinal 3, it instead waits up to
 * two minutes for an OMUserNotifiedEvent, and a timer task disconnects if none arrives. The
 * listener and the timer are shared fields; timerLock guards the timer, and onExit tears both
 * down.
 */
package app.connection.states;

import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.config.UserPrefs;
import inflight.policy.AuthServicePolicy;
import inflight.policy.ServiceCategory;
import app.connection.ConnectionManager;
import net.ixrino.FailoverConfig;
import wifi.network.WiFiNetwork;
import net.rentarex.AuthRequest;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

import java.util.List;
import java.util.Timer;

public class LoginFailedState extends BaseConnectionState {
    // timer to track whether interactive notification is visible to user. If not then send disconnect event
    public Timer loginTimer;
    /**
     * This listener is replaced on each 17100 failure with trigger ordinal 3 and set to null by
     * unsubscribeUserNotified.
     */
    public UserInteractionListener userNotifiedListener;
    /**
     * Guards loginTimer, which the entry path, the user-notified listener and onExit can each
     * replace or cancel.
     */
    public final Object timerLock = new Object();

    /**
     * 2 × 60 × 1000 = 120000 ms, that is, two minutes.
     */
    private static final long USER_INTERACTION_TIMEOUT = 2 * 60 * 1000L;

    public LoginFailedState(ConnectionManager sm) {
        super("LoginFailedState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLogger.d("LoginFailedState", mName, " enter");
        // Any other payload type, including null, skips all failure handling.
        if (!(mPayload instanceof AuthRequest)) {
            return;
        }

        AuthRequest lrp = (AuthRequest) mPayload;
        WiFiNetwork wn = (WiFiNetwork) lrp.getNetwork();
        // The error code is read from maxRetries; for example, 17505 routes to
        // handleInvalidCredentials.
        int errCode = lrp.maxRetries;
        ConnectionTrigger trigger = lrp.session;
     
        // Potential false positive
        super.evaluatePossibleFalsePositive(wn);

        stateMachine.evaluate(false);
        // mark whether we want to ignore the failover
        boolean ignoreFailover = (errCode == 17100 || errCode == 17505);

        // get failover errors that can be retasked
        List<Integer> failoverErrors = lrp.failoverErrors;
        // Interactive login requires auto-assigned credentials and a non-strict request.
        boolean interactiveLoginEnabled = UserPrefs.getInstance(mAppContext).isAutoAssignedCredentials() && !lrp.strict;
        FailoverConfig failoverConfig = new FailoverConfig(ignoreFailover, interactiveLoginEnabled,failoverErrors);

        // add connection failed event
        broadcastConnectionResultEvent(ConnectionEventType.CONNECTION_FAILED, wn, errCode);
        recordLoginHistoryAsync(wn.location, stateMachine.getLastLocation(), wn.getAccessType(), errCode, wn.ssid);
        BaseConnectionState.recordConnectionEvent(wn, ConnectionManager.SwitchReason.DEMOTE);
        setConnectionStatus(mAccumulator, 0, errCode);

        // Any exception thrown by a handler is logged and swallowed, so entry returns normally.
        try {
            switch (errCode) {
                case 17100:
                    handleLoginBlacklistCheck(wn, errCode, trigger, interactiveLoginEnabled, failoverConfig);
                    break;
                case 17505:
                    handleInvalidCredentials(wn, errCode, trigger, interactiveLoginEnabled, failoverConfig);
                    break;
                case 17103:
                case 17105:
                case 17300:
                case 18100:
                case 27100:
                case 27101:
                case 27012:
                case 27013:
                case 27014:
                    // For these codes only GIS, DS and FHIS2 networks are blacklisted; any other
                    // access type falls through to default. For example, 27100 on a GIS network
                    // blacklists it, but on another access type it goes to handleLoginRetryCheck.
                    if (wn.getAccessType() == AccessType.GIS ||
                            wn.getAccessType() == AccessType.DS ||
                            wn.getAccessType() == AccessType.FHIS2) {
                        blacklistNetwork(wn, errCode, trigger, failoverConfig);
                        break;
                    }
                    // other access types fall through to the retry handling
                default:
                    handleLoginRetryCheck(wn, errCode, trigger, interactiveLoginEnabled, failoverConfig);
            }
        } catch (Exception e) {
            ConnectionLogger.e("LoginFailedState", e.getMessage());
        }
    }

    /**
     * Trigger ordinal 1 marks the config final and keeps the connection. Ordinal 2 disconnects
     * unless the auth policy offers a ServiceStatus API. Any other trigger disconnects.
     */
    public final void handleInvalidCredentials(WiFiNetwork wn, int errCode, ConnectionTrigger trigger, boolean interactiveLoginEnabled, FailoverConfig failoverConfig) {
        switch (trigger.ordinal()) {
            case 1:
                failoverConfig.setFinalState(true);
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode, failoverConfig);
                break;
            case 2:
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode, failoverConfig);
                // The cast relies on onEnter having already checked that mPayload is an
                // AuthRequest.
                AuthServicePolicy authPolicy = ((AuthRequest) mPayload).connection;

                // keep the connection when the policy offers a service status API
                if (authPolicy == null || (authPolicy.getApi(ServiceCategory.ServiceStatus) == null)) {
                    postDisconnectRequest(wn, trigger);
                }
                break;
            default:
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode, failoverConfig);
                postDisconnectRequest(wn, trigger);
        }
    }

    /**
     * Ordinals 1 and 2 end in a final state without disconnecting. Ordinal 3 subscribes a fresh
     * listener and starts a timer that disconnects when it expires. Other triggers disconnect at
     * once.
     */
    public final void handleLoginBlacklistCheck(WiFiNetwork wn, int errCode, ConnectionTrigger trigger, boolean interactiveLoginEnabled, FailoverConfig failoverConfig) {
        switch (trigger.ordinal()) {
            case 1:
            case 2:
                failoverConfig.setFinalState(true);
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);
                break;
            case 3:
                try {
                    // Any listener left from an earlier failure is removed first, so only one
                    // stays registered.
                    if (userNotifiedListener != null) {
                        EventCenter.getInstance().unsubscribe(userNotifiedListener);
                    }

                    userNotifiedListener = new UserInteractionListener();
                    EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, userNotifiedListener);
                } catch (Exception e) {
                    ConnectionLogger.e("LoginFailedState", e.getMessage());
                }

                // set up timer; if it expires, disconnect
                startLoginTimer(true);

                failoverConfig.setFinalState(true);
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);
                break;
            default:
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);
                postDisconnectRequest(wn, trigger);
            }
    }

    /**
     * Every trigger marks the config final; only ordinals other than 1 and 2 also disconnect.
     */
    public final void handleLoginRetryCheck(WiFiNetwork wn, int errCode, ConnectionTrigger trigger, boolean interactiveLoginEnabled, FailoverConfig failoverConfig) {
        switch (trigger.ordinal()) {
            case 1:
            case 2:
                failoverConfig.setFinalState(true);
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);
                break;
            default:
                failoverConfig.setFinalState(true);
                broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);
                postDisconnectRequest(wn, trigger);
            }
    }

    /**
     * Loads the personal directory record, sets themisStatus to 100 and pushes the updated network
     * to the state machine, all before broadcasting the failure.
     */
    public final void blacklistNetwork(WiFiNetwork wn, int errCode, ConnectionTrigger trigger, FailoverConfig failoverConfig) {

        // blacklist SSID
        ConnectionLogger.i("LoginFailedState", "Blacklisting network : ", wn.toString(), " authMethod = ", wn.getAuthMethod());
        wn.loadPersonalDirectoryRecord(mAppContext);
        int currentState = 100; // blacklisted
        wn.themisStatus = currentState;
        // update network state with params
        stateMachine.updateConnectingNetwork(wn);
        ConnectionLogger.i("LoginFailedState", "Successfully blacklisted network : ", wn.toString(), " authMethod = ", wn.getAuthMethod());
        failoverConfig.setFinalState(true);
        super.broadcastConnectionEventDetailed(ConnectionEventType.LOGIN_FAILED, wn, errCode,failoverConfig);

        // disconnect wifi
        if (trigger.ordinal() == 3) {
            postDisconnectRequest(wn, trigger);
        }
    }

    /**
     * Any running timer is cancelled first, so at most one timeout is pending; each call creates a
     * new Timer with its own thread.
     */
    public final void startLoginTimer(final boolean shouldDisconnectAfterTimeout) {
        try {
            cancelLoginTimer();
            ConnectionLogger.i("LoginFailedState", String.format("Starting login timer for %s ms", USER_INTERACTION_TIMEOUT) );
           
            synchronized (timerLock) {
                loginTimer = new Timer();
                // The task fires once after 120000 ms and calls onLoginTimeout with the given
                // flag.
                loginTimer.schedule(new LoginTimeoutTask(this, shouldDisconnectAfterTimeout), USER_INTERACTION_TIMEOUT);
            }
        } catch (Exception e) {
            ConnectionLogger.e("LoginFailedState", e.getMessage());
        }
    }

    /**
     * This does nothing when no timer exists. cancel and purge drop the scheduled task, and
     * setting the field to null lets startLoginTimer create a new Timer.
     */
    public final void cancelLoginTimer() {
        try {
            synchronized (timerLock) {
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer.purge();
                    loginTimer = null;
                }
            }
        } catch (Exception e) {
            ConnectionLogger.e("LoginFailedState", e.getMessage());
        }
    }

    /**
     * Runs on the timer's thread. It removes the user-notified listener and, when asked,
     * disconnects using the network and session from the current payload.
     */
    public final void onLoginTimeout(boolean shouldDisconnectAfterTimeout) {

        final LoginFailedState self = this;
        try {
            self.unsubscribeUserNotified();
            AuthRequest authReq =  (AuthRequest)mPayload;
            WiFiNetwork wn = (WiFiNetwork) authReq.getNetwork();

            ConnectionLogger.i("LoginFailedState", String.format("Login timer timed out.. ShouldDisconnectAfterTimeout = %s", shouldDisconnectAfterTimeout));
            if (shouldDisconnectAfterTimeout) {
                self.postDisconnectRequest(wn, authReq.session);
            }
        } catch (Exception e) {
            ConnectionLogger.e("LoginFailedState", e.getMessage());
        }
    }

    public final void postDisconnectRequest(WiFiNetwork wn, ConnectionTrigger trigger) {
        StateMachineEvent sme = new DisconnectRequestEvent(trigger, wn);
        sme.mAccumulator = mAccumulator;
        super.postEvent(sme);
    }

    public final void unsubscribeUserNotified() {
        try {
            if (userNotifiedListener != null) {
                EventCenter.getInstance().unsubscribe(userNotifiedListener);
            }
            userNotifiedListener = null;
        } catch (Exception e) {
            ConnectionLogger.e("LoginFailedState", e.getMessage());
        }
    }

    @Override
    public void onExit() {
        // Leaving the state removes the listener and stops the timer, so no timeout stays
        // scheduled after exit.
        unsubscribeUserNotified();
        cancelLoginTimer();
    }

    /**
     * Handles the first notification that the user saw the prompt: it unsubscribes the listener
     * and cancels the timer, so the timeout disconnect does not happen.
     */
    private class UserInteractionListener extends EventListener {
        @Override
        public void onEvent(OMEvent evt) {
            OMUserNotifiedEvent userInteractionEvt = (OMUserNotifiedEvent) evt;

            EventCenter.getInstance().unsubscribe(userNotifiedListener);
            // the user has seen the notification, so cancel the login timer
            ConnectionLogger.i("LoginFailedState", "Received user interaction event. Cancelling timer");
            cancelLoginTimer();
        }
    }
}
