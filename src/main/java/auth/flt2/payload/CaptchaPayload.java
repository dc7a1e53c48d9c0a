/*
 * Carries the captcha token and answer into the display state, plus the account id that
 * FLT2Authenticator fills in when the captcha is launched.
 */
package auth.flt2.payload;

import app.statemachine2.StatePayload;

public class CaptchaPayload extends StatePayload {
    public String captchaToken;
    public String captchaAnswer;

    public String accountId;

    public CaptchaPayload(String captchaToken, String captchaAnser){
        this.captchaToken = captchaToken;
        this.captchaAnswer = captchaAnser;
    }
}
