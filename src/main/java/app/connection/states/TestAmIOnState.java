/*
 * Runs an HTTP connectivity check against a rotating list of configured URLs once a Wi-Fi network
 * is up, and turns the outcome into the next state-machine event. onEnter reads the request
 * payload and the per-SSID timeout policy, startTest picks the next entry, and fetchUrl issues an
 * asynchronous request. The nested callback records the response and then evaluates the body
 * against the entry's expected text, raises a pre-auth or walled-garden event, or hands the
 * failure to retryAttempt, which restarts the test until the attempt budget is spent. Fields such
 * as attemptCount, currentEntry and traceAccumulator carry state between these calls, and
 * computeLoginOverride reads stored login history to change the error code reported on success.
 */
package app.connection.states;

import android.location.Location;
import android.net.Network;

import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.config.Config;
import app.config.ConnectionInfo;
import app.connection.ConnectionManager;
import app.connection.NetworkTransportHelper;
import openmobile.session.amionhistory.AmIOnHistoryDatabase;
import net.lorbelix.dao.HistoryDao;
import net.lorbelix.model.LoginHistory;
import wifi.network.WiFiNetwork;
import net.ixrino.QoeState;
import net.rentarex.EnabledRequest;
import net.rentarex.EntryListRequest;
import net.rentarex.TokenRequest;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.connection.telemetry.NetworkUtil;
import app.demeter.RecordUtils;
import app.device.state.AmIOnEntry;
import app.device.state.AppConstants;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import app.network.NetworkService;
import connection.policy.ArrayIterator;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicy;
import connection.policy.TimeoutPolicy.ArrayWrapper;
import connection.policy.TimeoutPolicy.AuthType;
import connection.policy.TimeoutPolicy.TimeoutEntry;
import app.wifi.db.ClientHistoryStore;
import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/**
 * Connection state that sends an Am-I-On request to check Internet connectivity.
 *
 * <p>Outputs:
 * <ul>
 *   <li>{@link WifiConnectedEvent} when the response contains the configured response data</li>
 *   <li>{@link AmIOnFailureEvent} when the maximum number of attempts is exceeded</li>
 *   <li>{@link WalledGardenEvent} or {@link PreAuthEvent} based on auth support and auto-connect</li>
 *   <li>{@link NetworkAccessSuspendedEvent} when network access is suspended</li>
 * </ul>
 */
public class TestAmIOnState extends BaseConnectionState
{

    /**
     * Floor for every request timeout. It is also the timeout used for a retry once no
     * policy-supplied duration is left.
     */
    private static final int DEFAULT_AMION_RETRY_TIMEOUT = 20; // In seconds

    /**
     * Taken from the payload in onEnter and walked round-robin by startTest through entryIndex.
     */
    public List<AmIOnEntry> amionEntries;

    /**
     * Entry chosen by the latest startTest. The callback, evaluateResponseData and
     * postAuthOrWalledGarden all read its URL, user agent and expected response, so it must be set
     * before any response is handled.
     */
    public AmIOnEntry currentEntry;

    /**
     * Index of currentEntry. It is reset to 0 on entry and advanced before each use.
     */
    public int entryIndex;

    /**
     * Starts at 1 for the first request and is incremented once per retry in retryAttempt.
     */
    public int attemptCount;

    /**
     * Attempt budget: 3 by default, or the size of the policy's causes list when a timeout policy
     * exists.
     */
    public int maxAttempts;

    /**
     * Trace for the request in flight. Each fetchUrl replaces it, and the callback reads the field
     * only when it runs, so it writes into the trace created by the latest fetch.
     */
    public Accumulator traceAccumulator;

    /**
     * Per-SSID Am-I-On timeout policy, or null when none is configured. When present, it sets the
     * first timeout, the attempt budget and the retry durations.
     */
    public TimeoutEntry timeoutConfig;

    /** used to hold the list of timeout durations */
    public Iterator<Integer> retryIterator;

    /**
     * Read from policy in onEnter. It is passed to the HTTP client as the redirect setting, and
     * its negation is recorded as manualRedirect in the trace.
     */
    public Boolean autoRedirectEnabled = false;

    /**
     * Used to drop responses that arrive after the state machine has moved to another state.
     */
    public static boolean isCurrentState(TestAmIOnState state) {
        return (state.stateMachine.getCurrentState() == state);
    }

