/*
 * Polls the gateway's captcha result page and turns each reply into the next step: another poll, a
 * redirect to follow, a CaptchaSuccessEvt, or a failure code. startPolling must run first, since
 * it loads the retry limit and results URL that processHttpResponse uses for pending replies.
 * Counters bound the loop: more than six redirects, more than three success replies, a retry count
 * at the gateway's limit, or 60 polls each end it with a failure. pollCount is inherited and can
 * be zeroed by the authenticator.
 */
package cg.auth.state;

import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AppUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import app.device.state.StringUtils;
import cg.auth.payload.CgPollPayload;
import gis.auth.handler.CaptchaPollState;
import gis.auth.payload.PollUrlPayload;
import gis.message.GisUtil;
import gis.message.PreLoginMessage;
import logging.connection.ConnectionLogger;

public class CgCaptchaPollState extends CaptchaPollState {
    /**
     * Both are set by startPolling from the gateway message; maxRetries is 0 when the payload
     * carries no message.
     */
    public int maxRetries;
    public String preLoginResultsUrl;
    /**
     * Counts success replies; nothing in this class resets it, so a fourth success on the same
     * object fails with 20001 instead of posting success.
     */
    public int captchaSuccessCount = 0;

    @Override
    public void processHttpResponse(HttpResponse2 httpResponse) {
        String body = httpResponse.responseBody;

        ConnectionLogger.i(TAG, CLASS_NAME, "AP/Gateway response: ", AppUtils.getLogFilteredString(body, 1));

        GisUtil gisUtil = new GisUtil(TAG);
        PreLoginMessage msg = gisUtil.getCGInfo(body);

        // With no captcha tags, a redirect is followed unless the inherited redirectCount exceeds
        // six; for example, the seventh tagless reply gives a count of 7 and fails with 17502,
        // while an earlier one that has no redirect URL fails with 17302.
        if (msg == null) {
            // Check for a redirect or meta-refresh URL
            ++redirectCount;
            int event;
            if (redirectCount > 6) {
                ConnectionLogger.logDiagInfo(TAG, CLASS_NAME, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
                event = 17502;
            } else {
                ConnectionLogger.i(TAG, CLASS_NAME, "Captcha tags not found, looking for redirect/metarefresh URL");
                String url = gisUtil.getRedirectURL(httpResponse);
                if(!StringUtils.isNullOrEmpty(url)) {
                    // Returning here skips the failure notice, and polling continues at the
                    // redirect target.
                    super.continuePolling(url);
                    return;
                }
                ConnectionLogger.i(TAG, CLASS_NAME, "Protocol error, no redirect or metarefresh URL found");
                event = 17302;
            }
            notifyCaptchaFailure(event);
            return;
        }

        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "processCaptchaInfo: "
                + msg.toString());

        super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));

        int messageType = msg.messageType;
        int responseCode = msg.responseCode;

        // Only message type 201 is handled; any other type breaks out to the final 20001 failure,
        // while every inner case returns before reaching it.
        switch (messageType) {
            case 201:
                switch (responseCode) {
                case 105: {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                            "Captcha Failed: Server Disabled response code (105)");
                    notifyCaptchaFailure(17105);
                    return;
                }
                case 50: {
                    // Before we process the success notification, make sure we didn't receive too many
                    // redirects from the gateway.
                    if (++captchaSuccessCount <= 3) {
                        StateMachineEvent evt = new CaptchaSuccessEvt("CaptchaSuccessEvt");
                        evt.mAccumulator = mAccumulator;
                        postEvent(evt);
                        return;
                    } else {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Exceeded captcha redirects");
                        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
                        notifyCaptchaFailure(20001);
                        return;
                    }
                }
                // Logs and fails with 20001.
                case 100:
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha!!! Login Failed");
                    notifyCaptchaFailure(20001);
                    return;

                case 102: {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
                    notifyCaptchaFailure(17102);
                    return;
                }
                // Pending: fails with 20003 once the gateway's retry count reaches maxRetries,
                // which the authenticator shows as a gateway reject. Otherwise, under 60 polls it
                // requests the results URL again, except at pollCount 0, where it returns without
                // a request; at 60 or more it fails with 20002, shown as a timeout.
                case 201:
                    handleDelay(msg.delay, 4);
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Authentication: Pending");
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Retry Count = " + msg.getPreLoginRetryCount());
                    if (msg.getPreLoginRetryCount() >= maxRetries) {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Exceeded captcha max retry limit");
                        if (pollCount == 1)
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "gateway has rejected the login attempt");
                        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha max retry limit"));
                        notifyCaptchaFailure(20003);
                        return;
                    }
                    if (pollCount < 60) {
                        if(pollCount != 0)
                            super.continuePolling(preLoginResultsUrl);
                        return;
                    }

                    // captcha timed out
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha timed-out");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Captcha timed-out"));
                    notifyCaptchaFailure(20002);
                    return;
                default: {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: unhandled reponseCode", responseCode);
                    notifyCaptchaFailure(20001);
                    return;
                }
                }
        }

        // If none of the above handle the response, reply that the captcha has failed
        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Captcha Failed: unhandled messageType= ",
                        messageType, " reponseCode=", responseCode);
        notifyCaptchaFailure(20001);
    }

    /**
     * The first request goes to the payload's poll URL, which CgPollPayload sets from
     * preLoginResultsUrl; later pending replies re-poll the URL stored here from
     * getPreLoginResultsURL. The cast requires a CgPollPayload.
     */
    @Override
    public void startPolling(PollUrlPayload payload) {
        CgPollPayload cgPayload = (CgPollPayload) payload;
        maxRetries = cgPayload.cgInfo == null?0: cgPayload.cgInfo.retryLimit;
        preLoginResultsUrl = cgPayload.cgInfo == null?null: cgPayload.cgInfo.getPreLoginResultsURL();
        super.continuePolling(payload.getPollURL());
    }

    /**
     * Reports 20002, the same code as running past 60 polls, which the authenticator maps to its
     * Timeout notification.
     */
    @Override
    public void onTimeout() {
        ConnectionLogger.i(TAG, CLASS_NAME, "Timeout during captcha polling state");
        notifyCaptchaFailure(20002);
    }

    public CgCaptchaPollState(StateMachine parent) {
        super("CGCaptchaPollingState: ", parent);
    }
}
