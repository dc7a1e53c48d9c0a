/*
 * Drives a login attempt on a Wi-Fi network as one state of the connection state machine. onEnter
 * validates the payload, records an auth trace and takes the next enabled auth record. It then
 * either waits for a roaming login decision or calls login, which builds credentials and hands a
 * request to the authenticator for the record's access type. Results come back through the
 * per-protocol notification callbacks, which map response codes to sendLoginSuccessEvent or
 * handleLoginError. handleLoginError may start an AmIOn connectivity test whose async callback can
 * turn the failure into a prefixed success code; otherwise handleLoginFailure either fails over to
 * the next enabled record or posts a LoginFailedEvent. mPayload, cast to AmIonRequest, is the
 * shared input, while errorCodes and lastErrorCode carry failure history between these steps.
 */
package app.connection.states;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.statemachine.StateMachineEvent;

import auth.AuthRecord;
import auth.AuthService;
import auth.LoginRequest;
import app.solnenex.FhisLoginRequest;
import fhis.cache.Fhis2DbHelper;
import fhis.cache.FhisConfigEntry;
import app.solnenex.activity.ConfigGroup;
import app.auth.flt1.Flt1AuthRequest;
import auth.flt2.FLT2AuthContract;
import auth.flt2.FLT2Authenticator;
import gis.auth.GisAuthenticator;
import gis.auth.GisLoginInfo;
import auth.prelogin.PreLoginMessage;
import app.config.Config;
import app.config.NetworkEntry;
import app.config.NetworkRecord;
import app.config.PolicyPreferences;
import app.config.UserPrefs;
import inflight.policy.AuthServicePolicy;
import app.connection.AuthenticatorFactory;
import app.connection.ConnectionManager;
import app.connection.CredentialInfo;
import openmobile.session.amiontest.AmIOnTester;
import wifi.network.WiFiNetwork;
import net.rentarex.AmIonRequest;
import net.rentarex.TokenRequest;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import e.l.flags.FeatureFlags;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import connection.policy.CMPolicyManager;
import connection.policy.ExclusionPolicy;
import connection.policy.SslErrorPolicyParser;
import connection.policy.TimeoutPolicy.AuthType;
import connection.policy.TimeoutPolicy.TimeoutEntry;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.device.state.AmIOnEntry;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Login Manager calls into the different AuthManagers to
 * perform the authentication
 */

public class LoggingInState extends AuthenticatingState
{
    /**
     * Recreated on every onEnter. handleLoginFailure appends a code to it whenever it does not
     * itself post a LoginFailedEvent, for example on failover. Every success and failure event is
     * built with this list, so the final event also reports the codes of earlier attempts.
     */
    public List<Integer> errorCodes;
    /**
     * Set by handleLoginError before any AmIOn test starts, because AmIonCallback runs later and
     * needs this code either to prefix it or to pass it to handleLoginFailure.
     */
    public int lastErrorCode;

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Starts each visit to this state with an empty history, so codes from a previous login
        // are not reported again.
        errorCodes = new ArrayList<Integer>();

        AmIonRequest loginPayload = (AmIonRequest) mPayload;

        // With no payload, nothing is posted at all, so the state machine stays in this state
        // until something else moves it.
        if (loginPayload == null) {
            ConnectionLogger.e(TAG, "received null LoginPayload, will not initiate login");
            return;
        }

        /* sanity checks */
        if (!canProceedForLogin(loginPayload)) {
            // canProceedForLogin has already posted a LoginFailedEvent with 23006 when there is no
            // current auth record, so returning here is enough.
            ConnectionLogger.e(TAG, "cannot proceed to login");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) loginPayload.network;
        broadcastConnectionEvent(ConnectionEventType.LOGGING_IN, network);
        ArrayList<AmIOnEntry> amIonList = ((AmIonRequest) mPayload).getAmIonList();
        /* Add the new trace to the accumulator */
        String userAgent = amIonList.size() > 0 ? amIonList.get(0).userAgent : "";
        // The trace records the auth method, the directory id and the user agent of the first
        // AmIOn entry. The user agent is an empty string when the list is empty.
        Accumulator authTrace = new Accumulator("AuthTrace");
        authTrace.addChild(new LeafAccumulator("AuthMethod", network.getAuthMethod()));
        authTrace.addChild(new LeafAccumulator("DirID", network.getDirID()));
        authTrace.addChild(new LeafAccumulator("UserAgent", userAgent));
        super.addAccumulator(authTrace);