    //region Nested ResponseListener Implementation

    /**
     * Handles the asynchronous response of an Am-I-On request.
     */
    private class TestAmIOnCallback implements ResponseListener {

        /**
         * Each fetchUrl creates a fresh instance, so several requests can have callbacks pending
         * at once.
         */
        private TestAmIOnCallback() {
        }

        /**
         * Writes the request outcome into traceAccumulator and attaches it to the state. No proxy
         * is recorded, and manualRedirect is true exactly when auto-redirect is off.
         */
        public final void reportCallbackFailure(int statusCode, String responseData, String url)
        {
            recordConnectionTrace(
                    url,
                    currentEntry.userAgent,
                    responseData,
                    statusCode,
                    false,
                    !autoRedirectEnabled.booleanValue(),
                    System.currentTimeMillis(),
                    traceAccumulator);
        }

        /**
         * A response is recorded into the connection flow before anything else, whether it
         * succeeded or failed.
         */
        @Override
        public void onResponse(HttpResponse2 response) {

            recordSniffResponse(response);

            if (response.isSuccess()) {
                int statusCode = response.getResponseCode();
                String responseData = response.responseBody;
                // With the default budget of 3 this is true only from the third attempt on. In
                // that case the response is processed even if the machine has left this state.
                boolean maxAttemptsExceeded = attemptCount >= maxAttempts;
                if (maxAttemptsExceeded || isCurrentState(TestAmIOnState.this))
                {
                    ConnectionLogger.i(TAG, new Object[]{String.format("AmIOn test returned Http status code: %d", Integer.valueOf(statusCode))});
                    reportCallbackFailure(statusCode, responseData, response.url);

                    // fetch payload
                    EntryListRequest payload = (EntryListRequest) mPayload;

                    WiFiNetwork network = (WiFiNetwork) payload.network;
                    AccessType authMethod = network.getAccessType();
                    final String expectedRespString = currentEntry != null ? currentEntry.expectedResponse : null;

                    final Location clientLocation = stateMachine.lastLocation;
                    final HistoryDao loginHistoryDao = AmIOnHistoryDatabase
                            .getInstance(mAppContext)
                            .getDb()
                            .getLoginHistoryDao();
                    // Returns null unless the check fully passed for a supported access type.
                    // payload.backoffFactor is passed as the allowed location variance.
                    LoginOverride loginOverride = computeLoginOverride(network, response, loginHistoryDao, expectedRespString, clientLocation, payload.backoffFactor);

                    // Only a 200 response is checked for the expected text. Any other positive
                    // status, or a non-positive one on an FLT1 network, goes straight to the auth
                    // or walled-garden decision.
                    if(statusCode == HttpURLConnection.HTTP_OK) {

                        // evaluate response data to determine whether device is connected to Internet or not
                        evaluateResponseData(response, loginOverride);
                    }
                    else if (statusCode > 0 || authMethod.equals(AccessType.FLT1)) {
                        postAuthOrWalledGarden(response);
                    }
                    else {
                        ConnectionLogger.e(TAG, "amion failed, http status code: " + statusCode);

                        // A non-positive status on a network other than FLT1 is handled like a
                        // failed request and uses up one attempt.
                        handleAttemptFailure(TestAmIOnState.this, /* sniffServerTimeout */ false);
                    }
                }
                else {
                    // Late responses are only logged, so they cannot post a second event after the
                    // machine has moved on.
                    ConnectionLogger.i(TAG, new Object[]{"ignoring delayed AmIOn test responses"});
                    ConnectionLogger.i(TAG, new Object[]{"HttpStatusCode: ", Integer.valueOf(statusCode)});
                    ConnectionLogger.i(TAG, new Object[]{"ResponseData: ", responseData});
                }
            }
            else {
                // Failures are dropped outright when this is no longer the current state, even on
                // the last attempt, unlike successful responses.
                if(!isCurrentState(TestAmIOnState.this))
                {
                    ConnectionLogger.e(TAG, "Will not process response as this is not the current state");
                    return;
                }

                String failureMessage = response.throwable != null ? response.throwable.getMessage() : "";
                ConnectionLogger.e(TAG, "TestAmIOnCallback : onFailure - ", failureMessage);

                boolean isTimeout = false;
                Throwable cause = response.throwable;

                // A timeout is detected either by exception type or by a case-insensitive match on
                // the message. For example, "Connect Timed Out" lowercases to "connect timed out"
                // and matches. A null cause or null message counts as no timeout.
                if (cause != null) {
                    if (cause instanceof SocketTimeoutException) {
                        isTimeout = true;
                    }
                    else {
                        String msg = cause.getMessage();
                        isTimeout = (msg != null) && (
                                (msg = msg.toLowerCase()).contains("timed out")
                                        || msg.contains("time out")
                                        || msg.contains("timedout")
                                        || msg.contains("timeout"));
                    }
                }

                if (isTimeout) {
                    ConnectionLogger.i(TAG, new Object[]{"AmIOn timeout for attempt=", Integer.valueOf(attemptCount)});

                    //fetch payload
                    EntryListRequest payload = (EntryListRequest) mPayload;
                    WiFiNetwork network = (WiFiNetwork) payload.network;
                    AccessType authMethod = network.getAccessType();

                    // On an FLT1 network a timeout goes straight to the auth decision with no
                    // response object, so TokenRequest may receive null. No trace is recorded on
                    // this path or on the retry path below.
                    if (authMethod == AccessType.FLT1) {
                        ConnectionLogger.i(TAG, new Object[]{"posting auth for", authMethod});
                        postAuthOrWalledGarden(null);
                    }
                    else {
                        // A true flag here can reach AmIOnFailureEvent if this retry turns out to
                        // be the last one.
                        retryAttempt(true /* sniffServerTimeout */);
                    }
                }
                else {
                    // Report failure
                    reportCallbackFailure(-1/*statusCode*/, ""/*responseData*/, response.url);

                    // now handle the error
                    handleAttemptFailure(TestAmIOnState.this, /* sniffServerTimeout */ false);
                }
            }
        }
    }

