/*
 * Relay state between authentication and captcha polling: on entry it takes the GIS message from
 * its AuthenticatePayload and posts a GCCaptchaPollEvt carrying it and the current accumulator,
 * which the transition table maps to the captcha poll state.
 */
package app.gc.states;

import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.statemachine.StateMachineEvent;

import raltalia.payload.AuthenticatePayload;
import gis.auth.handler.NamedAuthState;
import gis.message.GisMessage;
import app.statemachine2.StateMachine;

public class CaptchaLaunchState extends NamedAuthState
{

    public CaptchaLaunchState(StateMachine stateMachine)
    {
        super("GCCaptchaLaunchState: ", stateMachine);
    }

    @Override
    public void onEnter()
    {
        AuthenticatePayload payload = (AuthenticatePayload) this.mPayload;
        GisMessage gisMessage = payload.gisMessage;

        StateMachineEvent pollEvent = new GCCaptchaPollEvt(gisMessage);
        pollEvent.mAccumulator = mAccumulator;
        super.postEvent(pollEvent);
    }
}
