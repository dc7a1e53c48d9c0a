/*
 * Drives GIS login and logoff as an event-driven state machine. login and logoff post lookup and
 * logoff events, and the transition table moves the machine between idle, lookup, authenticate,
 * session and logoff states. onEvent reacts to each event by filling the auth payload or by
 * broadcasting a GisAuthNotification through EventCenter. Credentials, TLS protocols and
 * accumulators come in through the setters and are kept as shared fields that login and onEvent
 * read later, so they need to be set before login. initializeTransitionTable and setAuthTimeout
 * use the state objects that createStates builds, so createStates must run first.
 */
package gis.auth;

import android.content.Context;

import app.config.Config;
import app.device.state.AmIOnEntry;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.statemachine2.AnyState;
import app.statemachine2.State;
import app.statemachine2.StatePayload;
import app.statemachine2.StateMachine;
import app.util.AppHelpers;
import auth.LoginRequest;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.StateMachineEvent;
import gis.auth.handler.DoneAuthenticatingState;
import gis.auth.handler.ExitState;
import gis.auth.handler.GisAuthState;
import gis.auth.handler.IdleState;
import gis.auth.handler.LoggingOutState;
import gis.auth.handler.LookupState;
import gis.auth.payload.AuthRequestPayload;
import logging.connection.ConnectionLogger;

import java.util.ArrayList;

/**
 * GIS state machine
 *
 * <p/>
 * IdleState is the state where it waits for a new request to arrive.
 * LookupState is the look up state.
 * AuthenticateState is the authentication state.
 * DoneAuthenticateState is the authentication success state.
 * LoggingOutState is the logging off state.
 * ExitState is the final state.
 * exitState is the AnyState where it listens to exit and Logoff events and moves to the corresponding
 * states
 */

public class GisAuthenticator extends StateMachine implements GisAuthCallbacks
{
    public IdleState idleState;
    public LookupState lookupState;
    public GisAuthState authenticateState;
    public DoneAuthenticatingState sessionState;
    public LoggingOutState logoffState;
    public ExitState finalState;
    /**
     * This AnyState's transitions apply from every state: ExitEvt leads to finalState and
     * LogoffEvt leads to logoffState wherever the machine is.
     */
    public AnyState exitState;

    /**
     * Diagnostics tree attached to the lookup and logoff events; onEvent also adds an
     * AuthLoginURLTrace child under it, so it must be set before an AuthenticateEvt arrives.
     */
    public Accumulator accumulator;
    public String userName;
    /**
     * Taken from setUserCreds, copied into each AuthRequestPayload and used for captcha details on
     * failure.
     */
    public String password;
    public String sessionId;
    public boolean secureLogin;
    public boolean authRetryEnabled;
    /**
     * Stored from AuthSuccessEvt; logoff itself uses its url argument, not this field.
     */
    public String logoffUrl;
    public String[] tlsProtocols;
    public boolean allowedInSecureLogin;
    public Accumulator connectionFlowAccumulator;

    public GisAuthenticator(Context context)
    {
        super(context, "GISAuthenticator", "GISAuthenticator");
    }

    public GisAuthenticator(Context context,
                            String name,
                            String ownerName)
    {
        super(context, name, ownerName);
    }

    @Override
    public String getOwnerName()
    {
        // Returns a fixed name whatever name the three-argument constructor was given.
        return "GISAuthenticator";
    }

    @Override
    public app.statemachine2.State getFinalState()
    {
        return finalState;
    }

    @Override
    public app.statemachine2.State getInitialState()
    {
        return idleState;
    }

    @Override
    public void createStates()
    {
        idleState = new IdleState(this);
        lookupState = new LookupState(this);
        authenticateState = new GisAuthState("AuthenticateState: ", this);
        sessionState = new DoneAuthenticatingState(this);
        logoffState = new LoggingOutState(this);
        finalState = new ExitState(this);
        exitState = new AnyState(this);
    }

