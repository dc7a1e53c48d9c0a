package app.flt2.captcha.states;

import auth.flt2.FLT2AuthContract;
import auth.flt2.FLT2Authenticator;
import auth.flt2.payload.ValidationPayload;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.statemachine2.StateMachine;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.statemachine.StateMachineEvent;
import gis.auth.handler.GisState;
import logging.connection.ConnectionLogger;

import java.net.URLEncoder;

/**
 * The captcha was solved on the device (the local math captcha), so validation only checks that a
 * login URL came with it and builds the login request: the GIS login URL with the credentials of the
 * account. A missing URL fails with EC_CAPTCHA_FAILED.
 */
public class CaptchaValidationState extends GisState {

    public CaptchaValidationState(StateMachine owner) {
        super("FLT2CaptchaValidationState: ", owner);
    }

    @Override
    public void onEnter()
    {
        ValidationPayload payload = (ValidationPayload) mPayload;
        String loginUrl = payload.clientId;
        StateMachineEvent smEvent;
        if (StringUtils.isNullOrEmpty(loginUrl)) {
            ConnectionLogger.e(TAG, CLASS_NAME, "no login URL after captcha");
            addAuthenticationResult(FLT2AuthContract.EC_CAPTCHA_FAILED, "0");
            smEvent = new CaptchaValidationFailedEvent(FLT2AuthContract.EC_CAPTCHA_FAILED);
        } else {
            FLT2Authenticator authenticator = (FLT2Authenticator) mOwner;
            String userName = authenticator.userName == null ? "" : authenticator.userName;
            String password = authenticator.password == null ? "" : authenticator.password;
            String url = loginUrl + (loginUrl.contains("?") ? "&" : "?")
                    + "UserName=" + URLEncoder.encode(userName) + "&Password=" + URLEncoder.encode(password);
            addLeafAccumulator(new LeafAccumulator("CaptchaValidated", "1"));
            smEvent = new AuthenticationEvent(url);
        }
        smEvent.mAccumulator = mAccumulator;
        super.postEvent(smEvent);
    }
}
