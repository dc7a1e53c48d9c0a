/*
 * Drives the FLT2 captcha login as a state machine. Login posts a lookup event that moves idle to
 * lookup, and the lookup state can launch the captcha. A solved captcha then moves to validation
 * and on to the HTTP authentication state, while failures, success and logoff completion each lead
 * back to idle. onEvent fills event payloads from the tokens, account id and device data kept in
 * this object's fields, and forwards results to the connection manager as FLT2AuthNotification
 * objects. createStates must run before initializeTransitionTable, because the table refers to the
 * state objects it builds.
 */
package auth.flt2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.LoginRequest;
import auth.flt2.payload.CaptchaPayload;
import auth.flt2.payload.ErrorCodePayload;
import auth.flt2.payload.LoginPayload;
import auth.flt2.payload.ValidationPayload;
import app.flt2.captcha.states.CaptchaDisplayState;
import app.flt2.captcha.states.CaptchaValidationState;
import app.flt2.captcha.states.HttpRequestState;
import app.auth.flt2.states.LookupState;
import gis.auth.GisAuthenticator;
import gis.auth.GisLoginInfo;
import gis.auth.handler.ExitState;
import gis.auth.handler.IdleState;
import gis.auth.handler.LoggingOutState;
import app.device.state.AmIOnEntry;
import inflight.policy.AuthServicePolicy;
import logging.connection.ConnectionLogger;
import app.statemachine2.AnyState;
import app.statemachine2.State;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

public class FLT2Authenticator extends GisAuthenticator implements FLT2AuthContract {
    /**
     * Session tokens and account name captured by login. onEvent copies them into the captcha and
     * validation payloads, so login must have run first.
     */
    public AuthServicePolicy.Api primaryToken;
    public AuthServicePolicy.Api secondaryToken;
    public String accountId;
    /**
     * Flags that CaptchaDisplayState forwards in its launch broadcast.
     */
    public boolean hasForegroundData;
    public boolean isForeground;
    public boolean inherited;

    public HttpRequestState authState;
    public CaptchaValidationState validationState;
    public LookupState lookupState2;
    public CaptchaDisplayState captchaState;
    /**
     * URL of the first profile from the last login, used as the lookup target.
     */
    public String amIOnUrl;
    public String deviceId;
    public LoggingOutState logoffState2;

    public FLT2Authenticator(Context context) {
        super(context, "FLT2Authenticator", "FLT2Authenticator");
    }

    @Override
    public void initializeTransitionTable()
    {
        addTransition(LookupEvt.class, idleState, lookupState2);
        addTransition(LookupFailedEvt.class, lookupState2, idleState);
        // Only the lookup state can start the captcha.
        addTransition(CaptchaLaunchEvent.class, lookupState2, captchaState);

        addTransition(CaptchaValidationEvent.class, captchaState, validationState);
        // A captcha failure from either the display or the validation step returns to idle, and
        // onEvent reports its error code.
        addTransition(CaptchaValidationFailedEvent.class, captchaState, idleState);
        addTransition(CaptchaValidationFailedEvent.class, validationState, idleState);

        addTransition(AuthenticationEvent.class, validationState, authState);
        addTransition(AuthSuccessEvt.class, authState, idleState);
        addTransition(AuthFailureEvt.class, authState, idleState);

        // Logoff starts from exitState, which createStates builds as an AnyState.
        addTransition(LogoffEvt.class, exitState, logoffState2);
        addTransition(LogoffDoneEvt.class, logoffState2, idleState);

        // Only the captcha state gets a fixed timeout here. The auth state's timeout comes through
        // setAuthTimeout.
        setStateTimeout(captchaState, CAPTCHA_TIME_OUT);
    }

    @Override
    public void createStates()
    {
        exitState = new AnyState(this);
        idleState = new IdleState(this);
        lookupState2 = new LookupState(this);
        validationState = new CaptchaValidationState(this);
        captchaState = new CaptchaDisplayState(this);
        authState = new HttpRequestState(this);
        logoffState2 = new LoggingOutState(this);
        // finalState is an ExitState, separate from exitState, which is the AnyState used as the
        // logoff source.
        this.finalState = new ExitState(this);
    }

    @Override
    public app.statemachine2.State getFinalState()
    {
        return this.finalState;
    }

    @Override
    public app.statemachine2.State getInitialState()
    {
        return idleState;
    }

    @Override
    public String getOwnerName()
    {
        return "FLT2Authenticator";
    }

    @Override
    public void login(LoginRequest loginRequest) {
        // Requests that are not GisLoginInfo, or that carry no non-null first profile, post
        // nothing.
        if (loginRequest != null && loginRequest instanceof GisLoginInfo){
            final GisLoginInfo request = (GisLoginInfo) loginRequest;
            this.primaryToken = request.currentSession;
            this.secondaryToken = request.nextSession;
            this.accountId = request.loginName;

            ArrayList<AmIOnEntry> amIOnEntries = request.profiles;
            if (amIOnEntries != null && amIOnEntries.size() > 0){
                // Only the first profile is used. With two profiles, for example, the second one's
                // URL is ignored.
                AmIOnEntry amIOnProfile = amIOnEntries.get(0);
                if (amIOnProfile != null){
                    this.amIOnUrl = amIOnProfile.url;
                    final String availableSSID = request.loginRealm;
                    ConnectionLogger.logDiagInfoEx("FLT2Authenticator", "******** LOGIN ********");
                    // loginRealm is passed as the SSID for the lookup, together with the inherited
                    // TLS and secure-login settings.
                    StateMachineEvent smEvent = new LookupEvt(amIOnUrl, availableSSID, tlsProtocols, allowedInSecureLogin);
                    smEvent.mAccumulator = this.accumulator;
                    this.postEvent(smEvent, 0L, MY_EVENT);
                }
            }
        }
    }

