/*
 * Drives captive-gateway sign-in as a state machine built on GisAuthenticator. It swaps in a
 * gateway-aware lookup state, adds captcha launch and poll states, and wires them into the
 * transition table. A lookup that finds a captcha page moves through launch and then poll. Poll
 * outcomes come back here as events, where onEvent turns them into connection-manager
 * notifications and, after a success, posts a fresh LookupEvt so the login is tried again.
 * captchaRedirectCount is kept across those cycles and caps them at three, and
 * resetCaptchaPollCounter lets callers zero the poll state's counter under this object's lock.
 */
package cg.auth;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.config.Config;
import app.device.state.AmIOnEntry;
import auth.CaptchaAuthService;
import cg.auth.state.CgCaptchaLaunchState;
import cg.auth.state.CgCaptchaPollState;
import cg.auth.state.CgLookupState;
import gis.auth.GisAuthenticator;
import gis.auth.handler.CaptchaDoneState;
import logging.connection.ConnectionLogger;

/**
 * Captive Gateway Authenticator
 */
public class CgAuthenticator extends GisAuthenticator implements CaptchaAuthService {

    /**
     * Assigned in createStates; initializeTransitionTable and resetCaptchaPollCounter both read
     * these fields, so createStates must have run first.
     */
    public CgCaptchaLaunchState captchaLaunchState;
    public CgCaptchaPollState captchaPollState;
    /**
     * Counts captcha successes handled in onEvent; nothing in this class resets it, so the
     * three-login cap holds for the life of this object.
     */
    public int captchaRedirectCount = 0;

    public CgAuthenticator(Context parent) {
        super(parent, "CGAuthenticator", "CGAuthenticator");
    }

    public String getOwnerName() {
        return "CGAuthenticator";
    }

    /**
     * Runs the base setup first, then replaces the inherited lookupState with CgLookupState, so
     * the LookupEvt transition below enters the gateway-aware lookup.
     */
    public void createStates() {
        super.createStates();
        lookupState = new CgLookupState(this);
        captchaLaunchState = new CgCaptchaLaunchState(this);
        captchaPollState = new CgCaptchaPollState(this);
        new CaptchaDoneState(this);
    }

    /**
     * Define all valid transitions
     */
    public void initializeTransitionTable() {
        // look up  authenticate/sign in /captcha to establish a session
        addTransition(com.sollevel.auth.gis.events.LookupEvt.class, idleState, lookupState);
        addTransition(com.sollevel.auth.gis.events.LookupFailedEvt.class, lookupState, idleState);
        // success path
        addTransition(com.sollevel.auth.gis.events.AuthenticateEvt.class, lookupState, authenticateState);
        // A lookup can skip the authenticate step and go straight to a session.
        addTransition(com.sollevel.auth.gis.events.AuthSuccessEvt.class, lookupState, sessionState);
        addTransition(com.sollevel.auth.gis.events.AuthSuccessEvt.class, authenticateState, sessionState);

        addTransition(com.sollevel.auth.gis.events.AuthFailureEvt.class, authenticateState, idleState);
        // logoff
        addTransition(com.sollevel.auth.gis.events.LogoffEvt.class, sessionState, logoffState);
        addTransition(com.sollevel.auth.gis.events.LogoffDoneEvt.class, logoffState, idleState);
        // exit
        addTransition(com.sollevel.auth.gis.events.ExitEvt.class, exitState, finalState);
        // logoff from exit state
        addTransition(com.sollevel.auth.gis.events.LogoffEvt.class, exitState, logoffState);

        // timeouts
        setStateTimeout(authenticateState, 50);

        // captcha path
        addTransition(CGCaptchaLaunchEvt.class, lookupState, captchaLaunchState);
        // Launch posts CGCaptchaPollEvt as soon as it is entered, so this transition follows it at
        // once; success and failure both return the machine to idle, and onEvent decides whether a
        // success starts a new lookup.
        addTransition(CGCaptchaPollEvt.class, captchaLaunchState, captchaPollState);

        addTransition(CaptchaFailureEvt.class, captchaPollState, idleState);
        addTransition(CaptchaSuccessEvt.class, captchaPollState, idleState);

        // When polling times out, CgCaptchaPollState.onTimeout reports failure 20002, which
        // onEvent maps to the Timeout notification.
        setStateTimeout(captchaPollState, 300);

    }

