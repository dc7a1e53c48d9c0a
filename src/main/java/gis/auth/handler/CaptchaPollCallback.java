/*
 * Routes the HTTP result of one captcha poll request back to the CaptchaPollState that created it.
 * A 200 or 302 reply goes to the state's processHttpResponse. Any other status, and any transport
 * error, is recorded as an error trace and then reported through notifyCaptchaFailure with a
 * chosen code.
 */
package gis.auth.handler;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

/**
 * Response callback for entering Captcha polling
 *
 */
public class CaptchaPollCallback extends HttpResponseHandler {

    public final CaptchaPollState owner;
    public final String captchaUrl;

    /**
     * Constructor
     */
    public CaptchaPollCallback(CaptchaPollState _owner, String url) {
        this.owner = _owner;
        this.captchaUrl = url;
    }

    @Override
    public void onSuccess(HttpResponse2 httpResponse) {
        int httpCode = httpResponse.getResponseCode();
        ConnectionLogger.i(owner.TAG, "HTTP code returned(captcha polling): ", httpCode);
        // Only these two status codes count as usable; for example, a 204 takes the failure branch
        // and keeps 17001.
        if (httpCode == 200 || httpCode == 302) {
            owner.processHttpResponse(httpResponse);
        } else {
            int errorCode = 17001; //reserve value for unknown gis failure
            // Both bounds are inclusive, so 400 and 600 map to 17510, while 399 or 601 keep 17001.
            if (httpCode >= 400 && httpCode <= 600) //reserve value for gis server/gateway errors
            {
                errorCode = 17510;
            }
            ConnectionLogger.e(owner.TAG, String.format("GIS failure: HTTP code = %d", httpCode));
            owner.addErrorTrace(String.valueOf(httpResponse.getResponseCode()), httpResponse.responseBody);
            owner.notifyCaptchaFailure(errorCode);
        }
    }

    @Override
    public void onError(HttpResponse2 httpResponse) {
        int responseCode = httpResponse.getResponseCode();
        ConnectionLogger.e(owner.TAG, String.format("Captcha polling error: URL=%s HttpStatusCode=%d",
                captchaUrl, responseCode));
        // The error trace takes its text from the throwable's message, not from the response body.
        owner.addErrorTrace(String.valueOf(responseCode), httpResponse.throwable.getMessage());
        int errorCode = 17402;
        // A client response code of -4 selects 23420; every other error code reports 17402.
        if (responseCode == -4) {
            errorCode = 23420;
        }
        owner.notifyCaptchaFailure(errorCode);
    }
}
