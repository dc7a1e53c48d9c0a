/*
 * Extends the base lookup to recognise a captive-gateway reply. When the body parses as a gateway
 * message that announces a captcha page, it posts CGCaptchaLaunchEvt with that message so the
 * machine moves to captcha launch. Bodies without gateway tags go through the base LookupState
 * handling unchanged.
 */
package cg.auth.state;

import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.statemachine2.StateMachine;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.net.http.HttpResponse2;
import gis.auth.handler.LookupState;
import gis.message.GisUtil;
import gis.message.PreLoginMessage;
import logging.connection.ConnectionLogger;

/**
 * Captive Gateway lookup state
 */
public class CgLookupState extends LookupState {

    @Override
    public void processHttpResponse(HttpResponse2 httpResponse) {
        String body = httpResponse.responseBody;

        ConnectionLogger.i(TAG, "AP/Gateway response: ", AppUtils.getLogFilteredString(body, 1));

        addGisResponseDataToLoginInfoAccumulator("lookup", httpResponse);

        GisUtil gisUtil = new GisUtil(TAG);
        PreLoginMessage msg = gisUtil.getCGInfo(body);

        // The response has already been logged and added to the login-info accumulator before this
        // hand-off to the base class.
        if (msg == null) {
            super.processHttpResponse(httpResponse); // Let base class go through its usual route
            return;
        }

        int messageType;
        int responseCode;

        ConnectionLogger.i(TAG, String.format("Parsed info: %s", msg.toString()));
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));
        super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", msg.preLoginUrl));
        messageType = msg.messageType;
        responseCode = msg.responseCode;
        switch (messageType) {
            // Type 200 with code 201 launches the captcha when a page URL is present and fails
            // with 17309 when it is not; type 200 with any other code returns without posting or
            // notifying, which leaves the state as it is; any other type fails with 20001.
            case 200:
                switch (responseCode) {
                case 201:
                {
                    if (!StringUtils.isNullOrEmpty(msg.preLoginUrl)) {
                        StateMachineEvent evt = new CGCaptchaLaunchEvt(msg);
                        evt.mAccumulator = mAccumulator;
                        postEvent(evt);
                    } else {
                        notifyLookupFailure(17309);
                    }
                    return;
                }
                default:
                    return;
                }
            default:
                ConnectionLogger.e(TAG, "encountered unhandled messageType= ", messageType, " and responseCode=",
                                responseCode);
                notifyLookupFailure(20001);
                return;
        }
    }

    public CgLookupState(StateMachine parent) {
        super("CGLookupState", parent);
    }
}
