/*
 * Drives a credential login and its follow-up polling. onEnter resets the counters and calls
 * startLogin, which checks the AuthRequestPayload, builds a form-encoded POST and sends it with an
 * AuthResponseHandler. Replies come back through processHttpResponse. It either follows up to six
 * redirects via continuePolling or passes the parsed GisMessage to processGISInfo and then
 * processAuthResponse. Code 50 posts an AuthSuccessEvt, code 201 waits and then polls
 * loginResultsUrl, and a code-100 rejection within three seconds triggers one re-login. Other
 * failures go through handleAuthFailure, which defers them to onTimeout once a login has been
 * posted.
 */
package gis.auth.handler;

import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.Stopwatch;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import app.util.AppHelpers;
import auth.flt2.payload.LoginPayload;
import raltalia.payload.CaptchaPayload;
import gis.auth.payload.AuthRequestPayload;
import gis.message.GisMessage;
import gis.message.GisUtil;
import logging.connection.ConnectionLogger;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Class which handles the GIS multistage authentication
 *
 */
public class GisAuthState extends GisState {

    /**
     * URL to poll with to get an authentication result from the GIS
     */
    public String loginResultsUrl;

    /**
     * Encapsulation for retry mechanism
     */
    private class RetryTracker {

        /**
         * times the current login attempt (since last reset)
         */
        public Stopwatch stopwatch;

        /**
         * Number of retry attempts since last reset
         */
        public int attempts;

        /**
         * Flag to track if retries are enabled
         */
        public boolean enabled;

        /**
         * Default constructor
         */
        public RetryTracker() {
            // A fresh stopwatch is made here, and reset replaces it again on every entry.
            stopwatch = new Stopwatch();
            // Retries stay on by default until startLogin copies authRetryEnabled from the
            // payload.
            enabled = true;
        }
    }
    /**
     * Member which tracks the retry state
     */
    public RetryTracker retry = new RetryTracker();
    /**
     * Set from the payload's tlsProtocols in startLogin and passed to every OMHttpClient this
     * state builds, so polls reuse the login's value; it stays unset if validation fails before
     * that point.
     */
    public String[] httpHeaders;

    /**
     * Counts replies that had no GIS tags; processHttpResponse allows six of them before failing
     * with 17502.
     */
    public int redirectCount;
    /**
     * Becomes true once a login POST is about to be sent; while it is true, handleAuthFailure
     * saves codes instead of posting them.
     */
    public boolean authFailurePending = false;
    /**
     * A value of -1 means no code was saved; each deferred failure overwrites it, so the last one
     * wins.
     */
    public int pendingErrorCode = -1;
    /**
     * Set by onExit and onTimeout, and cleared by reset.
     */
    public boolean exited;

    /**
     * Constructor
     *
     * @param stateName name of the state
     * @param stateMachine Reference to the state machine
     */
    public GisAuthState(String stateName, StateMachine stateMachine) {
        super(stateName, stateMachine);
    }

    @Override
    public void onEnter() {
        // reset must run first so that counters, the pending flag and the stopwatch from an
        // earlier entry do not carry into this login.
        reset();
        //start first login attempt on entry
        startLogin();
    }

    @Override
    public void onExit() {
        //processing done, mark state as exited
        exited = true;
    }

    @Override
    public void onTimeout() {
        ConnectionLogger.e(TAG, CLASS_NAME, "GIS authentication timeout occurred!");
        ConnectionLogger.i(TAG, CLASS_NAME,
                "Waiting for timeout after Auth error = ", authFailurePending,
                ", ErrorCode = ", pendingErrorCode);
        // This is the default timeout code. It is replaced only when a failure is pending and a
        // code was saved; for example, a saved 17502 after too many redirects is reported instead
        // of 17504.
        int errorCode = 17504;
        if (authFailurePending && pendingErrorCode != -1) {
            errorCode = pendingErrorCode;
        }
        // The pending flag becomes the event's flag, so the event shows whether a login had been
        // posted.
        notifyAuthFailure(errorCode, authFailurePending);
        exited = true;
    }

