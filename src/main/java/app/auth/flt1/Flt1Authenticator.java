/*
 * Runs a login as a state machine and reports its outcome as broadcast notifications. login wraps
 * the request's two endpoints and the stored TLS protocols in an AuthenticateEvent, which the
 * transition table moves from idle to the authenticating state. onEvent adds the stored
 * credentials to that event's payload and records the login URL in the accumulator. The
 * authenticating state answers with a success or failure event, which moves the machine to done or
 * back to idle, and which onEvent turns into an FLT1AuthNotification on the event center.
 * Credentials, TLS protocols and accumulator are read from fields set beforehand, so their setters
 * must run before login.
 */
package app.auth.flt1;

import android.content.Context;

import auth.AuthService;
import auth.LoginRequest;
import app.auth.flt1.payload.AuthPayload;
import app.auth.flt1.state.AuthenticateState;
import app.auth.flt1.state.DoneAuthenticatingState;
import app.auth.flt1.state.ExitState;
import app.auth.flt1.state.IdleState;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import inflight.policy.AuthServicePolicy;
import logging.connection.ConnectionLogger;
import app.statemachine2.AnyState;
import app.statemachine2.State;
import app.statemachine2.StateMachine;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.StateMachineEvent;

public class Flt1Authenticator extends StateMachine implements AuthService {

    public String[] tlsProtocols;

    public IdleState idleState;
    public AuthenticateState authenticateState;
    public DoneAuthenticatingState doneState;
    public ExitState exitState;
    /**
     * Source of the ExitEvt transition to exitState.
     */
    public AnyState logoutState;

    /**
     * May stay null, in which case onEvent skips the URL trace.
     */
    public Accumulator accumulator;

    public String username;
    public String password;

    public Flt1Authenticator(Context context) {
        super(context, "FLT1Authenticator", "FLT1Authenticator");
    }

    @Override
    public void login(LoginRequest request) {
        ConnectionLogger.info("FLT1Authenticator", new Object[]{"******** LOGIN ********"});

        // A LoginRequest of any other class throws ClassCastException here.
        Flt1AuthRequest flt1AuthRequest = (Flt1AuthRequest) request;
        StateMachineEvent evt = new AuthenticateEvent(flt1AuthRequest.loginApi, flt1AuthRequest.activationStateApi, tlsProtocols);
        evt.mAccumulator = accumulator;
        postEvent(evt, 0L, MY_EVENT);
    }

    @Override
    public boolean onEvent(StateMachineEvent event) {
        boolean consumed = true;
        // This is an exact class match, so subclasses of these events are not consumed here.
        Class eClass = event.getClass();

        if (eClass.equals(AuthenticateEvent.class)) {
            // The payload must be an AuthPayload, and AuthenticateState.onEnter reads the
            // credentials set below from it.
            AuthPayload authPayload = (AuthPayload) ((AuthenticateEvent) event).mPayload;

            AuthServicePolicy.Api loginApi = authPayload.loginApi;
            if (loginApi != null) {
                String url = loginApi.url;
                Accumulator parent = new Accumulator("AuthLoginURLTrace");
                parent.addChild(new LeafAccumulator("URL", url));
                Accumulator accumulator = this.accumulator;
                if (accumulator != null) {
                    accumulator.addChild(parent);
                }
            }
            // The credentials are read when the event is handled, from the last setUserCreds call.
            authPayload.username = username;
            authPayload.password = password;
        } else if (eClass.equals(AuthSuccessEvt.class)) {
            AuthSuccessEvt evt = (AuthSuccessEvt) event;
            // Success and failure are forwarded the same way: the event's code becomes the
            // notification's code.
            notifyConnectionManager(new FLT1AuthNotification(evt.code));
        } else if (eClass.equals(AuthFailureEvt.class)) {
            AuthFailureEvt evt = (AuthFailureEvt) event;
            notifyConnectionManager(new FLT1AuthNotification(evt.errorCode));
        } else
            consumed = false;
        return consumed;
    }

    @Override
    public void createStates() {
        idleState = new IdleState(this);
        authenticateState = new AuthenticateState(this);
        doneState = new DoneAuthenticatingState(this);
        exitState = new ExitState(this);
        logoutState = new AnyState(this);
    }

    @Override
    public app.statemachine2.State getFinalState() {
        return exitState;
    }

    @Override
    public app.statemachine2.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return "FLT1Authenticator";
    }

    @Override
    public void initialize() {
        super.start();

    }

    @Override
    public void initializeTransitionTable() {
        addTransition(AuthenticateEvent.class, idleState, authenticateState);
        addTransition(AuthSuccessEvt.class, authenticateState, doneState);
        // A failure returns to idle, where a new login can start another attempt; no transition
        // out of doneState is listed.
        addTransition(AuthFailureEvt.class, authenticateState, idleState);

        addTransition(ExitEvt.class, logoutState, exitState);

        // This is the default timeout for the authenticating state, and setAuthTimeout can only
        // raise it.
        setStateTimeout(authenticateState, 50);
    }

    @Override
    public void logoff(String url) {
        // Only logs; no request is sent and the state does not change.
        if (url != null && url.length() > 0) {
            ConnectionLogger.info("FLT1Authenticator", new Object[]{" logOut URL: ", url});
        } else
            ConnectionLogger.info("FLT1Authenticator", new Object[]{": logoff URL not available"});
    }

    public void notifyConnectionManager(AuthNotification notification) {
        EventCenter.getInstance().broadcast(new OMAuthenticatorEvent(notification));
    }

    @Override
    public void setAccumulator(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean enabled) {
        // empty method
    }

    @Override
    public void setAuthRetryEnabled(boolean enabled) {
        // empty method
    }

    @Override
    public void setAuthTimeout(int authTimeout) {
        // Values of 50 or less are ignored, so 30 keeps 50 while 120 replaces it.
        if (authTimeout > 50)
            setStateTimeout(authenticateState, authTimeout);
    }

    @Override
    public void setConnectionFlowAccumulator(Accumulator accumulator) {
        // Nothing
    }

    @Override
    public void setSessionId(String sessionId) {
        // Nothing
    }

    @Override
    public void setTLSProtocols(String[] protocols) {
        this.tlsProtocols = protocols;
    }

    @Override
    public void setUserCreds(String username, String password, boolean setHunspot) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void uninitialize() {
        super.shutdown();
    }
}