    /**
     * Retries the connectivity test of the given state.
     */
    public static void handleAttemptFailure(TestAmIOnState state, boolean sniffServerTimeout)
    {
        // Static delegate used by the callback. It adds no logic of its own.
        state.retryAttempt(sniffServerTimeout);
    }
    //end-region

    public TestAmIOnState(ConnectionManager appState) {
        super("TestAmIOnState", appState);
    }

    @Override
    public void onEnter() {
        // A null payload ends entry here with no request sent, so no event is ever posted from
        // this state.
        super.onEnter();

        // fetch payload
        EntryListRequest payload = (EntryListRequest) mPayload;

        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload in TestAmIOnState");

            return;
        } else if (payload.redirectEnabled != false) {
            // Connection telemetry is set up only when the payload's redirectEnabled flag is true.
            ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo((WiFiNetwork) payload.network, payload.session, mAppContext, mAccumulator, stateMachine.getCurrentSessionId());
        }

        // Paired with AmIOnEndMillis written in onExit, so the two leaves bracket the whole check.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));

        WiFiNetwork network = (WiFiNetwork) payload.network;
        broadcastConnectionEvent(ConnectionEventType.CHECKING_CONNECTVITY, network);

        retryIterator = null;
        // Default budget when no timeout policy exists. retryAttempt posts failure once
        // attemptCount passes 3, so there are three requests in all.
        maxAttempts = 3;        // num retries + initial attempt

        entryIndex = 0;

        attemptCount = 1;

        amionEntries = payload.entries;

        long startTime = System.nanoTime();

        int timeoutDuration = DEFAULT_AMION_RETRY_TIMEOUT;

        timeoutConfig = CMPolicyManager.getInstance().getTimeout(network.ssid, AuthType.AM_I_ON);
        if (timeoutConfig != null) {
            // never go below the default timeout
            timeoutDuration = timeoutConfig.timeout >= DEFAULT_AMION_RETRY_TIMEOUT ? timeoutConfig.timeout : DEFAULT_AMION_RETRY_TIMEOUT;

            List<Integer> timeoutList = timeoutConfig.causes;

            // The causes list sets both the budget and the retry timeouts. For causes [30, 45],
            // maxAttempts is 2 and the retries use 30 s and then 45 s. Because retries taken from
            // the iterator skip the budget check, the failure event comes on the fourth call to
            // retryAttempt, after three requests.
            maxAttempts = timeoutList.size();

            Integer[] sequence = new Integer[timeoutList.size()];

            sequence = timeoutList.toArray(sequence);

            retryIterator = new ArrayIterator(new ArrayWrapper<Integer>(sequence));
        }

