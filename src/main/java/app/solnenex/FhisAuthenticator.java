/*
 * Drives an authentication flow as a state machine. login picks a probe URL, starts a fresh
 * accumulator and posts a lookup event carrying the credentials. Events then move the machine from
 * idle through lookup, authentication and a test state toward the failure or exit states. onEvent
 * turns lookup-failure, authentication-failure and test-result events into notifications,
 * broadcast through EventCenter with the login accumulator attached to the outer one.
 * setAccumulator must be called before any notification, and createStates must run before
 * initializeTransitionTable, which refers to the state fields.
 */
package app.solnenex;

import android.content.Context;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.StateMachineEvent;

import auth.AuthService;
import auth.LoginRequest;
import app.solnenex.state.DoneState;
import app.solnenex.state.ExitState;
import app.solnenex.state.FhisAuthenticateState;
import app.solnenex.state.FhisLookupState;
import app.solnenex.state.IdleState;
import app.solnenex.state.TestAmIOnState;
import app.config.Config;
import app.diagnostics.accumulator.Accumulator;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.statemachine2.AnyState;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.device.state.AmIOnEntry;

import java.util.ArrayList;

public class FhisAuthenticator extends StateMachine implements AuthService
{
	public FhisAuthenticator(Context context)
	{
		super(context, "FHISAuthenticator", "FHISAuthenticator");

	}

	/**
	 * Creates the states for the state machine.
	 */
	@Override
	public void createStates()
	{
		// failureState is a DoneState and finalState an ExitState; exitState is an AnyState used
		// only as the source of the exit transition.
		initialState = new IdleState(this);
		amIOnState = new FhisLookupState(mContext, this);
		authenticateState = new FhisAuthenticateState(this);
		testAmIOnState = new TestAmIOnState(this);
		failureState = new DoneState(this);
		finalState = new ExitState(this);
		exitState = new AnyState(this);

	}

	@Override
	public app.statemachine2.State getFinalState()
	{
		return finalState;
	}

	@Override
	public app.statemachine2.State getInitialState()
	{
		return initialState;
	}

	@Override
	public String getOwnerName()
	{
		return "FHISAuthenticator";
	}

	@Override
	public void initializeTransitionTable()
	{
		// From lookup the machine can fail, move to the test state or authenticate; from
		// authenticate it can fail or move to the test state; every test result leads to
		// failureState in this table.
		addTransition(LookupEvt.class, initialState, amIOnState);
		addTransition(LookupFailedEvt.class, amIOnState, failureState);
		addTransition(TestAmIOnReqEvt.class, amIOnState, testAmIOnState);
		addTransition(AuthenticateEvt.class, amIOnState, authenticateState);
		addTransition(AuthenticationFailedEvt.class, authenticateState, failureState);
		addTransition(TestAmIOnReqEvt.class, authenticateState, testAmIOnState);
		addTransition(TestAmIOnResultEvt.class, testAmIOnState, failureState);
		addTransition(ExitEvt.class, exitState, finalState);

		// Only the lookup state is given a timeout.
		setStateTimeout(amIOnState, 300);

	}

	@Override
	public boolean onEvent(StateMachineEvent evt)
	{
		// Events are matched by exact class, so a subclass of a listed event falls through to
		// false. LookupEvt, TestAmIOnReqEvt and AuthenticateEvt are acknowledged with no action,
		// and ExitEvt is reported as unhandled.
		boolean eventHandled = true;
		Class eventClass;

		eventClass = evt.getClass();
		if (eventClass.equals(LookupEvt.class))
		{
		}
		else if (eventClass.equals(LookupFailedEvt.class))
		{
			LookupFailedEvt lookupFailedEvt = (LookupFailedEvt) evt;
			// Each failure or result code is wrapped unchanged in an FHISAuthNotification.
			notifyConnectionManager(new FHISAuthNotification(lookupFailedEvt.errorCode));
		}
		else if (eventClass.equals(TestAmIOnReqEvt.class))
		{

		}
		else if (eventClass.equals(TestAmIOnResultEvt.class))
		{
			TestAmIOnResultEvt testAmIOnResultEvt = (TestAmIOnResultEvt) evt;
			notifyConnectionManager(new FHISAuthNotification(testAmIOnResultEvt.resultCode));
		}
		else if (eventClass.equals(AuthenticateEvt.class))
		{
			AuthenticateEvt authenticateEvt = (AuthenticateEvt) evt;
		}
		else if (eventClass.equals(AuthenticationFailedEvt.class))
		{
			AuthenticationFailedEvt authenticationFailedEvt = (AuthenticationFailedEvt) evt;
			notifyConnectionManager(new FHISAuthNotification(authenticationFailedEvt.errorCode));
		}
		else
		{
			eventHandled = false;
		}

		return eventHandled;
	}