    @Override
    public void logoff(final String url)
    {
        StateMachineEvent smEvent = new LogoffEvt(url, tlsProtocols);
        smEvent.mAccumulator = this.accumulator;
        this.postEvent(smEvent, 0L, MY_EVENT);
    }

    @Override
    public boolean onEvent(StateMachineEvent event)
    {
        // Returns true for each event type listed here, including those that need no update, and
        // false for any other event.
        boolean handled = true;
        if (event instanceof LookupEvt){
            // nothing to update
        } else if (event instanceof LookupFailedEvt){
            LookupFailedEvt gisResponse = (LookupFailedEvt) event;
            notifyConnectionManager(new FLT2AuthNotification(gisResponse.getErrorCode()));

        } else if (event instanceof CaptchaLaunchEvent){
            CaptchaLaunchEvent captchaLaunchEvent = (CaptchaLaunchEvent) event;
            CaptchaPayload captchaPayload = (CaptchaPayload) captchaLaunchEvent.mPayload;
            // CaptchaDisplayState uses accountId from its CaptchaPayload as the network name for
            // the captcha screen.
            captchaPayload.accountId = accountId;

        } else if (event instanceof CaptchaValidationEvent){
            CaptchaValidationEvent captchaValidation = (CaptchaValidationEvent) event;
            ValidationPayload validationPayload = (ValidationPayload) captchaValidation.mPayload;
            // Fills the validation payload from fields on this authenticator. The tokens come from
            // login and the device id is copied as is. The inherited password, tlsProtocols and
            // sessionId go into sessionId, serverHosts and clientIp respectively.
            validationPayload.primaryToken = primaryToken;
            validationPayload.secondaryToken = secondaryToken;
            validationPayload.deviceId = deviceId;
            validationPayload.sessionId = password;
            validationPayload.serverHosts = tlsProtocols;
            validationPayload.clientIp = sessionId;

        } else if (event instanceof CaptchaValidationFailedEvent){
            CaptchaValidationFailedEvent captchaValidation = (CaptchaValidationFailedEvent) event;
            ErrorCodePayload errorPayload = (ErrorCodePayload) captchaValidation.mPayload;
            FLT2AuthNotification notification = new FLT2AuthNotification(errorPayload.errorCode);
            // Failures ask for a post-authentication check, as the AuthFailureEvt branch does.
            notification.performPostAuthAmIOn(true);
            notifyConnectionManager(notification);

        } else if (event instanceof AuthenticationEvent){
            AuthenticationEvent authEvent = (AuthenticationEvent) event;
            LoginPayload loginPayload = (LoginPayload) authEvent.mPayload;
            // Copies the secure-login setting into the request's postAuthRequired flag.
            loginPayload.postAuthRequired = secureLogin;

        } else if (event instanceof AuthSuccessEvt){
            AuthSuccessEvt authSuccess = (AuthSuccessEvt) event;
            // Keeps the logoff URL from a successful login for a later logoff.
            logoffUrl = authSuccess.getLogoffURL();
            FLT2AuthNotification notification = new FLT2AuthNotification(authSuccess.getResponseCode());
            notification.notificationValue = authSuccess.getRedirectionURL();
            notifyConnectionManager(notification);

        } else if (event instanceof AuthFailureEvt){
            AuthFailureEvt authFailure = (AuthFailureEvt) event;
            FLT2AuthNotification notification = new FLT2AuthNotification(authFailure.getErrorCode());
            notification.performPostAuthAmIOn(true);
            notifyConnectionManager(notification);

        } else if (event instanceof LogoffDoneEvt){
            ConnectionLogger.info("FLT2Authenticator", "LogOff Success");
            ConnectionLogger.info("FLT2Authenticator", "***************************** LOGOFF END *****************************\n");
            // Logoff completion is reported with the fixed code 150 rather than a code from the
            // server.
            notifyConnectionManager(new FLT2AuthNotification(150));

        } else if (event instanceof LogoffEvt){
            // nothing to update
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void setAuthTimeout(int iTimeout)
    {
        // Values of 50 or below are ignored and leave the earlier auth timeout in place. For
        // example, 30 changes nothing, while 60 is applied to authState.
        if (iTimeout > 50)
        {
            setStateTimeout(authState, iTimeout);
        }
    }

    @Override
    public void uninitialize() {
        super.uninitialize();
        // Teardown also asks any captcha window to close, in the same way
        // CaptchaDisplayState.onExit does, in case the machine stops while the captcha is showing.
        Intent intent = new Intent("com.renberen.DISMISS_CAPTCHA");
        boolean captchaUiIntegrated = mContext.getPackageManager().queryBroadcastReceivers(intent, 0) != null;
        if(captchaUiIntegrated) {
            // Dismiss captcha window
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
