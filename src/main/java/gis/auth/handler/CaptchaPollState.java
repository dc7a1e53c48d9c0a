package gis.auth.handler;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AmIOnEntry;
import app.device.state.AppConstants;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import gis.auth.payload.PollUrlPayload;
import logging.connection.ConnectionLogger;

/**
 * State class for polling state related to captcha
 *
 */
public abstract class CaptchaPollState extends GisState {

    public int pollCount;
    public int redirectCount = 0;
    public boolean amIOnPending = false;
    public AmIOnEntry amIOnConfig;
    /**
     * Wall-clock start of polling, set in onEnter. continuePolling derives elapsed minutes from
     * it.
     */
    public long startTime;
    /**
     * Number of AmIOn checks done so far; at most one check runs per elapsed minute.
     */
    public int amIOnCheckCount = 0;

    /**
     * Constructor using stateName
     *
     * @param stateName name of the state
     * @param stateMachine Reference to state machine
     */
    public CaptchaPollState(String stateName, StateMachine stateMachine) {
        super(stateName, stateMachine);
    }

    @Override
    public void onEnter() {
        // Counters reset on every entry. The payload must be a PollUrlPayload. Its pollEntry may
        // be null, which turns AmIOn checks off.
        pollCount = 0;
        redirectCount = 0;
        // Starts false, so no AmIOn check runs until something sets it.
        amIOnPending = false;
        amIOnCheckCount = 0;
        startTime = System.currentTimeMillis();
        PollUrlPayload pup = (PollUrlPayload) mPayload;
        this.amIOnConfig = pup.pollEntry;
        startPolling(pup);
    }

    /**
     * Method to start polling processing
     *
     * @param payload payload to use if needed
     */
    public void startPolling(PollUrlPayload payload) {
        continuePolling(payload.pollUrl);
    }

    /**
     * Utility fxn to restart polling after a pause
     *
     * @param owner Reference to the captcha poll state instance
     * @param pollUrl URL to poll for results
     */
    public static void restartPolling(CaptchaPollState owner,
            String pollUrl) {
        // Pauses 4 seconds, then polls directly, skipping the AmIOn check in continuePolling.
        owner.sleepSeconds(4);
        owner.startCaptchaPoll(pollUrl);
    }

    /**
     * Generic method which can potentially trigger an AmIOn check before
     * continuing the captcha polling
     *
     * @param pollUrl Initial poll URL for processing
     */
    public void continuePolling(String pollUrl) {
        long timePassed = System.currentTimeMillis() - startTime;
        // Whole minutes. For example, 150 s elapsed gives 2; with one check done, a second runs
        // now, and the next waits until minute 3.
        int minsPassed = (int) (timePassed / 60000L);
        boolean possibleAmIOnCheck = (minsPassed > amIOnCheckCount);
        if (amIOnConfig != null && amIOnPending && possibleAmIOnCheck) {
            amIOnCheckCount++;
            ConnectionLogger.i(TAG, "Checking AmIOn");
            sleepSeconds(4);
            String ua = amIOnConfig.userAgent;
            OMHttpClient client = new OMHttpClient(null, ua);
            // AmIOnPollCallback decides whether to report success or go back to captcha polling.
            client.sendHttpRequest(amIOnConfig.url, 0, null,
                    new AmIOnPollCallback(this, pollUrl));
        } else {
            startCaptchaPoll(pollUrl);
        }
    }

    public final void startCaptchaPoll(String captchaUrl) {
        // A null or empty URL fails with 17303 and sends no request.
        if (StringUtils.isNullOrEmpty(captchaUrl)) {
            ConnectionLogger.logDiagInfoEx(TAG, "Error!!! No captcha polling url");
            notifyCaptchaFailure(17303);
        } else {
            ConnectionLogger.logDiagInfoEx(TAG, "Captcha polling url: ", captchaUrl);
            super.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
            super.addLeafAccumulator(new LeafAccumulator("CapthcaPollURL", captchaUrl));
            OMHttpClient client = new OMHttpClient(null, AppConstants.appName);
            client.setHandler(new CaptchaPollCallback(this, captchaUrl));
            client.sendHttpRequest(captchaUrl, 0, null, 0);
            // Counted after the request is handed to the client.
            pollCount++;
            ConnectionLogger.i(TAG, String.format("Captcha polling URL=%s PollCount=%d",
                    captchaUrl, pollCount));
        }
    }

    /**
     * Utility for posting auth failures
     *
     * @param authError value for the error
     */
    public void notifyCaptchaFailure(int authError) {
        // The result is recorded as failed ("0") before the event is posted.
        addAuthenticationResult(authError, "0");
        StateMachineEvent stateMachineEvent = new CaptchaFailureEvt(authError);
        stateMachineEvent.mAccumulator = mAccumulator;
        super.postEvent(stateMachineEvent);
    }

    /**
     * Processing entry point for a 200/302 captcha polling response
     *
     * @param httpResponse HttpResponse for use in processing flow
     */
    public abstract void processHttpResponse(HttpResponse2 httpResponse);

    /**
     * Utility fxn to post an auth success event with the given code
     *
     * @param owner Captcha poll state to use for reference to call notify on
     * @param errorCode Value to use for the auth signaling
     */
    public static void notifyAuthSuccess(CaptchaPollState owner, int errorCode) {
        ConnectionLogger.i(owner.TAG, "Auth success with ", errorCode);
        owner.addAuthenticationResult(errorCode, "1");
        // Captcha success carries no logoff or redirect URL.
        StateMachineEvent evt = new AuthSuccessEvt(null, errorCode, null);
        evt.mAccumulator = owner.mAccumulator;
        owner.postEvent(evt);
    }
}
