/*
 * Collects the data the captcha validation step needs: two values fixed at construction, plus the
 * session tokens, ids and host list that FLT2Authenticator copies in when it handles the
 * validation event.
 */
package auth.flt2.payload;

import inflight.policy.AuthServicePolicy;
import app.statemachine2.StatePayload;

public class ValidationPayload extends StatePayload {
    public final String apiKey;
    public final String clientId;
    public AuthServicePolicy.Api primaryToken;
    public AuthServicePolicy.Api secondaryToken;

    public String sessionId;
    public String deviceId;
    public String[] serverHosts;
    public String clientIp;

    public ValidationPayload(String captchaRequestUrl, String captchaValidationUrl){
        // apiKey stores the captcha request URL and clientId stores the validation URL, in the
        // order they are passed to the constructor.
        this.apiKey = captchaRequestUrl;
        this.clientId = captchaValidationUrl;
    }
}
