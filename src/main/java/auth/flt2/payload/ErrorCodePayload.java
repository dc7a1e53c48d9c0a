/*
 * Holds the error code that FLT2Authenticator reports when a captcha step fails.
 */
package auth.flt2.payload;

import app.statemachine2.StatePayload;

public class ErrorCodePayload extends StatePayload {
    public final int errorCode;

    public ErrorCodePayload(int errorCode){
        this.errorCode = errorCode;
    }
}
