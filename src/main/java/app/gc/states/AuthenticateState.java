/*
 * Starts a GC login from an emptied cookie store and watches GIS replies for a captcha request.
 * onEnter reads the login URL from its AuthRequestPayload, clears cookies, resets and calls
 * startLogin. processGISInfo intercepts the one message kind that asks for a captcha and posts
 * GCCaptchaLaunchEvt, leaving all other messages to GisAuthState.
 */
package app.gc.states;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.statemachine.StateMachineEvent;

import gis.auth.handler.GisAuthState;
import gis.message.GisMessage;
import gis.auth.payload.AuthRequestPayload;
import app.diagnostics.accumulator.LeafAccumulator;
import logging.connection.ConnectionLogger;
import app.statemachine2.StateMachine;
import app.device.state.StringUtils;

import java.net.HttpURLConnection;

public class AuthenticateState extends GisAuthState
{
    public AuthenticateState(StateMachine stateMachine)
    {
        super("GCAuthenticateState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        AuthRequestPayload payload = (AuthRequestPayload) this.mPayload;
        String loginUrl = payload.loginUrl;

        // Clear cookies
        CookieSyncManager.createInstance(
                this.mAppContext)
                         .sync();

        // Cookies are accepted and all existing ones removed before the login starts, so cookies
        // from an earlier session are not sent with it.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        cookieManager.setCookie(loginUrl, cookieManager.getCookie(loginUrl));

        super.reset();

        startLogin();
    }

    @Override
    public void processGISInfo(GisMessage message)
    {
        ConnectionLogger.logDiagInfoEx(TAG, "processGISInfo started with GIS Message: " +
                                            message.toString());
        int messageType = message.messageType;
        int responseCode = message.responseCode;

        // Only message type 120 with HTTP 201 Created counts as a captcha request; for example,
        // type 120 with 200 skips this block and goes straight to the superclass.
        if ((messageType == 120) &&
            (responseCode == HttpURLConnection.HTTP_CREATED))
        {

            // Waits the delay the message asks for before recording it and opening the captcha.
            sleepSeconds(message.delay);

            super.addLeafAccumulator(new LeafAccumulator("GISMessage", message.toString()));
            super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", message.redirectionUrl));

            if (!StringUtils.isNullOrEmpty(message.redirectionUrl))
            {
                // open the captcha page
                StateMachineEvent launchEvent = new GCCaptchaLaunchEvt(message);
                launchEvent.mAccumulator = mAccumulator;
                super.postEvent(launchEvent);
                // Returning here keeps the superclass from also processing the captcha message.
                return;
            }
            else
            {
                // An empty captcha URL reports failure 17309 at once, not as pending, and the
                // message still falls through to super.processGISInfo.
                notifyAuthFailure(17309, false);
            }
        }

        super.processGISInfo(message);
    }

}