	/**
	 * Initializes the FHIS Authenticator.
	 */
	@Override
	public void initialize()
	{
		super.start();
	}

	/**
	 * Uninitializes the FHIS Authenticator.
	 */
	@Override
	public void uninitialize()
	{
		super.shutdown();
	}

	@Override
	public void login(LoginRequest request)
	{
		ConnectionLogger.i("FHISAuthenticator", new Object[] { "******** FHISAuthenticator LOGIN ********" });

		// The request must be an FhisLoginRequest; the credentials' key and value are used as the
		// user name and password.
		FhisLoginRequest lr = (FhisLoginRequest) request;
		String name = lr.credentials.key;
		String pwd = lr.credentials.value;
		accessPoints = lr.profiles;
		String defaultSniffURl = Config.getInstance(mContext).getAmIOnUrl();

		ArrayList<AmIOnEntry> amIOnList = accessPoints;
		// Only the first profile's url is used: with a list of two entries, the first one's url is
		// probed, while a null or empty list falls back to the configured AmIOn URL.
		if (amIOnList != null)
		{
			if (amIOnList.size() == 0)
			{
				sniffUrl = defaultSniffURl;
				ConnectionLogger.e("FHISAuthenticator", String.format("No sniff URL configured, using default: %s", sniffUrl));
			}
			else
			{
				sniffUrl = amIOnList.get(0).url;
			}
		}
		else
		{
			sniffUrl = defaultSniffURl;
			ConnectionLogger.e("FHISAuthenticator", "AmIOnList is null. So returning DEFAULT_SNIFF_URL");
		}

		// A new accumulator is made for each login; notifyConnectionManager later attaches it to
		// the outer accumulator.
		loginAccumulator = new Accumulator("FhisLoginInfo");
		StateMachineEvent evt = new LookupEvt(name, pwd);
		evt.mAccumulator = loginAccumulator;

		int delay = 0;
		postEvent(evt, delay, MY_EVENT);

	}

	/**
	 * These AuthService settings are accepted and ignored; of the setters, only setAccumulator
	 * keeps its argument.
	 */
	@Override
	public void setAuthTimeout(int timeout)
	{
	}

	@Override
	public void setUserCreds(String alias, String password, boolean bRemember)
	{

	}

	@Override
	public void logoff(String error)
	{
		ConnectionLogger.i("FHISAuthenticator", new Object[] { "******** LOGOUT ********" });
	}

	@Override
	public void setConnectionFlowAccumulator(Accumulator accumulator)
	{
	}

	@Override
	public void setAuthRetryEnabled(boolean state)
	{
	}

	@Override
	public void setSessionId(String sessionId)
	{
	}

	@Override
	public void setAccumulator(Accumulator accumulator)
	{
		this.accumulator = accumulator;
	}

	@Override
	public void setTLSProtocols(String[] tlsProtocols)
	{
	}

	@Override
	public void setAllowedInSecureLogin(boolean state)
	{
	}

	/**
	 * Relies on the accumulator from setAccumulator, so calling this before it throws
	 * NullPointerException; the same login accumulator is added again on every notification.
	 */
	public void notifyConnectionManager(AuthNotification authNotification)
	{
		accumulator.addChild(loginAccumulator);
		OMAuthenticatorEvent evt = new OMAuthenticatorEvent(authNotification);
		EventCenter.getInstance().broadcast(evt);
	}

	/**
	 * Set by login for each attempt.
	 */
	public String sniffUrl;
	public ArrayList<AmIOnEntry> accessPoints;
	public Accumulator accumulator;
	public Accumulator loginAccumulator;

	public IdleState initialState;
	public FhisLookupState amIOnState;
	public TestAmIOnState testAmIOnState;
	public FhisAuthenticateState authenticateState;
	public DoneState failureState;
	public ExitState finalState;
	public AnyState exitState;

}