    /**
     * Returns true for the four captcha event types handled here and otherwise returns the base
     * handler's result; this method only logs, notifies and posts, leaving state changes to the
     * transition table.
     */
    public boolean onEvent(StateMachineEvent evt) {
        Class eventClass = evt.getClass();

        boolean handled = true;

        if (eventClass.equals(CGCaptchaLaunchEvt.class)) {
            CaptchaLaunchEvt launchEvt = (CGCaptchaLaunchEvt) evt;
            ConnectionLogger.logDiagInfoEx("CGAuthenticator", String.format("Captcha landing page: %s", launchEvt.getCaptchaURL()));

            // Hands the landing-page URL to the connection manager along with the DisplayCaptcha
            // state.
            CaptchaNotification notify = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
            notify.setCaptchaUrl(launchEvt.getCaptchaURL());
            notifyConnectionManager(notify);
        } else if (eventClass.equals(CGCaptchaPollEvt.class)) {
            CGCaptchaPollEvt pollEvt = (CGCaptchaPollEvt)evt;
            ConnectionLogger.logDiagInfoEx("CGAuthenticator", "Starting Captcha poll");
        } else if (eventClass.equals(CaptchaSuccessEvt.class)) {
            CaptchaSuccessEvt successEvt = (CaptchaSuccessEvt)evt;
            ConnectionLogger.logDiagInfoEx("CGAuthenticator", "Captcha page validation success");

            CaptchaNotification notify = new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess);
            notifyConnectionManager(notify);

            // The pre-increment means the first three successes each start a new login (count 1,
            // 2, 3), and the fourth, at count 4, gives up with notification 20001.
            if (++captchaRedirectCount <= 3) {
                ConnectionLogger.logDiagInfoEx("GISAuthenticator", "******** LOGIN ********");
                Config config = Config.getInstance(mContext);
                // Re-runs the lookup against the first configured entry, so an empty list throws
                // here; the event carries the inherited tlsProtocols, allowedInSecureLogin and
                // accumulator values.
                AmIOnEntry aie = config.getAmIOnList().get(0);
                LookupEvt lookupEvt = new LookupEvt(aie.url, aie.expectedResponse, tlsProtocols, allowedInSecureLogin);
                lookupEvt.mAccumulator = accumulator;
                postEvent(lookupEvt, 0L, MY_EVENT);
            } else {
                ConnectionLogger.logDiagInfoEx("CGAuthenticator", "Exceeded captcha redirects");
                GisAuthNotification notify2 = new GisAuthNotification(20001);
                notifyConnectionManager(notify2);
            }
        } else if (eventClass.equals(CaptchaFailureEvt.class)) {
            CaptchaFailureEvt failureEvt = (CaptchaFailureEvt)evt;
            // Error codes other than 20002 and 20003 fall back to CloseCaptcha; in this branch the
            // raw error code is also forwarded in a GisAuthNotification.
            CaptchaNotification.CaptchaState captchaRetStatus = CaptchaNotification.CaptchaState.CloseCaptcha;

            if(failureEvt.errorCode == 20002) {
                captchaRetStatus = CaptchaNotification.CaptchaState.Timeout;
            } else if (failureEvt.errorCode == 20003) {
                captchaRetStatus = CaptchaNotification.CaptchaState.GatewayReject;
            }

            CaptchaNotification notify = new CaptchaNotification(captchaRetStatus);
            notifyConnectionManager(notify);
            GisAuthNotification notify2 = new GisAuthNotification(failureEvt.errorCode);
            notifyConnectionManager(notify2);
        } else {
            handled = super.onEvent(evt);
        }

        return handled;
    }

    /**
     * Zeroing pollCount reopens the poll state's 60-poll window; the lock serialises this with
     * other code synchronized on this authenticator.
     */
    public void resetCaptchaPollCounter() {
        synchronized (this) {
            captchaPollState.pollCount = 0;
            ConnectionLogger.i("CGAuthenticator", "CG captcha poll counter reset");
        }
    }
}