    /**
     * Utility function to send an auth result code encapsulated in a StateMachineEvent
     *
     * @param errCode Authentication result/error code value
     * @param flag Authentication result flag
     */
    public void notifyAuthFailure(int errCode, boolean flag) {
        ConnectionLogger.i(TAG, CLASS_NAME,
                "Notifying authFailure with ", errCode);
        // The result is recorded with "0" before posting, mirroring the "1" recorded on success.
        addAuthenticationResult(errCode, "0");
        AuthFailureEvt stateMachineEvent = new AuthFailureEvt(errCode);
        stateMachineEvent.flagged = flag;
        // The event carries this state's accumulator, so diagnostics gathered so far travel with
        // it.
        stateMachineEvent.mAccumulator = mAccumulator;
        super.postEvent(stateMachineEvent);
    }

    public final void startLogin() {
        String username;
        String realm;
        String password;
        String loginUrl;
        int errCode;
        // Each failed check sets errCode and falls through to handleAuthFailure at the end; only a
        // request that is actually sent returns early.
        if ((mPayload == null) || !(mPayload instanceof AuthRequestPayload)) {
            ConnectionLogger.e(TAG, CLASS_NAME, "GIS failure, unexpected information during authentication.");
            errCode = 17001;
        } else {
            AuthRequestPayload arp = (AuthRequestPayload) mPayload;
            // A secure login needs a valid client id from the preferences; otherwise it fails with
            // 23011.
            if (arp.secureLogin && (ApplicationPrefs.getInstance(mAppContext).getValidClientId() == null)) {
                ConnectionLogger.e(TAG, CLASS_NAME, "Network can do dynamic password, "
                        + "but client has invalid dialer id");
                errCode = 23011;
            } else if (StringUtils.isNullOrEmpty(arp.loginUrl)) {
                ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                        "LoginUrl is null/empty, so aborting login attempt");
                super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
                errCode = 17300;
            } else {
                loginUrl = arp.loginUrl.trim();
                httpHeaders = arp.tlsProtocols;
                // Using Locale.US keeps the lower-casing stable under any device locale before the
                // scheme check.
                boolean useHttps = loginUrl.toLowerCase(Locale.US).startsWith("https://");
                // Plain http is allowed only when allowSecureLogin is set; otherwise the login
                // fails with 17503.
                if (!useHttps && !arp.allowSecureLogin) {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                            "Non-https protocol being used, aborting login attempt");
                    errCode = 17503;
                } else {
                    username = arp.username;
                    password = arp.password;
                    realm = arp.gisBaseUrl; //realm is the OriginatingServer
                    retry.enabled = arp.authRetryEnabled;
                    //prevent logging of the username
                    ConnectionLogger.i(TAG, CLASS_NAME, "Logging in with NAI = ",
                            AppUtils.obfuscateUsername(username, 2, true, mAppContext));
                    // Set before sending, so any failure from here on waits for the state timeout
                    // instead of being posted at once.
                    authFailurePending = true;
                    boolean isDialer = arp.secureLogin;
                    super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginUrl));
                    StringBuilder sb = new StringBuilder();
                    String logData = "";
                    // If the password or username is empty, the body stays empty but the request
                    // is still sent.
                    if (password == null || password.length() == 0) {
                        ConnectionLogger.e(TAG, CLASS_NAME, "Password is empty!!");
                    } else if (username == null || username.length() == 0) {
                        ConnectionLogger.e(TAG, CLASS_NAME, "Username is empty!!");
                    } else {
                        // Values are URL-encoded so characters such as & or = inside credentials
                        // cannot split the form fields.
                        String pwdEncoded = URLEncoder.encode(password);
                        String encUserName = URLEncoder.encode(username.trim());
                        sb.append("Password=");
                        sb.append(pwdEncoded);
                        sb.append("&FNAME=0");
                        sb.append("&button=Login");
                        sb.append("&OriginatingServer=");
                        sb.append(URLEncoder.encode(realm));
                        sb.append("&UserName=");
                        sb.append(encUserName);
                        String outData = sb.toString();
                        // The log copy masks the encoded password by length: a 12-character
                        // password shows as "****", and an 8-character one as "***".
                        logData = outData.replace(pwdEncoded, password.length() > 10 ? "****" : "***");
                        try {
//replace all to handle for spaces in username
                            logData = logData.replaceAll(Pattern.quote(encUserName), username);
                            super.addLeafAccumulator(new LeafAccumulator("PostData", logData));
                        } catch (Exception ex) {
                            ConnectionLogger.e(TAG, CLASS_NAME, ex.getMessage());
                        }
                    }
                    String data = sb.toString();
                    // The post data is logged only for secure logins on a beta configuration.
                    if (isDialer && Config.getInstance(mAppContext).isBetaCustomer()) {
                        ConnectionLogger.i(TAG, CLASS_NAME, "Login PostData: ", logData);
                    }
                    OMHttpClient client = new OMHttpClient(null, AppConstants.appName, httpHeaders);
                    // The login request sets both timeouts to 0, while poll requests keep the
                    // client defaults.
                    client.connectTimeout = 0;
                    client.setReadTimeout(0);
                    client.setHandler(new AuthResponseHandler(this));
                    client.sendHttpRequest(loginUrl,
                            1,
                            data, 0);
                    // The stopwatch starts only on the first attempt, so it times that attempt
                    // alone, which is what the three-second retry check in processAuthResponse
                    // measures.
                    if (retry.attempts < 1) {
                        retry.stopwatch.start();
                    }
                    return;
                }
            }
        }
        // This is reached only after a failed check. On a first entry authFailurePending is still
        // false here, so the failure is posted immediately.
        handleAuthFailure(errCode);
    }

    public void continuePolling(String url) {
        // An empty URL gives 17301. After a login has been posted, that code is usually saved for
        // the timeout rather than posted.
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Error!!! No polling url.");
            int errCode = 17301;
            handleAuthFailure(errCode);
        } else {
            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Polling url: ", url);
            super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", url));
            // Polls use the app name as user agent, and their replies are handled by an
            // AuthPollHandler.
            postHttpRequest(url, AppConstants.appName);
        }
    }

    //encapsulate private logic
    public void postHttpRequest(String url, String userAgent) {
        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, String.format("Performing HTTP request to %s", url));
        OMHttpClient client = new OMHttpClient(null, userAgent, httpHeaders);
        client.setHandler(new AuthPollHandler(this, url));
        client.sendHttpRequest(url, 0, null, 0);
    }

    public void handleAuthFailure(int errorCode) {
        // Once a login is in flight, failures are not posted. The code is kept so that onTimeout
        // can report it instead of 17504.
        if (authFailurePending) {
            ConnectionLogger.i(TAG, CLASS_NAME, "Will wait for state timeout. Saving ",
                    errorCode, " and waiting for timeout");
            pendingErrorCode = errorCode;
        } else {
            notifyAuthFailure(errorCode, false);
        }
    }

    /**
     * Callback for the HttpResponseHandler
     *
     * @param response Http response from GIS server
     */
    public void processHttpResponse(HttpResponse2 response) {
        String body = response.responseBody;
        ConnectionLogger.i(TAG, CLASS_NAME, "AP/Gateway response: ",
                AppUtils.getLogFilteredString(body, 1));
        GisUtil gisUtil = new GisUtil(TAG);
        // A null message means the body carried no GIS tags.
        GisMessage gisMessage = gisUtil.getGISInfo(body);
        //no GIS tags in the response, look for a redirect/metarefresh
        if (gisMessage == null) {
            int errCode;
            // The trace records the redirect count before it is incremented.
            super.addLoginPollTrace(response, body, redirectCount);
            redirectCount++;
            // The count is incremented before the check, so six tagless replies may redirect and
            // the seventh fails with 17502.
            if (redirectCount <= 6) {
                ConnectionLogger.e(TAG,
                        "GIS protocol error. GIS tags not found "
                        + "after posting credentials, will look for redirect/metarefresh");
                String url = gisUtil.getRedirectURL(response);
                if (!StringUtils.isNullOrEmpty(url)) {
                    ConnectionLogger.i(TAG, CLASS_NAME,
                            AppHelpers.concatStrings("got redirect URL: ", url));
                    continuePolling(url);
                    return;
                }
                ConnectionLogger.i(TAG, CLASS_NAME, "Protocol error, "
                        + "no redirect/metarefresh URL found after posting user data");
                // The reply was within the redirect limit but gave no redirect or meta-refresh
                // URL.
                errCode = 17001;
            } else {
                ConnectionLogger.logDiagInfo(TAG, CLASS_NAME,
                        "GIS failure, redirect count exceeded after posting user data!!!");
                errCode = 17502;
            }
            handleAuthFailure(errCode);
        } else {
            processGISInfo(gisMessage);
        }
    }

    public void reset() {
        retry.attempts = 0;
        retry.stopwatch = null;
        retry.stopwatch = new Stopwatch();
        redirectCount = 0;
        // Reset to an empty string, so polling with no stored URL goes to continuePolling and
        // fails there with 17301.
        loginResultsUrl = "";
        authFailurePending = false;
        pendingErrorCode = -1;
        exited = false;
    }

    public void processGISInfo(GisMessage gisMessage) {
        super.addLeafAccumulator(new LeafAccumulator("GISMessage",
                gisMessage.toString()));
        ConnectionLogger.i(TAG, CLASS_NAME, "received: ", gisMessage.toString());
        int messageType = gisMessage.messageType;
        int responseCode = gisMessage.responseCode;
        ConnectionLogger.i(TAG, CLASS_NAME, String.format("got GIS response code: %d", responseCode));
        // Message types 100, 140 and 120 all go to processAuthResponse; type 100 is also logged as
        // unexpected. Any other type fails with 17001.
        switch (messageType) {
            case 100:
                String s = String.format("Unexpected GIS messageType:%d "
                        + "responseCode:%d after posting credentials",
                        gisMessage.messageType, gisMessage.responseCode);
                ConnectionLogger.i(TAG, CLASS_NAME, s);
                super.addLeafAccumulator(new LeafAccumulator("DiagMessage", s));
                processAuthResponse(gisMessage);
                break;
            case 140:
                ConnectionLogger.i(TAG, CLASS_NAME, "processing auth polling");
                processAuthResponse(gisMessage);
                break;
            case 120:
                ConnectionLogger.i(TAG, CLASS_NAME, "processing auth notification");
                processAuthResponse(gisMessage);
                break;
            default:
                String errorText = String.format("Unknown GIS messageType:%d responseCode:%d",
                        messageType, responseCode);
                addErrorTrace("GIS Error", errorText);
                logLoginFailure(
                        String.format("GIS login failed, unhandled messageType:%d responseCode:%d",
                        messageType, responseCode));
                handleAuthFailure(17001);
        }
    }

    //auth processing
    public final void processAuthResponse(GisMessage gisMessage) {
        int argInt;
        int responseCode = gisMessage.responseCode;
        switch (responseCode) {
            // Success posts its event directly and bypasses handleAuthFailure, whatever the
            // pending flag is.
            case 50: //auth response code
                logLoginFailure("Login Success");
                String logOffUrl = gisMessage.logOffUrl;
                String redirectUrl = gisMessage.redirectionUrl;
                addAuthenticationResult(17050, "1");
                StateMachineEvent evt = new AuthSuccessEvt(logOffUrl, 17050, redirectUrl);
                evt.mAccumulator = mAccumulator;
                super.postEvent(evt);
                return;
            case 0:
                logLoginFailure("GIS login failed. Unexpected responseCode:0");
                argInt = 17304;
                break;
            case 100: //login failure response code
                logLoginFailure("GIS Login Failed. Error Desc: Invalid credentials.");
                boolean retryDigest = false;
                // A retry is considered only when retries are enabled and no retry has happened
                // since reset.
                if (retry.enabled && retry.attempts < 1) {
                    retry.stopwatch.stop();
                    retry.attempts++;
                    if (retry.attempts == 1) {
                        // Nanoseconds are turned into whole seconds by integer division: 3.9 s
                        // gives 3 and retries, while 4.2 s gives 4 and does not.
                        long elapsed = (retry.stopwatch.stopNanos - retry.stopwatch.startNanos) / 1000000000L;
                        if (elapsed <= 3) {
                            retryDigest = true;
                        }
                    }
                }
                if (retryDigest) {
                    //short retry
                    ConnectionLogger.i(TAG, CLASS_NAME,
                            "authentication failed within 3 seconds, retrying..");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage",
                            "authentication failed within 3 seconds, retrying authentication"));
                    //re-login
                    startLogin();
                    return;
                } else {
                    boolean secLogin = false;
                    // The failure code depends on a flag taken from whichever payload type is
                    // present; if none matches, the flag stays false and 17100 is used.
                    if (super.mPayload instanceof AuthRequestPayload) {
                        AuthRequestPayload arp = (AuthRequestPayload) super.mPayload;
                        secLogin = arp.secureLogin;
                    } else if (super.mPayload instanceof CaptchaPayload) {
                        CaptchaPayload cp = (CaptchaPayload) super.mPayload;
                        secLogin = cp.captchaSuccess;
                    } else if (super.mPayload instanceof LoginPayload) {
                        secLogin = ((LoginPayload) super.mPayload).postAuthRequired;
                    }
                    int authFailure;
                    if (secLogin) {
                        authFailure = 17505;
                    } else {
                        authFailure = 17100;
                    }
                    // A rejected login is posted at once with flag true and is not deferred to the
                    // timeout.
                    notifyAuthFailure(authFailure, true);
                    return;
                }
            case 102:
                logLoginFailure("GIS login failed. Error Code: 102. "
                        + "Error Desc: Authentication server error/timeout.");
                argInt = 17102;  //GIS auth server timeout
                break;
            case 105:
                logLoginFailure("GIS login failed. Error Code: 105. "
                        + "Error Desc: Network Administrator Error: No authentication server enabled.");
                argInt = 17105;
                break;
            case 201://auth poll pending
                int sleepVal = gisMessage.delay;
                if (sleepVal > 0) {
                    ConnectionLogger.i(TAG, CLASS_NAME, "auth pending sleep value:", sleepVal);
                    try {
                        // The delay is in seconds and blocks the calling thread; for example, a
                        // delay of 5 sleeps 5000 ms. An interrupt is logged and polling continues.
                        Thread.sleep(sleepVal * 1000);
                    } catch (InterruptedException ex) {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                "processAuthResponse Auth pending sleep interrupted");
                    }
                }
                // A URL in the message replaces the stored one; otherwise the URL stored by an
                // earlier poll is reused.
                if (gisMessage.loginResultsUrl != null) {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "processAuthResponse: Auth poll reply");
                    loginResultsUrl = gisMessage.loginResultsUrl;
                } else if (loginResultsUrl == null) {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                            "processAuthResponse: LoginResultsURL not found");
                    ConnectionLogger.i(TAG, CLASS_NAME, "Waiting for state timeout");
                    authFailurePending = true;
                    pendingErrorCode = 17301;
                    return;
                } else {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                            "processAuthResponse: LoginResultsURL is null using URL "
                            + "from first Captcha poll for GIS Authentication result.");
                }
                continuePolling(loginResultsUrl);
                return;
            case 255:
                logLoginFailure("gis gateway error");
                argInt = 17255;
                break;
            default:
                ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "unknown response code", responseCode);
                argInt = 17001; //unknown GIS failure
                break;
        }
        // Codes 0, 102, 105, 255 and unknown codes all end here, so they are deferred while a
        // login is pending.
        handleAuthFailure(argInt);
    }

    //utility method for logging to the DiagLog data view
    public final void logLoginFailure(String msg) {
        // The message is followed by an end banner, so each call closes a login section in the
        // log.
        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, msg);
        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                "***************************** LOGIN END *****************************\n");
    }
}