    @Override
    public void initializeTransitionTable()
    {
        // Lookup can end three ways: on failure back to idle, on an authenticate request to
        // authenticateState, or on success straight to sessionState, skipping authenticateState.
        addTransition(LookupEvt.class, idleState, lookupState);
        addTransition(LookupFailedEvt.class, lookupState, idleState);
        addTransition(AuthenticateEvt.class, lookupState, authenticateState);
        addTransition(AuthSuccessEvt.class, lookupState, sessionState);
        addTransition(AuthSuccessEvt.class, authenticateState, sessionState);
        addTransition(AuthFailureEvt.class, authenticateState, idleState);
        addTransition(LogoffEvt.class, sessionState, logoffState);
        addTransition(LogoffDoneEvt.class, logoffState, idleState);
        addTransition(ExitEvt.class, exitState, finalState);
        addTransition(LogoffEvt.class, exitState, logoffState);
        // Default 50-second limit on authenticateState; setAuthTimeout can only raise it.
        int timeoutSecs = 50;
        setStateTimeout(authenticateState, timeoutSecs);
    }

    @Override
    public boolean onEvent(final StateMachineEvent event)
    {
        // Returns true for handled events, including LookupEvt and LogoffEvt, which need no work
        // here. Returns false for unsupported events and for an AuthenticateEvt whose payload is
        // not an AuthRequestPayload.
        boolean consumed = true;
        Class<? extends StateMachineEvent> eventClass = event.getClass();
        if (eventClass.equals(LookupEvt.class))
        {
            // ignore
        }
        else if (eventClass.equals(LookupFailedEvt.class))
        {
            final LookupFailedEvt evt = (LookupFailedEvt)event;
            notifyConnectionManager(new GisAuthNotification(evt.getErrorCode()));
        }
        else if (eventClass.equals(AuthenticateEvt.class))
        {
            // Starts unconsumed, so a payload of the wrong type is reported as not handled after
            // the error log.
            consumed = false;

            final AuthenticateEvt evt = (AuthenticateEvt)event;
            final StatePayload payload = evt.mPayload;
            if (payload instanceof AuthRequestPayload)
            {
                // Add auth post url trace to accumulator
                consumed = true;

                final AuthRequestPayload authReqPayload = (AuthRequestPayload)payload;
                // The URL goes through null2Empty and is then trimmed, so " /login " is traced as
                // "/login".
                final String loginUrl = StringUtils.null2Empty(authReqPayload.loginUrl).trim();
                final Accumulator authLoginUrlTrace = new Accumulator("AuthLoginURLTrace");
                final LeafAccumulator authLoginUrlNode = new LeafAccumulator("URL", loginUrl);
                authLoginUrlTrace.addChild(authLoginUrlNode);
                accumulator.addChild(authLoginUrlTrace);

                // Fills the payload with the stored credentials and flags so the authenticate
                // state can build its post from the payload alone.
                authReqPayload.username = userName;
                authReqPayload.password = password;
                authReqPayload.secureLogin = secureLogin;
                authReqPayload.authRetryEnabled = authRetryEnabled;
            }
            else
            {
                ConnectionLogger.e("GISAuthenticator", "invalid payload object received");
            }
        }
        else if (eventClass.equals(AuthSuccessEvt.class))
        {
            final AuthSuccessEvt evt = (AuthSuccessEvt)event;
            logoffUrl = evt.getLogoffURL();
            
            // The notification carries the response code, with the redirection URL as its value.
            final GisAuthNotification notif = new GisAuthNotification(evt.getResponseCode());
            notif.notificationValue = evt.getRedirectionURL();
            notifyConnectionManager(notif);
        }
        else if (eventClass.equals(AuthFailureEvt.class))
        {
            final AuthFailureEvt evt = (AuthFailureEvt)event;
            final GisAuthNotification notif = new GisAuthNotification(evt.getErrorCode());
            notif.setPerformPostAuthAmIOn( evt.flagged );

            String authUsername = userName;
            String authPassword = password;
            // Captcha details are filled from the stored username and password only when the
            // notification has none.
            if (notif.captchaDetails == null)
            {
                notif.captchaDetails = notif.new CaptchaDetails(authUsername, authPassword);
            }
            notifyConnectionManager(notif);
        }
        else if (eventClass.equals(LogoffEvt.class))
        {
            final LogoffEvt evt = (LogoffEvt)event;
        }
        else if (eventClass.equals(LogoffDoneEvt.class))
        {
            ConnectionLogger.logDiagInfoEx("GISAuthenticator", "LogOff Success");
            ConnectionLogger.logDiagInfoEx("GISAuthenticator",
                    "***************************** LOGOFF END *****************************" +
                            "\n");
            // Code 150 is the notification sent when logoff finishes.
            notifyConnectionManager(new GisAuthNotification(150));
        }
        else  // unsupported events
        {
            consumed = false;
        }
        return consumed;
    }


