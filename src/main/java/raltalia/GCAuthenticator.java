/*
 * Wires the GC captcha login into the GIS authenticator state machine. createStates builds the
 * GC-specific states, and initializeTransitionTable links them in the order Lookup, Authenticate,
 * CaptchaLaunch, CaptchaPoll, AuthPoll, Session. onEvent turns the five captcha events into
 * notifications for the connection manager and passes every other event to GisAuthenticator.
 * createStates must run before initializeTransitionTable and resetCaptchaPollCounter, since both
 * read the state fields it fills. The static context is shared by every instance and is read when
 * a captcha poll starts, to fetch the AmIOn list.
 */
package raltalia;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.statemachine.StateMachineEvent;

import auth.CaptchaAuthService;
import raltalia.payload.CaptchaPayload;
import raltalia.payload.CaptchaPollPayload;
import app.gc.states.AuthPollState;
import app.gc.states.AuthenticateState;
import app.gc.states.CaptchaLaunchState;
import app.gc.states.CaptchaPollingState;
import app.gc.states.LookupState;
import gis.auth.GisAuthenticator;
import gis.auth.handler.CaptchaDoneState;
import app.config.Config;
import logging.connection.ConnectionLogger;
import app.device.state.AmIOnEntry;

import java.util.ArrayList;

public class GCAuthenticator extends GisAuthenticator implements CaptchaAuthService
{
    /**
     * Overwritten by each constructor call, so with several instances all of them use the most
     * recently passed context.
     */
    public static Context mContext;

    /**
     * Filled by createStates; authPollState and captchaPollState also receive timeouts in
     * initializeTransitionTable.
     */
    public CaptchaLaunchState captchaLaunchState;
    public AuthPollState authPollState;
    public CaptchaPollingState captchaPollState;

    public GCAuthenticator(final Context context)
    {
        super(context, "GCAuthenticator", "GCAuthenticator");

        mContext = context;
    }

    /**
     * Returns true for the five event types handled here; for any other event the result comes
     * from GisAuthenticator.onEvent.
     */
    @Override
    public boolean onEvent(StateMachineEvent event)
    {
        boolean handled = true;
        Class<?> eventType = event.getClass();
        // Compares exact classes, so subclasses of these events are not matched here and go to the
        // superclass.
        if (eventType.equals(GCCaptchaLaunchEvt.class))
        {
            // The launch event is read through its CaptchaLaunchEvt type to get the captcha URL,
            // which is both logged and put into the DisplayCaptcha notification.
            CaptchaLaunchEvt launchEvent = (GCCaptchaLaunchEvt) event;
            ConnectionLogger.logDiagInfoEx("GCAuthenticator",
                                           String.format("Captcha landing page: %s", launchEvent.getCaptchaURL()));

            CaptchaNotification captchaNotification = new CaptchaNotification(CaptchaState.DisplayCaptcha);
            captchaNotification.setCaptchaUrl(launchEvent.getCaptchaURL());

            notifyConnectionManager(captchaNotification);
        }
        else if (eventType.equals(GCCaptchaPollEvt.class))
        {
            GCCaptchaPollEvt pollEvent = (GCCaptchaPollEvt) event;

            // The first AmIOn entry from config becomes the payload's pollEntry; an empty list
            // leaves pollEntry unchanged.
            CaptchaPollPayload payload = (CaptchaPollPayload) pollEvent.mPayload;
            ArrayList<AmIOnEntry> list = Config.getInstance(mContext).getAmIOnList();
            if (list.size() > 0)
            {
                payload.pollEntry = list.get(0);
            }

            ConnectionLogger.logDiagInfoEx("GCAuthenticator", "Starting Captcha poll");
        }
        else if (eventType.equals(GCCaptchaSuccessEvt.class))
        {
            GCCaptchaSuccessEvt captchaSuccess = (GCCaptchaSuccessEvt) event;
            ConnectionLogger.logDiagInfoEx("GCAuthenticator", "Captcha page validation success");

            CaptchaPayload payload = (CaptchaPayload) captchaSuccess.mPayload;
            // Copies the inherited secureLogin flag into the event's payload.
            payload.captchaSuccess = secureLogin;

            CaptchaNotification success = new CaptchaNotification(CaptchaState.CaptchaSuccess);
            // The connection manager learns of the success here, while the transition table moves
            // the machine from CaptchaPoll to AuthPoll.
            notifyConnectionManager(success);
        }
        else if (eventType.equals(CaptchaFailureEvt.class))
        {
            CaptchaFailureEvt captchaFailure = (CaptchaFailureEvt) event;
            CaptchaState closeType = CaptchaState.CloseCaptcha;
            // Error code 20002 closes the captcha as a timeout; any other code uses the plain
            // close.
            if (captchaFailure.errorCode == 20002)
            {
                closeType = CaptchaState.Timeout;
            }
            CaptchaNotification fail = new CaptchaNotification(closeType);
            notifyConnectionManager(fail);

            // Besides closing the page, the failure is reported as an auth failure with its own
            // code and with the post-auth AmIOn check requested.
            GisAuthNotification authFail = new GisAuthNotification(captchaFailure.errorCode);
            authFail.setPerformPostAuthAmIOn(true);
            notifyConnectionManager(authFail);
        }
        else if (eventType.equals(CloseCaptchaEvent.class))
        {
            // Forwards whatever close result the poster chose, for example CloseCaptchaLoginFail
            // from AuthPollState.
            CloseCaptchaEvent closeCaptchaEvent = (CloseCaptchaEvent) event;

            CaptchaNotification captchaResult = new CaptchaNotification(closeCaptchaEvent.captchaResult);
            notifyConnectionManager(captchaResult);
        }
        else
        {
            handled = super.onEvent(event);
        }

        return handled;
    }

