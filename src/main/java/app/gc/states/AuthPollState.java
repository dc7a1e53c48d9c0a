/*
 * Final polling stage of the captcha login. On entry it either processes a GIS message already
 * carried in its CaptchaPayload or resumes polling at the payload's poll id. Failures depend on
 * the authFailurePending flag: while it is set, handleAuthFailure only stores the error code, and
 * onTimeout later reports that stored code in place of its fixed timeout code. Both failure paths
 * post a CloseCaptchaEvent so the captcha page is told to close.
 */
package app.gc.states;

import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;

import raltalia.payload.CaptchaPayload;
import gis.auth.handler.GisAuthState;
import gis.message.GisMessage;
import logging.connection.ConnectionLogger;
import app.statemachine2.StateMachine;
import app.statemachine2.StatePayload;

public class AuthPollState extends GisAuthState
{

    public AuthPollState(StateMachine stateMachine)
    {
        super("RaltaLiaPollState: ", stateMachine);
    }

    @Override
    public void onEnter()
    {
        // Runs the inherited reset before choosing between processing a carried message and
        // polling.
        super.reset();

        GisMessage message = null;
        StatePayload pl = this.mPayload;
        if (pl != null && pl instanceof CaptchaPayload)
        {
            message = ((CaptchaPayload) pl).gisMessage;
        }
        if (message != null)
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Processing GISMessage from CaptchaPoll state");
            super.processGISInfo(message);
        }
        else
        {
            // With no carried message, the payload's pollId becomes loginResultsUrl, the address
            // that polling continues on.
            this.loginResultsUrl = ((CaptchaPayload) this.mPayload).pollId;
            super.continuePolling(this.loginResultsUrl);
        }
    }

    @Override
    public void onTimeout()
    {
        ConnectionLogger.e(TAG, CLASS_NAME, "GIS authentication timeout occurred!");

        int error = 17504;
        ConnectionLogger.i(TAG, CLASS_NAME, "Waiting for timeout after Auth error = ", authFailurePending, ", ErrorCode = ", pendingErrorCode);

        // a failure saved while waiting for the timeout takes precedence over the timeout error
        if (this.authFailurePending && pendingErrorCode != -1)
        {
            // For example, a saved code of 42 with the flag set replaces 17504 in the report,
            // while a saved -1 keeps 17504.
            error = pendingErrorCode;
        }

        notifyAuthFailure(error, this.authFailurePending);

        this.exited = true;

        ConnectionLogger.e(TAG, CLASS_NAME, "GIS authentication timeout occurred!");

        /* Force the captcha page to close */
        super.postEvent(new CloseCaptchaEvent(CaptchaState.CloseCaptchaLoginFail));

        if (this.authFailurePending)
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Will wait for state timeout. Saving ", 17504,
                               " and waiting for timeout");
            // This is stored after notifyAuthFailure above, so it does not change the report made
            // by this call.
            this.pendingErrorCode = 17504;
        }
        else
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Timeout failure already reported, ErrorCode = ", error);
        }
    }

    @Override
    public void handleAuthFailure(int errorCode)
    {
        super.postEvent(new CloseCaptchaEvent(CaptchaState.CloseCaptchaLoginFail));

        // While a failure is pending, the code is kept for onTimeout to report; otherwise it is
        // reported at once, with the page already told to close.
        if (this.authFailurePending)
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Will wait for state timeout. Saving ", errorCode,
                               " and waiting for timeout");
            this.pendingErrorCode = errorCode;
        }
        else
        {
            notifyAuthFailure(errorCode, this.authFailurePending);
        }
    }
}
