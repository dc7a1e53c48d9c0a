package gis.auth.handler;

import app.device.state.StringUtils;
import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

/**
 * HttpResponse callback for AmIOn periodic polls
 *
 */
public class AmIOnPollCallback extends HttpResponseHandler {

    public final CaptchaPollState owner;
    public final String pollUrl;

    /**
     * Constructor
     *
     * @param _owner Reference to the captcha polling state State
     * @param url String URL for executing polling via HTTP
     */
    public AmIOnPollCallback(CaptchaPollState _owner, String url) {
        this.owner = _owner;
        this.pollUrl = url;
    }

    @Override
    public void onSuccess(HttpResponse2 httpResponse) {
        boolean failed = true;
        String body = httpResponse.responseBody;
        // Success needs a non-empty successText contained in a non-empty body. Anything else,
        // including a missing successText, resumes captcha polling after a 4-second pause.
        if (!StringUtils.isNullOrEmpty(this.owner.amIOnConfig.expectedResponse)
                && !StringUtils.isNullOrEmpty(body)) {
            if (body.contains(this.owner.amIOnConfig.expectedResponse)) {
//consider the request successful if the response body contains the expected text
                ConnectionLogger.i(owner.TAG, "Periodic AmIOn successful! Aborting auth");
                CaptchaPollState.notifyAuthSuccess(owner, owner.toPrefixedCode(20004));
                failed = false;
            }
        }
        if (failed) {
            ConnectionLogger.i(owner.TAG, "Periodic amIOn has not provided proper results. Continuing polling");
            CaptchaPollState.restartPolling(owner, pollUrl);
        }
    }

    @Override
    public void onError(HttpResponse2 httpResponse) {
        // Transport errors are not fatal here; polling resumes in the same way as a failed check.
        ConnectionLogger.i(owner.TAG, "Periodic amIOn has not provided proper results. Continuing polling");
        CaptchaPollState.restartPolling(this.owner, pollUrl);
    }
}