    @Override
    public void resetCaptchaPollCounter()
    {
        // Locks on the authenticator, so the reset does not interleave with other code
        // synchronized on this instance.
        synchronized (this)
        {
            this.captchaPollState.pollCount = 0;
            ConnectionLogger.i("GCAuthenticator", "GC captcha poll counter reset");
        }
    }

    @Override
    public void createStates()
    {
        // The superclass runs first, then the GC versions are assigned to lookupState and
        // authenticateState, overriding anything the superclass set there.
        super.createStates();

        this.lookupState = new LookupState(this);
        this.authenticateState = new AuthenticateState(this);
        this.captchaLaunchState = new CaptchaLaunchState(this);
        this.captchaPollState = new CaptchaPollingState(this);
        new CaptchaDoneState(this);
        this.authPollState = new AuthPollState(this);
    }

    @Override
    public String getOwnerName()
    {
        return "GCAuthenticator";
    }

    /**
     * Each addTransition maps an event class that arrives in a source state to a target state.
     * AuthSuccessEvt leads to Session from Lookup or AuthPoll, but back to Idle from CaptchaPoll,
     * and failures from CaptchaPoll, AuthPoll and Exit all return to Idle. Only Authenticate,
     * AuthPoll and CaptchaPoll get timeouts, and CaptchaPoll's 300 is six times the 50 given to
     * the other two.
     */
    @Override
    public void initializeTransitionTable()
    {
        // @formatter:off

        // Idle:        LookupEvt                =>   Lookup
        addTransition(LookupEvt.class,              this.idleState,           this.lookupState);

        // Lookup:      LookupFailedEvt          =>   Idle
        addTransition(LookupFailedEvt.class,        this.lookupState,         this.idleState);
        // Lookup:      AuthenticateEvt          =>   Authenticate
        addTransition(AuthenticateEvt.class,        this.lookupState,         this.authenticateState);
        // Lookup:      AuthSuccessEvt           =>   Session
        addTransition(AuthSuccessEvt.class,         this.lookupState,         this.sessionState);

        // Authenticate:GCCaptchaLaunchEvt       =>   CaptchaLaunchState
        addTransition(GCCaptchaLaunchEvt.class,     this.authenticateState,   this.captchaLaunchState);

        // CaptchaLaunchState: GCCaptchaPollEvt =>   CaptchaPollState
        addTransition(GCCaptchaPollEvt.class,       this.captchaLaunchState,    this.captchaPollState);

        // CaptchaPollState: CaptchaFailureEvt  =>   Idle
        addTransition(CaptchaFailureEvt.class,      this.captchaPollState,    this.idleState);
        // CaptchaPollState: GCCaptchaSuccess   =>   AuthPollState
        addTransition(GCCaptchaSuccessEvt.class,    this.captchaPollState,    this.authPollState);

        // AuthPollState: AuthSuccessEvt        =>   Session
        addTransition(AuthSuccessEvt.class,         this.authPollState,       this.sessionState);
        // AuthPollState: AuthFailureEvt        =>   Idle
        addTransition(AuthFailureEvt.class,         this.authPollState,       this.idleState);

        // Session:     LogoffEvt                =>   Logoff
        addTransition(LogoffEvt.class,              this.sessionState,        this.logoffState);

        // Logoff:      LogoffDone               =>   Idle
        addTransition(LogoffDoneEvt.class,          this.logoffState,         this.idleState);

        // Exit:        ExitEvt                  =>   Final
        addTransition(ExitEvt.class,                this.exitState,           this.finalState);
        // Exit:        AuthFailureEvt           =>   Idle
        addTransition(AuthFailureEvt.class,         this.exitState,           this.idleState);
        // Exit:        LogoffEvt                =>   Logoff
        addTransition(LogoffEvt.class,              this.exitState,           this.logoffState);

        // CaptchaPoll: AuthSuccessEvent        =>   Idle
        addTransition(AuthSuccessEvt.class,         this.captchaPollState,    this.idleState);

        // Timeout      AuthenticateState       =>   none
        setStateTimeout(this.authenticateState, 50);
        // timeout      authPollState           =>   none
        setStateTimeout(this.authPollState,     50);
        // timeout      captchaPollState    =>   none
        setStateTimeout(this.captchaPollState,  300);

        // @formatter:on
    }

}