        network = (WiFiNetwork) loginPayload.network;
        // The enabled record fetched here becomes the one that login uses. pendingRecheck copies
        // that record's forceDynamic flag.
        if (network.hasNextEnabledAuthRecord()) {
            AuthRecord authRecord = network.getNextEnabledAuthRecord();
            network.pendingRecheck = authRecord.forceDynamic;
            // The roaming check applies only while no roaming alert has been shown. In that case,
            // login is driven later through the OMLoginEvent subscription set up by
            // waitForLoginEvent, not from here.
            if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network)) {
                // roaming network: wait for the login decision before attempting login
                waitForLoginEvent(network);
            }
            else {
                TokenRequest config = loginPayload.config;
                // config.token is the HTTP response passed on to GIS-family and DS authenticators,
                // and config.label goes into GisLoginInfo.
                login(config.token, config.label, loginPayload.session, authRecord);
            }
        }
        else {
            // No enabled record is treated like a missing current record: the state fails with
            // 23006, AccessType.Other and no post delay.
            ConnectionLogger.i(TAG, "Cannot login as there are no authentication records for authentication");
            boolean hasSmcCredential = isDynamicCredentials(loginPayload);
            int errorCode = 23006;
            sendLoginFailedEvent(
                    (WiFiNetwork) loginPayload.network, AccessType.Other,
                    loginPayload.session, errorCode, 0, hasSmcCredential);
        }
    }

    @Override
    public void onExit()
    {
        // Unsubscribing and closing the authenticators on exit keeps authenticator notifications
        // from reaching this state after it has been left.
        if (authListener != null) {
            EventCenter.getInstance().unsubscribe(authListener);
            authListener = null;
            ConnectionLogger.i(TAG, "unregistered for authenticator events");
        }
        AuthenticatorFactory.closeAuthenticators();
    }

    public LoggingInState(ConnectionManager stateMachine)
    {
        super("LoggingInState", stateMachine);
    }

    @Override
    public void onGisAuthNotification(final GisAuthNotification response)
    {
        // A null notification is only logged; no event is posted, so the login stays pending.
        if (response == null) {
            ConnectionLogger.e(TAG, "received null gis auth notification during login");
            return;
        }

        int code = response.responseCode;
        ConnectionLogger.i(TAG, String.format("received GIS response code=%d", code));

        String sessionId = stateMachine.getCurrentSessionId();
        ConnectionLogger.logDiagInfoEx(TAG, "login completed for session ID: ", sessionId);

        // Success covers any code above 900000, which is the range toPrefixedCode yields for
        // five-digit codes (17100 becomes 917100), plus 14407 and 17050. The logout URL is stored
        // before the success event is posted.
        if (code > 900000 || code == 14407 || code == 17050) {
            // Store logout URL
            storeLogoutUrl();
            sendLoginSuccessEvent(code);
        }
        else {
            // For 17100, when the current record allows ISEEL auth, the captcha name and value are
            // broadcast in an OMISEELAuthEvent; either value stays null when there are no
            // captchaDetails. The code is still reported through handleLoginError afterwards.
            if (code == 17100) {
                WiFiNetwork network = (WiFiNetwork) ((AmIonRequest) mPayload).network;
                if (network != null) {
                    AuthRecord authRecord = network.getCurrentAuthRecord();
                    if (authRecord != null && authRecord.canDoISEELAuth(mAppContext)) {
                        String name = null;
                        String value = null;
                        if (response.captchaDetails != null) {
                            name = response.captchaDetails.name;
                        }
                        if (response.captchaDetails != null) {
                            value = response.captchaDetails.value;
                        }
                        OMISEELAuthEvent iseElauthEvent = new OMISEELAuthEvent(name, value, false);
                        EventCenter.getInstance().broadcast(iseElauthEvent);
                    }
                }
            }
            // performPostAuthAmIOn decides whether an AmIOn test is forced or whether the
            // exclusion policy decides.
            handleLoginError(code, response.performPostAuthAmIOn);
        }
    }

    /**
     * stores logout URL for later use to be used for session moved calls
     */
    public final void storeLogoutUrl()
    {
        AmIonRequest loginPayload = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;
        // Dereferences the current auth record without a null check, so callers must only call
        // this while a record is current.
        AuthService authenticator = AuthenticatorFactory.getAuthenticator(network.getCurrentAuthRecord().accessType, mAppContext);

        // Only a GisAuthenticator exposes logoffUrl; for any other authenticator type this method
        // does nothing.
        if (authenticator instanceof GisAuthenticator) {
            String logoutUrl = ((GisAuthenticator) authenticator).logoffUrl;
            if (!StringUtils.isNullOrEmpty(logoutUrl)) {
                new PolicyPreferences();
                // The URL goes into the default shared preferences under the key "<ssid>.logoff".
                // The synchronous commit means the value is written before the success event is
                // posted.
                PolicyPreferences.preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                SharedPreferences.Editor editor = PolicyPreferences.preferences.edit();
                editor.putString(network.ssid + ".logoff", logoutUrl);
                editor.commit();
                ConnectionLogger.i(TAG, "stored logout url to the store successfully");
            }
            else {
                ConnectionLogger.e(TAG, "logout URL is null/empty");
            }
        }
    }

    @Override
    public void onFHISAuthNotification(final FHISAuthNotification response)
    {
        if (response == null) {
            ConnectionLogger.e(TAG, "received null FHIS auth notification during login");
            return;
        }

        int code = response.responseCode;
        ConnectionLogger.i(TAG, String.format("received FHIS code=%d", code));
        // All four FHIS success codes are reported as 22000. Any other code goes to
        // handleLoginError without a forced AmIOn test, so the exclusion policy decides whether
        // one runs.
        if (code == 22000 || code == 22100 || code == 22200 || code == 22300) {
            sendLoginSuccessEvent(22000);
        }
        else {
            handleLoginError(code, false);
        }
    }

    @Override
    public void onFLT1AuthNotification(final FLT1AuthNotification response)
    {
        if (response == null) {
            ConnectionLogger.e(TAG, "received null FLT1 auth notification");
            return;
        }

        int code = response.responseCode;
        ConnectionLogger.i(TAG, "received FLT1 code:", code);

        // 26000 and 26050 are reported unchanged; every other FLT1 code is handled as an error.
        if (code == 26000 || code == 26050)
            sendLoginSuccessEvent(code);
        else
            handleLoginError(code, false);
    }

    @Override
    public void onFLT2AuthNotification(final FLT2AuthNotification response)
    {
        if (response == null) {
            ConnectionLogger.e(TAG, "Received null FLT2AuthNotification");
            return;
        }

        int responseCode = response.responseCode;
        ConnectionLogger.i(TAG, String.format("Received %d FLT2 responseCode", responseCode));

        // Only 17050 counts as FLT2 success. notificationValue is logged, but storeLogoutUrl reads
        // the URL from the authenticator instead. Failures pass the notification's postAuthAmIOn
        // flag on.
        switch (responseCode) {
            case 17050:
                String loginOutUrl = response.notificationValue;
                ConnectionLogger.i(TAG, String.format("RedirectionUrl = %s", loginOutUrl));
                storeLogoutUrl();
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleLoginError(responseCode, response.postAuthAmIOn);
        }
    }

    @Override
    public void onCaptchaNotification(final CaptchaNotification captchaNotification)
    {
        // The notification is dereferenced without a null check, unlike the other callbacks.
        ConnectionLogger.i(TAG, "got CaptchaNotification, capthca state: " + captchaNotification.captchaState);

        AmIonRequest loginPayload = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;

        // The default stays CAPTCHA_FAILED for any state the switch does not list.
        ConnectionEventType eventType = ConnectionEventType.CAPTCHA_FAILED;

        switch (captchaNotification.captchaState) {
            case CloseCaptcha:
                eventType = ConnectionEventType.CAPTCHA_FAILED;
                break;

            case CaptchaSuccess:
                eventType = ConnectionEventType.CAPTCHA_SUCCESS;
                break;

            case DisplayCaptcha:
                String url = captchaNotification.captchaUrl;
                // The captcha URL is carried on the network object that is broadcast with
                // CAPTCHA_PENDING; a null URL leaves ipassId unchanged.
                if (url != null) {
                    network.ipassId = url;
                }

                eventType = ConnectionEventType.CAPTCHA_PENDING;
                break;

            case CloseCaptchaLoginFail:
                eventType = ConnectionEventType.CAPTCHA_CLOSE_LOGIN_FAILED;
                break;

            case GatewayReject:
                eventType = ConnectionEventType.CAPTCHA_GATEWAY_REJECTED;
                break;

            case Timeout:
                eventType = ConnectionEventType.CAPTCHA_TIMEOUT;
                break;
        }

        // Captcha notifications only broadcast a connection event; they never post a login success
        // or failure themselves.
        broadcastConnectionEvent(eventType, network);
    }

    @Override
    public void onFHIS2AuthNotification(final FHIS2AuthNotification response)
    {
        if (response == null) {
            ConnectionLogger.e(TAG, "Received null FHIS2AuthNotification");
            return;
        }

        int responseCode = response.responseCode;
        ConnectionLogger.i(TAG, String.format("Received %d FHIS2 responseCode", responseCode));

        // The four FHIS2 success codes are reported unchanged. Failures always force an AmIOn
        // test, so the exclusion policy is not consulted.
        switch (responseCode) {
            case 27050:
            case 27051:
            case 27052:
            case 27056:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleLoginError(responseCode, true);
        }
    }

    @Override
    public void onPRP1AuthNotification(final PRPAuthNotification response) {
        if(response == null) {
            ConnectionLogger.e(TAG, "Received null PRPAuthNotification");
            return;
        }

        int responseCode = response.responseCode;
        ConnectionLogger.i(TAG, String.format("Received %d PRP1 responseCode", responseCode));

        // PRP1 follows the same pattern as FHIS2: three success codes are reported unchanged, and
        // failures force an AmIOn test.
        switch (responseCode) {
            case 28050:
            case 28051:
            case 28052:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleLoginError(responseCode, true);
        }
    }

    @Override
    public void onDSAuthNotification(final DSAuthNotification response)
    {
        if (response == null) {
            ConnectionLogger.e(TAG, "received null Ixvirio auth notification during login");
            return;
        }

        int code = response.responseCode;
        ConnectionLogger.i(TAG, String.format("received Ixvirio code=%d", code));

        // Code 106 is a terms prompt rather than a finished login, so the session id is logged
        // only for the other codes.
        if (code != 106) {
            // get the current session id
            String sessionId = stateMachine.getCurrentSessionId();
            ConnectionLogger.logDiagInfoEx(TAG, "login completed for session ID: ", sessionId);
        }

        // Ixvirio codes are mapped into the 18xxx range. Any code not listed here fails as
        // 18001.
        switch (code) {
            // The DS error code 100 is reported as 18100.
            case 100:
                handleLoginError(18100, false);
                break;

            case 50:
            case 51:
            case 52:
            case 53:
                // Codes 50 through 53 all count as success and are reported as 18050.
                sendLoginSuccessEvent(18050);
                break;

            case 106:
                String msg = response.message;
                ConnectionLogger.i(TAG, "TC Message=", msg);
                // The terms text is stored as the network's aliasName and broadcast with
                // NEED_NETWORK_TC_ACCEPT. No success or failure is posted, so the login stays
                // pending.
                WiFiNetwork network = (WiFiNetwork) ((AmIonRequest) mPayload).network;
                network.aliasName = msg;
                broadcastConnectionEventDetailed(
                        ConnectionEventType.NEED_NETWORK_TC_ACCEPT, network, 106, msg);
                break;

            case 151:
                // 151 is remapped to 18254, while 18101 below passes through unchanged.
                handleLoginError(18254, false);
                break;

            case 18101:
                handleLoginError(18101, false);
                break;

            default:
                handleLoginError(18001, false);
        }
    }

    /**
     * handles the login failure to decide whether to broadcast the failure or auto failover to next auth method
     */
    public final void handleLoginFailure(int errorCode)
    {
        // broadcastFailure stays false when canProceedForLogin fails. That method has already
        // posted its own 23006 failure, and the code then lands in errorCodes instead.
        boolean autoFailoverMode = false;
        boolean broadcastFailure = false;
        AmIonRequest loginPayload = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;

        // check first if we can failover
        if (canProceedForLogin(loginPayload)) {
            // Re-reads the payload and network after canProceedForLogin, from the same mPayload
            // field.
            loginPayload = (AmIonRequest) mPayload;
            network = (WiFiNetwork) loginPayload.network;
            AccessType method = network.getCurrentAuthRecord().accessType;

            // Only these access types get code-specific handling here; for every type, failover is
            // still decided further down.
            switch (method) {
                case FLT1:
                case FLT2:
                case GC:
                case GIS:
                case CG:
                case PRP1:
                    network = (WiFiNetwork) ((AmIonRequest) mPayload).network;
                    if (errorCode == 17100) {
                        ConnectionLogger.i(TAG, "auth failed due to invalid credentials");
                    }
                    else if (errorCode == 17103 || errorCode == 17105) {
                        // mark this as false-positive
                        ConnectionLogger.i(TAG, "False postive network detected");
                        // The BSSID is lowercased so the false-positive event uses the same key
                        // form for every network.
                        String bssid = network.bssid;
                        // Using lower bssid for key
                        if (bssid != null) {
                            bssid = bssid.toLowerCase();
                        }
                        EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid, bssid));
                        int attempts = 0;
                        // Records the false-positive code in the accumulator with zero attempts.
                        setConnectionStatus(mAccumulator, attempts, errorCode);
                        // block autojoin
                        network.autoJoinBlocked = true;
                        network.userSelected = true;
                        // Also set it in accumulator
                        int possibleFalsePositiveCode = 20100;
                        int definiteFalsePositiveCode = 20101;
                        // Passes 20100 as the possible code and 20101 as the definite code to the
                        // accumulator.
                        setPossibleFalsePositiveCode(possibleFalsePositiveCode, definiteFalsePositiveCode);
                    }
                    else if (errorCode == 17505) {
                        ConnectionLogger.i(TAG, "auth failed due to invalid credentials");
                    }
                    break;
                default:
                    break;
            }

            // Except for the invalid-credential codes 17100 and 17505, later records sharing the
            // current NetworkRecord (compared by identity) are disabled. Example: records [A1(nr
            // a), A2(nr a), B1(nr b)], A1 fails with 17103, A2 is disabled and failover goes to
            // B1. With 17100, A2 stays enabled and is tried next.
            if (errorCode != 17100 && errorCode != 17505 && network.getCurrentAuthRecord() != null) {
                NetworkRecord currentNR = network.getCurrentAuthRecord().network;
                // disable all following auth records that belong to the current NR
                int startIndex = network.authRecordIndex;
                List<AuthRecord> authRecords = network.authRecords.getAllRecords();
                for (int i = startIndex + 1; i < authRecords.size(); i++) {
                    AuthRecord record = authRecords.get(i);
                    if (record != null && record.network == currentNR) {
                        record.enabled = false;
                    }
                }
            }
            // see if there are alternative authentication records - if so, retry, else broadcast failure...
            AuthRecord nextAuthRecord = null;
            // Failover needs a further enabled record. The password-based types GIS, GC, CG, PRP1,
            // FLT2 and FLT1 also need a non-empty password, unless user prefs allow dynamic
            // password auth.
            if (network.hasNextEnabledAuthRecord()) {
                nextAuthRecord = network.getNextEnabledAuthRecord();
                // Reads credentials.password without a null check; isDynamicCredentials, by
                // contrast, treats null credentials as allowed.
                String password = loginPayload.credentials.password;
                AccessType accessType = nextAuthRecord.accessType;
                if ((accessType == AccessType.GIS ||
                            accessType == AccessType.GC ||
                            accessType == AccessType.CG ||
                            accessType == AccessType.PRP1 ||
                            accessType == AccessType.FLT2 ||
                            accessType == AccessType.FLT1) && password.length() == 0 &&
                        !UserPrefs.getInstance(mAppContext).canDoDynamicPasswordAuth()) {
                    // FLT1,FLT2,GIS,GC,CG and PRP1 auth fails if we dont have a password
                    ConnectionLogger.i(TAG, "Cannot failover as password is not populated..., aborting...");
                }
                else {
                    autoFailoverMode = true;
                }
            }

            // Failover repeats onEnter's steps: it broadcasts LOGGING_IN again, starts a new
            // session id for the next record and applies the same roaming check before logging in.
            if (autoFailoverMode) {
                // failover
                broadcastConnectionEvent(ConnectionEventType.LOGGING_IN, network);
                stateMachine.incrementSessionId(nextAuthRecord);
                if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network)) {
                    // roaming network: wait for the login decision before attempting login
                    waitForLoginEvent(network);
                }
                else {
                    TokenRequest config = loginPayload.config;
                    login(config.token, config.label, loginPayload.session, nextAuthRecord);
                }
            }
            broadcastFailure = !autoFailoverMode;
        }
        // broadcast errors
        if (broadcastFailure) {
            // The failure event carries the current errorCode separately from errorCodes, which
            // holds only the codes of earlier attempts.
            AccessType accessType = network.getCurrentAuthRecord().accessType;
            ConnectionTrigger trigger = loginPayload.session;
            List<Integer> errorList = this.errorCodes;
            boolean hasSmcCredential = isDynamicCredentials(loginPayload);
            StateMachineEvent event = new LoginFailedEvent(
                    errorCode, accessType, trigger, network, errorList, hasSmcCredential);
            event.mAccumulator = mAccumulator;
            super.postEvent(event);
        }else {
            // Saving the code means a later success or failure event also reports this failed
            // attempt.
            errorCodes.add(errorCode);
        }
    }

    public final void handleLoginError(int errorCode, boolean amionRequired)
    {
        // Saved first, because the AmIOn callback reads it after this method has returned.
        lastErrorCode = errorCode;
        String ssid = ((WiFiNetwork) ((AmIonRequest) mPayload).network).ssid;
        // A required AmIOn test always runs. Otherwise the test runs only when the code matches
        // the exclusion policy, checking the global list first and then the rules for this SSID.
        boolean sessionMoved = amionRequired;

        if (!amionRequired) {
            ExclusionPolicy ep = CMPolicyManager.getInstance().exclusionPolicy;
            boolean retry = ep.matchesExclusion(1, ep.exclusionList, errorCode);
            if (!retry) {
                // When the SSID has no rules, the result from the global list stands.
                List<NetworkEntry> rules = ep.exclusionsByName.get(ssid);
                if (rules != null) {
                    retry = ep.matchesExclusion(1, rules, errorCode);
                }
            }
            ConnectionLogger.i(ep.tag, String.format("AMION retry for %s %d  result: %s", ssid, errorCode, retry));
            sessionMoved = retry;
        }
        ConnectionLogger.i(TAG, "AmIon required after Login failed = ", sessionMoved, ", ErrorCode = ", errorCode);
        if (sessionMoved) {
            // The test result arrives asynchronously through AmIonCallback, which then posts
            // success or calls handleLoginFailure.
            AmIOnTester currentAmIonTester = new AmIOnTester();
            currentAmIonTester.listener = new AmIonCallback();
            currentAmIonTester.testConnection(mAppContext, 11, 10);
        }

        // When a test was started, failure handling is left to the callback, so the same code is
        // not handled twice.
        boolean ignore = sessionMoved;
        if (ignore) {
            // results async
        }else {
            handleLoginFailure(errorCode);
        }
    }

    private class AmIonCallback implements AmIOnTester.TestCallback
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int time)
        {
            // Results that arrive after this state has become inactive are dropped.
            if (!mIsActive) {
                return;
            }

            int amIOnErrorCode = 0;
            if (status == AmIOnTester.AmIOnStatus.CONNECTED) {
                ConnectionLogger.i(TAG, "Post login fail connectivity amIon result: CONNECTED");
                // Set progressive error code, diagnostic for connection status
                amIOnErrorCode = toPrefixedCode(lastErrorCode);
                updateConnectionStatus(amIOnErrorCode, "1");
                // sent login success event
                sendLoginSuccessEvent(amIOnErrorCode);
            }
            else {
                ConnectionLogger.i(TAG, "Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure");
                // Uses lastErrorCode rather than a code passed in, so a later handleLoginError
                // call before this result arrives changes what is handled.
                handleLoginFailure(lastErrorCode);
            }
        }
    }

    /**
     * Builds the code by text concatenation, then parses it: 23007 gives "923007", which is
     * 923007. A negative code gives "9-…", which fails to parse. Codes of nine or more digits
     * would exceed the int range, and Integer.parseInt would throw NumberFormatException.
     */
    public final int toPrefixedCode(int errorCode)
    {
        // Prefix with "9" indicating the post login connectivity error
        return Integer.parseInt("9" + String.valueOf(errorCode));
    }

    /**
     * Writes to the last child of the "Authentication" accumulator, because after failover that
     * child belongs to the authenticator tried most recently. A missing accumulator or an empty
     * child list leaves nothing written.
     */
    public final void updateConnectionStatus(int code, String status)
    {
        try {
            if (mAccumulator != null) {
                Accumulator authentication = mAccumulator.getAccumulator("Authentication");
                if (authentication != null) {
                    Accumulator lastAuth = null;
                    List<AccumulatorNode> authenticators = authentication.children;
                    if (authenticators != null && authenticators.size() > 0) {
                        // update the last authenticator as the node may have been
                        // switched
                        lastAuth = (Accumulator) authenticators.get(authenticators.size() - 1);
                    }
                    if (lastAuth != null) {
                        lastAuth.updateValue("connectionStatusCode", String.valueOf(code));
                        lastAuth.updateValue("connectionStatus", String.valueOf(status));
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, for example a ClassCastException if the last child is not an
            // Accumulator, is only logged, so reporting the status cannot stop the login result.
            ConnectionLogger.e(TAG, e.getMessage());
        }
    }

    public final boolean isDynamicCredentials(AmIonRequest request)
    {
        // Null credentials count as not dynamic.
        if (request.credentials != null) {
            return request.credentials.hasSmcCredential;
        }
        return false;
    }

    public final boolean canProceedForLogin(AmIonRequest loginPayload) {
        ConnectionLogger.i(TAG, "canProceedForLogin enter");
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;
        boolean hasSmcCredential = isDynamicCredentials(loginPayload);
        // Only the current auth record is checked. A missing record fails with 23006 and zero
        // attempts, and the failure event is posted here before returning.
        AuthRecord record = network.getCurrentAuthRecord();

        if (record == null) {
            // no auth record to proceed with device registration or auth
            int errorCode = 23006;
            setConnectionStatus(mAccumulator, 0, errorCode);
            sendLoginFailedEvent(
                    network, AccessType.Other,
                    loginPayload.session, errorCode, 0, hasSmcCredential);
            return false;
        }

        return true;
    }

    /**
     * starts the authentication with the given auth record
     */
    public void login(HttpResponse2 hr, String label, ConnectionTrigger trigger, AuthRecord authRecord)
    {
        AmIonRequest loginPayload = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;
        ArrayList<AmIOnEntry> amIonEntries = loginPayload.amIonList;

        // get the network to use credentials for
        NetworkRecord nr = authRecord.network;
        // Binds the network to the record's NetworkRecord before credentials are looked up for
        // this record.
        network.setNetworkRecord(nr);

        AccessType accessType = authRecord.accessType;

        CredentialInfo creds = loginPayload.credentials;
        // Without credentials, nothing is posted, so the state waits without a result.
        if (creds == null) {
            ConnectionLogger.e(TAG, "Creds are null!!");
            return;
        }

        String sessionId = "";
        // With dynamic (SMC) credentials the session id stays an empty string, and that empty
        // value also goes into the accumulators and the authenticator.
        if (!creds.hasSmcCredential) {
            // generate a new sessionId only if we don't have dynamic credentials
            sessionId = stateMachine.sessionManager.refreshSessionId(stateMachine.mContext, authRecord);
        }

        String userName;
        String password;

        HashMap<String, String> map = new HashMap<String, String>();
        String url = loginPayload.url;
        String reid = loginPayload.user;
        String dynamicPin = loginPayload.token;

        // getAuthCreds fills the map; the user name is read from "NAI" and the password from
        // "PASSWORD".
        boolean ok = stateMachine.getAuthCreds(authRecord, sessionId, creds, map, url, reid, dynamicPin);

        userName = map.get("NAI");
        if (!creds.hasSmcCredential) {
            // with dynamic credentials the password is already set in "creds"
            password = map.get("PASSWORD");
        }
        else {
            password = creds.password;
        }

        // The check applies only to networks that need a username and password. 23007 goes through
        // handleLoginError without a forced AmIOn test, so the exclusion policy may still start
        // one.
        if (network.requiresUsernamePassword() && (!ok || StringUtils.isNullOrEmpty(password) || StringUtils.isNullOrEmpty(userName))) {
            ConnectionLogger.e(TAG, "UserName or Password is empty, cannot proceed with authentication");
            setConnectionStatus(mAccumulator, 0, 23007);
            handleLoginError(23007, false);
            return;
        }

        AuthService authenticator = AuthenticatorFactory.getAuthenticator(accessType, mAppContext);

        // A missing authenticator returns without an event, so the state gets no result.
        if (authenticator == null) {
            ConnectionLogger.e(TAG, "Authenticator is null!! AuthMethod = ", accessType);
            return;
        }
        Accumulator authenticationParameters = super.createAuthAccumulator(authRecord, userName, sessionId);
        Accumulator connectionFlowParent = getConnectionFlowAccumulator(mAccumulator);
        Accumulator connectionFlowAccumulator = null;
        // The "login" flow node, with its sessionId and accessProcedure, is added only when a
        // connection-flow parent exists. Otherwise the authenticator receives null for it.
        if (connectionFlowParent != null) {
            connectionFlowAccumulator = new Accumulator("login");
            connectionFlowParent.addChild(connectionFlowAccumulator);
            connectionFlowAccumulator.addChild(new LeafAccumulator("sessionId", sessionId));
            String accessProcedure =
                    authRecord.network != null ? authRecord.network.authMethod : null;
            connectionFlowAccumulator.addChild(new LeafAccumulator("accessProcedure",
                    accessProcedure));
        }

        authenticator.setAccumulator(authenticationParameters);
        authenticator.setConnectionFlowAccumulator(connectionFlowAccumulator);

        // log the session ID
        ConnectionLogger.logDiagInfoEx(TAG, "login start with session ID: ", sessionId);

        // PRP1, FLT1, FHIS2 and the default case return directly, so only GIS, GC, CG, FLT2, FHIS
        // and DS reach the final "initiated login" log.
        switch (accessType) {
            case PRP1:
                authenticator.setUserCreds(userName, password, (authRecord.passwordMode == NetworkRecord.PasswordMode.DynPwd ? true : false));
                // The PRP configs come from the current auth record's network, and the payload's
                // finalState is copied onto the pre-login message.
                PreLoginMessage preLogin = new PreLoginMessage(network.ssid,
                    network.getCurrentAuthRecord().network.getPRPAuthConfigs());
                preLogin.state = loginPayload.finalState;
                authenticator.login(preLogin);
                return;

            case FLT1:
                boolean useDynamicPassword = false;
                AuthServicePolicy.Api connectedState = loginPayload.connectedState;
                // FLT1 needs a connectedState with a non-empty URL; without one, the login fails
                // with 26003 before any request is built.
                if (!(connectedState != null && !StringUtils.isNullOrEmpty(connectedState.url))) {
                    ConnectionLogger.e(TAG, "flt1 activate device url not found");
                    handleLoginError(26003, false);
                    return;
                }

                Flt1AuthRequest flt1AuthRequest = new Flt1AuthRequest(connectedState, loginPayload.roamingState);
                if (authRecord.passwordMode == NetworkRecord.PasswordMode.DynPwd) {
                    useDynamicPassword = true;
                }
                authenticator.setUserCreds(userName, password, useDynamicPassword);
                authenticator.login(flt1AuthRequest);
                return;

            case GIS:
            case GC:
            case CG:
            case FLT2:
                GisLoginInfo loginInfo =
                        new GisLoginInfo(network.ssid, hr, label, userName, password, amIonEntries);
                loginInfo.currentSession = loginPayload.failoverState;
                loginInfo.nextSession = loginPayload.retryState;
                // The dynamic-password flag is forced to false when SMC credentials are used.
                // Otherwise it is taken from the record's password mode.
                authenticator.setUserCreds(userName, password, creds.hasSmcCredential ? false : (authRecord.passwordMode == NetworkRecord.PasswordMode.DynPwd));
                authenticator.setAuthRetryEnabled(false);
                authenticator.setSessionId(sessionId);
                // Auth timeout, if configured for the network
                AuthType authType = AuthType.AUTH_POST_CRED;
                // The POST_CRED timeout is applied only if one is configured for this SSID. The
                // TLS list is passed as looked up, even when it is null.
                TimeoutEntry entry =
                        CMPolicyManager.getInstance().getTimeout(network.ssid, authType);
                // TLS cipher suites for the network
                String[] ciphers =
                        CMPolicyManager.getInstance().tlsPolicy.tlsProtocols.get(network.ssid);
                Config config = Config.getInstance(mAppContext);
                SslErrorPolicyParser.SslErrorEntry sslErrorEntry = config.profilerConfig.sslErrors.get(network.ssid);
                // Insecure login is allowed only when this SSID's SSL error entry says ignore
                // "yes" for error "untrusted", compared without regard to case.
                boolean allowedInSecureLogin =
                        (sslErrorEntry != null
                         && sslErrorEntry.ignore.equalsIgnoreCase("yes")
                         && sslErrorEntry.error.equalsIgnoreCase("untrusted"));
                if (entry != null)
                    authenticator.setAuthTimeout(entry.timeout);
                authenticator.setTLSProtocols(ciphers);
                ConnectionLogger.i(TAG, "allowedInSecureLogin: ", allowedInSecureLogin);
                authenticator.setAllowedInSecureLogin(allowedInSecureLogin);
                if(authenticator instanceof FLT2AuthContract) {
                    // The FLT2 fields come from feature flags: isForeground follows verbose,
                    // hasForegroundData is the negation of enabled, and inherited is true for
                    // user-started connections.
                    boolean isForeground = FeatureFlags.verbose;
                    boolean isSystemApp = !FeatureFlags.enabled;
                    boolean inherited = loginPayload.session == ConnectionTrigger.USER_CONN;
                    FLT2Authenticator flt2Authenticator = (FLT2Authenticator) authenticator;
                    flt2Authenticator.isForeground = isForeground;
                    flt2Authenticator.hasForegroundData = isSystemApp;
                    flt2Authenticator.inherited = inherited;
                }
                authenticator.login(loginInfo);
                break;

            case FHIS:
                // The payload's config entry is reused when present, with the SSID written as its
                // key and the BSSID as its value; otherwise a new entry is made.
                FhisConfigEntry cc = loginPayload.payload;
                if (cc == null) {
                    cc = new FhisConfigEntry();
                }
                cc.key = network.ssid;
                cc.value = network.bssid;
                authenticator.login(new FhisLoginRequest(cc, amIonEntries));
                break;

            case DS:
                // DS retry is enabled only when the network has exactly one auth record.
                boolean fallbackToCurationRequired = (network.authRecords.size() == 1);
                LoginRequest loginMessage = new LoginRequest(hr, amIonEntries);
                authenticator.setAuthRetryEnabled(fallbackToCurationRequired);
                authenticator.login(loginMessage);
                break;

            case FHIS2:
                ConfigGroup curationConfig = new ConfigGroup(network.ssid);
                List<FHISConfig> fhisConfigs = new LinkedList<>();

                // Configs are loaded from the database by blob id when ids exist, or by SSID when
                // the id set is dirty. Otherwise the config is marked pending. With no current
                // record, neither happens, and login gets an empty, non-pending config.
                NetworkRecord currentRecord = network.currentRecord;
                if (currentRecord != null) {
                    NetworkRecord.BlobIdSet blobIds = currentRecord.blobIds;
                    if (blobIds != null) {
                        if (blobIds.getBlobIds().size() > 0) {
                            //We have blob ids, get blobs from DB based on id's
                            fhisConfigs.addAll(Fhis2DbHelper.getInstance(mAppContext).createConfigByID(blobIds.getBlobIds()));
                        }else if(blobIds.dirty){
                            fhisConfigs.addAll(Fhis2DbHelper.getInstance(mAppContext).createConfigBySSID(network.ssid));
                        }else{
                            ConnectionLogger.e(TAG, "Falling back to curation because of config error!!");
                            curationConfig.pending = true;
                        }
                    }else{
                        curationConfig.pending = true;
                    }
                }
                curationConfig.configs.addAll(fhisConfigs);
                authenticator.login(curationConfig);
                ConnectionLogger.i(TAG, String.format("Initiated login for network = %s with authMethod = %s", network.ssid, accessType));
                return;

            default:
                // ideally this should never happen
                String errMsg = String.format("invalid login call for Network=%s with method: %s", network.ssid, accessType);
                ConnectionLogger.e(TAG, errMsg);
                return;
        }
        ConnectionLogger.i(TAG, String.format("initiated login for network=%s with method: %s", network.ssid, accessType));
    }

    public final void waitForLoginEvent(WiFiNetwork network)
    {
        // Subscribing before the OMPreLoginEvent broadcast means an OMLoginEvent sent in reply
        // reaches the LoginResultReceiver, which holds this state and the network.
        EventCenter.getInstance().subscribe(OMLoginEvent.class, new LoginResultReceiver(this, network));
        EventCenter.getInstance().broadcastOnMainThread(new OMPreLoginEvent(network, stateMachine.getConnectMode()));
    }

    public void sendLoginFailedEvent(WiFiNetwork network, AccessType accessType, ConnectionTrigger trigger, int errorCode, int postDelay, boolean hasSmcCredential)
    {
        // postDelay is passed on to postEvent; both callers in this state pass 0.
        StateMachineEvent lfe = new LoginFailedEvent(
                errorCode, accessType, trigger,
                network, errorCodes, hasSmcCredential);
        lfe.mAccumulator = mAccumulator;
        super.postEvent(lfe, postDelay);
    }

    public void sendLoginSuccessEvent(final int code)
    {
        AmIonRequest loginPayload = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) loginPayload.network;

        // mark the network as identified when the current auth record forces dynamic credentials
        AuthRecord authRecord = network.getCurrentAuthRecord();
        // ipassIdentified is false when there is no current record.
        network.ipassIdentified = authRecord != null && authRecord.forceDynamic;
        boolean hasSmcCredential = isDynamicCredentials(loginPayload);
        // The success event reports the current record's access type and includes errorCodes, so
        // failed attempts before a successful failover are reported with it.
        StateMachineEvent lse = new LoginSuccessEvent(
                code, authRecord.accessType, loginPayload.session,
                network, errorCodes, hasSmcCredential);
        lse.mAccumulator = mAccumulator;
        super.postEvent(lse);
    }
}