        autoRedirectEnabled = CMPolicyManager.getInstance().isAutoRedirectEnabled(network.ssid, GlobalPolicy.RedirectMode.AM_I_ON);
        ConnectionLogger.i(TAG, new Object[]{"AutoRedirectEnabled = ", autoRedirectEnabled});

        // The first request uses the policy-derived timeout. Later requests go through
        // retryAttempt and retryWithTimeout.
        startTest(timeoutDuration);
    }

    @Override
    public void onExit() {
        // Only the end time is recorded. Pending requests are not cancelled, which is why the
        // callback checks isCurrentState.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
    }

    public final void startTest(final int timeoutDuration)
    {
        // When isNetworkAvailable returns true, no request is sent. A NetworkAccessSuspendedEvent
        // carrying the payload's entries, session and network is posted instead.
        if (super.isNetworkAvailable()) {
            ConnectionLogger.i(TAG, new Object[]{"posting network suspended event"});

            // fetch payload
            EntryListRequest payload = (EntryListRequest) mPayload;

            StateMachineEvent event = new NetworkAccessSuspendedEvent(payload.entries, payload.session, (WiFiNetwork) payload.network);

            event.mAccumulator = mAccumulator;

            super.postEvent(event);
        }
        else {
            // Report num-attempts here
            ConnectionLogger.i(TAG, new Object[]{String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", Integer.valueOf(attemptCount), Integer.valueOf(timeoutDuration))});

            // circular array behaviour
            if (amionEntries.size() > 0) {
                // The index is advanced before it is read. With three entries, a fresh entry picks
                // index 1, then 2, then 0. With one entry, index 0 is always used.
                entryIndex = ((entryIndex + 1) % amionEntries.size());

                currentEntry = amionEntries.get(entryIndex);

                ConnectionLogger.i(TAG, new Object[]{String.format("starting connectivity test url: %s", currentEntry.url)});
            }
            else {
                // With no entries configured, the method returns without sending a request or
                // posting an event, so the state waits with nothing pending.
                ConnectionLogger.e(TAG, "AmIOn entry configured is empty/null");
                return;
            }
            fetchUrl(currentEntry.url, currentEntry.userAgent, timeoutDuration);
        }
    }

    public final void fetchUrl(String url, String userAgent, int timeoutDuration)
    {
        // The callback is an inner class, so it reads this state's fields at the moment the
        // response arrives, not when the request is made.
        TestAmIOnCallback callback = new TestAmIOnCallback();

        Network defaultNetwork = NetworkTransportHelper.getInstance(mAppContext).getTransportNetwork();
        // The socket factory is bound to the transport network when one is found. Otherwise null
        // is passed and the client's default sockets are used.
        SocketFactory socketFactory = (defaultNetwork != null) ?  defaultNetwork.getSocketFactory() : null;

        Boolean redirectEnabled = getAutoRedirectEnabled(this);

        // the request goes over the transport network when one is available
        OkHttpClientImpl client = new OkHttpClientImpl(socketFactory, redirectEnabled, null /* proxy IP */, false /* Bypass proxy */, timeoutDuration /* Connection Timeout*/, timeoutDuration /* Read timeout*/, true, true, true, null /* DNSCacheTTL */);

        client.getAsync(url, userAgent, null, callback);

        // start the execution trace
        traceAccumulator = new Accumulator("AmIOnTrace");

        Accumulator accumulator = traceAccumulator;

        long startTime = System.currentTimeMillis();

        accumulator.addChild(new LeafAccumulator("traceStartMillis", String.valueOf(startTime)));
    }

    public final void recordSniffResponse(HttpResponse2 response) {
        Accumulator output = new Accumulator("amion");

        output.addChild(new LeafAccumulator("requestURL", response.url));
        output.addChild(new LeafAccumulator("httpResponseCode", Integer.valueOf(response.getResponseCode())));
        // The body is wrapped in CDATA so arbitrary markup in a portal page can sit inside the
        // XML-style record.
        output.addChild(new LeafAccumulator("response", StringUtils.encloseWithinCData(response.responseBody)));

        Accumulator connectionFlow = mAccumulator.getAccumulator("connectionFlow");

        // Without a connectionFlow accumulator on the state, the record is built and then dropped.
        if (connectionFlow != null)
            connectionFlow.addChild(output);
    }

    /**
     * Override error code and demeter flag derived from the login history.
     */
    static class LoginOverride {

        /**
         * overrideErrorCode is -1 when no override applies. demeterFlag is 0 to 3, as set in
         * computeLoginOverride, and becomes the QoE inheritSource.
         */
        public LoginOverride(int errorCode, int flag) {
            this.overrideErrorCode = errorCode;
            this.demeterFlag = flag;
        }

        public int overrideErrorCode = -1;

        public int demeterFlag = 0;

        @Override
        public String toString() {
            return "LoginOverrideData{" +
                    ", mOverrideErrorCode=" + this.overrideErrorCode +
                    ", mDemeterFlag=" + this.demeterFlag +
                    '}';
        }
    }

    /**
     * Checks the login history of the network for a successful response.
     * Returns null when no override applies.
     */
    public LoginOverride computeLoginOverride(WiFiNetwork network, HttpResponse2 response, HistoryDao loginHistoryDao, final String expectedRespString, Location clientLocation, double maxLocationVarianceInKms)
    {
        // A non-positive status, an access type outside the listed seven, or an incomplete success
        // all return null.
        if (response.getResponseCode() > 0) {
            AccessType accessType = network.getAccessType();

            if (accessType == AccessType.DS
                    || accessType == AccessType.GIS
                    || accessType == AccessType.GC
                    || accessType == AccessType.CG
                    || (accessType == AccessType.FLT2)
                    || (accessType == AccessType.FLT1 )
                    || accessType == AccessType.FHIS2
            ) {
                final long currentTimeInMillis = System.currentTimeMillis();

                // Runs before the history query, so the query only sees what is left afterwards.
                loginHistoryDao.deleteOld(currentTimeInMillis);

                final String ssid = network.ssid;
                final String authMethod = NetworkUtil.getAccessProcedure(accessType);

                List<LoginHistory> loginHistory = loginHistoryDao.getLoginHistory(ssid, authMethod);

                final String responseData = response.responseBody;

                // Success requires status 200, a non-empty body, a non-empty expected string, and
                // the body containing that string. A 200 with the wrong body returns null.
                final boolean completeSuccess = (response.getResponseCode() == HttpURLConnection.HTTP_OK)
                        && !StringUtils.isNullOrEmpty(responseData)
                        && !StringUtils.isNullOrEmpty(expectedRespString)
                        && responseData.contains(expectedRespString); // network providing internet connectivity

                if (completeSuccess) {
                    // With an empty history, or no record that sets a code, these defaults mean no
                    // override (-1), and evaluateResponseData works out its own code.
                    int overrideErrorCode = -1;
                    int demeterFlag = 0;

                    if (loginHistory.size() > 0) {
                        ConnectionLogger.i(TAG, new Object[]{"isConnected = true, loginHistory = ", loginHistory});
                        ConnectionLogger.i(TAG, new Object[]{"clientLocation = ", clientLocation, " themisLoc = ", network.location});

                        // neither the client location nor the network location is known
                        if (clientLocation == null && network.location == null) {
                            // Flag 1 applies only when neither location is known. A later in-range
                            // match inside the loop replaces it with 2 or 3.
                            demeterFlag = 1;
                        }

                        boolean antiCraptiveFlag = false;

                        LoginHistory testValueN = null;

                        // testValueN is set to each record and reset to null at the bottom of the
                        // loop, so it stays non-null only when a location match breaks out early.
                        // Error codes are collected only from records visited before that break.
                        for (LoginHistory loginHist : loginHistory) {
                            testValueN = loginHist; // to be used after loop

                            // any lost connection error seen in the history
                            if (!antiCraptiveFlag) {
                                int errorCode = loginHist.errorCode;
                                if (errorCode == 18050
                                        || errorCode == 17050
                                        || errorCode == 26050
                                        || errorCode == 27050
                                        || errorCode == 27051
                                        || errorCode == 27056
                                ) {
                                    antiCraptiveFlag = true;
                                }
                            }

                            // The client location is checked before the network location for each
                            // record, so a record matching both gives flag 3.
                            if (RecordUtils.isWithinRange(clientLocation, loginHist.clocHash, maxLocationVarianceInKms, 74000.0)) {
                                demeterFlag = 3;
                                break;
                            }

                            if (RecordUtils.isWithinRange(network.location, loginHist.klocHash, maxLocationVarianceInKms, 74000.0)) {
                                demeterFlag = 2;
                                break;
                            }

                            testValueN = null;
                        }

                        // the cases are ordinals of the access type
                        if (testValueN != null) {
                            int errorCode = testValueN.errorCode;
                            switch (network.getAccessType().ordinal()) {
                                case 3:
                                    if (errorCode == 27050 || errorCode == 27051 || errorCode == 27056 || errorCode >= 900000) {
                                        overrideErrorCode = 27408;
                                    }
                                    else if (errorCode == 27052 || errorCode == 27100 || errorCode == 27101 || errorCode == 27515) {
                                        overrideErrorCode = 27052;
                                    }
                                    else {
                                        overrideErrorCode = -1;
                                    }
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                    if (errorCode == 17050 || errorCode == 14407 || errorCode >= 900000) {
                                        overrideErrorCode = 17408;
                                    }
                                    else {
                                        overrideErrorCode = -1;
                                    }
                                    break;
                                case 5:
                                    if (errorCode == 18050) {
                                        overrideErrorCode = 18408;
                                    }
                                    else if (errorCode == 18100 || errorCode == 18052) {
                                        overrideErrorCode = 18052;
                                    }
                                    else {
                                        overrideErrorCode = -1;
                                    }
                                    break;
                                case 12:
                                    if (errorCode == 26050 || errorCode == 26000 || errorCode >= 900000) {
                                        overrideErrorCode = 26408;
                                    }
                                    else {
                                        overrideErrorCode = -1;
                                    }
                                    break;
                                default:
                                    overrideErrorCode = -1;
                                    break;
                            }
                        }
                        else if (clientLocation == null && network.location == null && antiCraptiveFlag) {
                            switch (network.getAccessType().ordinal()) {
                                case 3:
                                    overrideErrorCode = 27408;
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                    overrideErrorCode = 17408;
                                    break;
                                case 5:
                                    overrideErrorCode = 18408;
                                    break;
                                case 12:
                                    overrideErrorCode = 26408;
                                    break;
                                default:
                                    overrideErrorCode = -1;
                                    break;
                            }
                        }
                    }

                    // An empty history gives (-1, 0), which evaluateResponseData treats the same
                    // as no override.
                    LoginOverride result = new LoginOverride(overrideErrorCode, demeterFlag);

                    ConnectionLogger.i(TAG, new Object[]{"LoginOverride = ", result});

                    return result;
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Retries the connectivity test, or posts {@link AmIOnFailureEvent} when the attempts are exhausted.
     */
    public final void retryAttempt(boolean sniffServerTimeout) {
        // While the policy iterator has durations left, each retry takes the next one and skips
        // the budget check. The default path and its failure check start only after the iterator
        // runs out.
        Iterator<Integer> iterator = retryIterator;

        int retryTimeoutDuration;

        if (iterator != null && iterator.hasNext()) {
            retryTimeoutDuration = retryIterator.next().intValue();

            ConnectionLogger.i(TAG, new Object[]{"Unable to contact sniff server, retrying"});

            attemptCount++;
        }
        else {
            attemptCount++;

            // Default trace: attemptCount goes from 1 to 2 and then 3, and each time a retry is
            // sent. At 4 it exceeds 3 and AmIOnFailureEvent is posted.
            if (attemptCount > maxAttempts) {
                ConnectionLogger.i(TAG, new Object[]{"am-i-on max attempts exceeded, internet test failed"});

                // fetch payload
                EntryListRequest payload = (EntryListRequest) mPayload;

                ConnectionTrigger triggeredBy = payload.session;

                WiFiNetwork network = (WiFiNetwork) payload.network;

                // The state machine is told the network is offline before the failure event is
                // posted.
                stateMachine.evaluate(false);

                StateMachineEvent event = new AmIOnFailureEvent(sniffServerTimeout, triggeredBy, network);

                event.mAccumulator = mAccumulator;

                ((EnabledRequest)event.mPayload).enabled = sniffServerTimeout;
                super.postEvent(event);

                return;
            }

            ConnectionLogger.i(TAG, new Object[]{"unable to contact sniff server, retrying"});

            // Once the policy durations run out, retries use the 20-second default.
            retryTimeoutDuration = DEFAULT_AMION_RETRY_TIMEOUT;
        }

        retryWithTimeout(retryTimeoutDuration);
    }


    /**
     * Restarts the test with a timeout of at least the default; a fixed URL is used for the "Bezeq Free" network.
     */
    public final void retryWithTimeout(final int timeoutDuration)
    {
        // A policy duration below 20 seconds is raised to 20 here, so no request ever uses a
        // timeout shorter than the floor.
        int timeout = Math.max(timeoutDuration, DEFAULT_AMION_RETRY_TIMEOUT);

        EntryListRequest payload = (EntryListRequest) mPayload;
        WiFiNetwork network = null;
        String ssid = null;

        // Any missing payload or network leaves ssid null, and the normal startTest path is taken.
        if (payload != null && (network = (WiFiNetwork) payload.network) != null)
            ssid = network.ssid;

        // match ssid
        if (!StringUtils.isNullOrEmpty(ssid) && ssid.equals("Bezeq Free"))
        {
            String bezeqUrl = "https://pwcaptive.bezeq.co.il/";

            ConnectionLogger.i(TAG, new Object[]{"retry amion for", ssid, "using", bezeqUrl});

            fetchUrl(bezeqUrl, AppConstants.appName, timeout);
        }
        else {
            startTest(timeout);
        }
    }

    public final void evaluateResponseData(HttpResponse2 response, LoginOverride loginOverride)
    {
        // A null body or no chosen entry is logged and falls through to the auth or walled-garden
        // decision below.
        if (response.responseBody == null || this.currentEntry == null) {
            ConnectionLogger.e(TAG, "failed to determine connectivity as AmIOn config is missing/invalid");
        } else if (response.responseBody.contains(currentEntry.expectedResponse)) {
            ConnectionLogger.i(TAG, new Object[]{"found configured response data, AmIOn is true"});

            // fetch payload
            EntryListRequest payload = (EntryListRequest) mPayload;

            ConnectionTrigger triggeredBy = payload.session;

            WiFiNetwork network = (WiFiNetwork) payload.network;

            AccessType accessType = network.getAccessType();
            int errorCode;

            // no override
            if (loginOverride == null || loginOverride.overrideErrorCode == -1) {
                boolean isErrorCodeNotPopulated = false;

                if (network.supportsEap() && network.isIpassIdentifiedNetwork()) {
                    List<String> displayedBSSIDs = NetworkService.getInstance(mAppContext).getAssociatedBSSIDs(network.ssid);

                    // The client history is searched for a record whose quality is 21050, filtered
                    // by the BSSIDs currently associated with this SSID.
                    List<ConnectionInfo> list = ClientHistoryStore.getInstance(mAppContext).getClientHistory(network.ssid, displayedBSSIDs, 0, true);

                    // look for a 21050 record in the client history
                    for (ConnectionInfo connectionTrace : list) {
                        if (connectionTrace.quality == 21050) {
                            isErrorCodeNotPopulated = true;
                            break;
                        }
                    }

                    if ((triggeredBy != ConnectionTrigger.OS_CONN && triggeredBy != ConnectionTrigger.UNINITIALIZED) || isErrorCodeNotPopulated) {
                        errorCode = 21050;
                    }
                    else {
                        errorCode = 14407;
                    }

                }
                else {
                    if (network.isIpassIdentifiedNetwork() || triggeredBy == ConnectionTrigger.OS_CONN || triggeredBy == ConnectionTrigger.UNINITIALIZED) {
                        errorCode = 14407;
                    }
                    else {
                        errorCode = 23000;
                    }
                }
            }
            else {
                // use the override error code
                errorCode = loginOverride.overrideErrorCode;
            }

            QoeState qoeState = new QoeState();

            if (loginOverride != null) {
                // demeterFlag becomes the QoE inheritSource. It is 0 when no override object
                // exists.
                qoeState.inheritSource = loginOverride.demeterFlag;
            } else {
                qoeState.inheritSource = 0;
            }

            // bind process here before continuing
            NetworkTransportHelper.getInstance(mAppContext).bindProcessToNetwork();

            // the connection was online before: a re-check (ConnectionManager.testConnectivity) passed
            if (stateMachine.online) {
                // This broadcast fires only when the machine was already online. The connected
                // event below is posted in both cases.
                broadcastConnectionEvent(ConnectionEventType.CONNECTIVITY_CHECK_PASSED, network);
            }
            // The state machine is told the network is online before WifiConnectedEvent is posted.
            stateMachine.evaluate(true);

            WifiConnectedEvent wifiConnectedEvent = new WifiConnectedEvent(errorCode, triggeredBy, accessType, network, CaptivePortalCheck.AM_I_ON, qoeState);

            wifiConnectedEvent.mAccumulator = mAccumulator;

            super.postEvent(wifiConnectedEvent);

            return;
        } else {
            ConnectionLogger.e(TAG, "response data does not contain configured response data, AmIOn is false");
        }

        // Reached only when the expected text was not found or the configuration was missing. The
        // successful path returns above.
        postAuthOrWalledGarden(response);
    }

    /**
     * Returns the auto-redirect setting read on entry.
     */
    public static Boolean getAutoRedirectEnabled(TestAmIOnState state) {

        // Returns the value stored by onEnter. Before onEnter runs, this is false.
        return state.autoRedirectEnabled;
    }

    public final void postAuthOrWalledGarden(HttpResponse2 response) {

        // The process is bound to the network before either event is posted, the same as on the
        // success path.
        NetworkTransportHelper.getInstance(mAppContext).bindProcessToNetwork();

        // fetch payload
        EntryListRequest payload = (EntryListRequest) mPayload;

        ConnectionTrigger triggeredBy = payload.session;

        WiFiNetwork network = (WiFiNetwork) payload.network;

        boolean supportsAuth = network.supportsAuthentication();

        boolean autoConnectEnabled = Config.getInstance(stateMachine.credentialsStore.context).isAutoConnect();

        // Reaching this method always marks the network offline, whichever event follows.
        stateMachine.evaluate(false);

        // An authenticating network goes to pre-auth unless the connection came from OS_CONN with
        // auto-connect off. For example, supportsAuth true with OS_CONN and auto-connect false
        // gives a walled garden.
        if (supportsAuth && (triggeredBy != ConnectionTrigger.OS_CONN || autoConnectEnabled)) {
            // fetch network
            WiFiNetwork wifiNetwork = (WiFiNetwork)payload.network;

            // store payload
            ConnectionTrigger session = payload.session;

            ConnectionLogger.i(TAG, new Object[]{"Raising PreAuthEvent for Network=", wifiNetwork});

            // Pre-auth gets the current entry's URL and expected text plus the raw response. The
            // response is null on the FLT1 timeout path.
            StateMachineEvent event = new PreAuthEvent(wifiNetwork, session, new TokenRequest(currentEntry.url, currentEntry.expectedResponse, response));

            event.mAccumulator = mAccumulator;

            super.postEvent(event);
        }
        else {
            ConnectionLogger.i(TAG, new Object[]{"Posting walled garden, Auth required: ", Boolean.valueOf(supportsAuth), " AutoConnect: ", Boolean.valueOf(autoConnectEnabled), " ConnectionMode : ", triggeredBy});

            WalledGardenEvent event = new WalledGardenEvent(triggeredBy, network);

            event.mAccumulator = mAccumulator;

            // The walled-garden event always marks the network as behind a captive portal.
            event.setBehindCaptivePortal(true);

            super.postEvent(event);
        }
    }

    public final void recordConnectionTrace(String url, String userAgent, String response, int statusCode, boolean httpProxyUsed, boolean manualRedirect, long traceEndTime, Accumulator input) {

        // populate trace and connect
        if (input != null) {
            input.addChild(new LeafAccumulator("URL", url));
            input.addChild(new LeafAccumulator("UserAgent", userAgent));
            input.addChild(new LeafAccumulator("ResponseData", response));
            input.addChild(new LeafAccumulator("StatusCode", String.valueOf(statusCode)));
            input.addChild(new LeafAccumulator("ProxyUsed", String.valueOf(httpProxyUsed)));
            input.addChild(new LeafAccumulator("manualRedirect", String.valueOf(manualRedirect)));
            input.addChild(new LeafAccumulator("traceEndMillis", String.valueOf(traceEndTime)));

            // The filled trace is attached to the state's accumulator, so the trace from each
            // attempt that calls this method is kept.
            super.addAccumulator(input);
        }
    }
}