    @Override
    public void login(LoginRequest req)
    {
        ConnectionLogger.logDiagInfoEx("GISAuthenticator", "******** LOGIN ********");

        // determine start state
        StateMachineEvent lookupEvt;
        // A null request, or any LoginRequest other than GisLoginInfo, starts lookup from the
        // first configured Am-I-On entry, so that list must hold at least one entry.
        if ((req == null) || !(req instanceof GisLoginInfo))
        {
            // start at the state given by the current configuration
            Config config = Config.getInstance(mContext);
            ArrayList<AmIOnEntry> entries = config.getAmIOnList();
            AmIOnEntry entry = entries.get(0);
            lookupEvt = new LookupEvt(entry.url, entry.expectedResponse, tlsProtocols, allowedInSecureLogin);
        }
        else
        {
            // start from the Am-I-On response the login request carries
            GisLoginInfo info = (GisLoginInfo)req;
            // A GisLoginInfo supplies the lookup input from its session and loginRealm instead.
            lookupEvt = new LookupEvt(info.session, info.loginRealm, tlsProtocols, allowedInSecureLogin);
        }

        // The accumulator travels with the event, and a delay of zero posts the lookup right away.
        lookupEvt.mAccumulator = accumulator;
        postEvent(lookupEvt, 0, MY_EVENT);
    }

    @Override
    public void logoff(String url)
    {
        ConnectionLogger.logDiagInfoEx("GISAuthenticator", "******** LOGOUT ********");

        // A null or empty URL is only logged as a warning; the LogoffEvt is still posted with it.
        if ((url != null) && (url.length() > 0))
        {
            ConnectionLogger.logDiagInfoEx("GISAuthenticator",
                    AppHelpers.concatStrings("logOut LogOut URL: ", url));
        }
        else
        {
            ConnectionLogger.logDiagInfoEx("GISAuthenticator",
                    "WARNING: logoff URL not available");
        }
 
        StateMachineEvent evt = new LogoffEvt(url, tlsProtocols);
        evt.mAccumulator = accumulator;
        postEvent(evt, 0L, MY_EVENT);
    }


    @Override
    public void initialize()
    {
        // initialize and uninitialize map onto the base machine's start and shutdown.
        start();
    }

    @Override
    public void uninitialize()
    {
        shutdown();
    }

    @Override
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public void setTLSProtocols(String[] tlsProtocols)
    {
        this.tlsProtocols = tlsProtocols;
    }

    @Override
    public void setUserCreds(String username, String password, boolean secureLogin)
    {
        // authRetryEnabled is left alone here; it has its own setter.
        this.userName = username;
        this.password = password;
        this.secureLogin = secureLogin;
    }

    @Override
    public void setAccumulator(Accumulator accumulator)
    {
        this.accumulator = accumulator;
    }

    @Override
    public void setConnectionFlowAccumulator(Accumulator accum)
    {
        this.connectionFlowAccumulator = accum;
    }

    @Override
    public void setAuthTimeout(int sec)
    {
        // Only values above 50 take effect. For example, 30 keeps the 50-second default, while 90
        // sets a 90-second timeout on authenticateState.
        if (sec > 50)
        {
            int timeoutSecs = sec;
            setStateTimeout(authenticateState, timeoutSecs);
        }
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow)
    {
        allowedInSecureLogin = allow;
    }

    @Override
    public void setAuthRetryEnabled(boolean retry)
    {
        authRetryEnabled = retry;
    }

    public void notifyConnectionManager(final AuthNotification notification){
        
        // Each notification goes out as an OMAuthenticatorEvent broadcast through the EventCenter
        // singleton.
        final OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast( event );
    }

}
