/*
 * On entry, reads the gateway message from its launch payload and posts CGCaptchaPollEvt carrying
 * that message and the current accumulator, which the transition table routes to the poll state.
 * The cast requires the payload to be a CgLaunchPayload.
 */
package cg.auth.state;

import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.statemachine.StateMachineEvent;

import cg.auth.payload.CgLaunchPayload;
import gis.auth.handler.NamedAuthState;
import gis.message.PreLoginMessage;
import app.statemachine2.StateMachine;

public class CgCaptchaLaunchState extends NamedAuthState {
    public CgCaptchaLaunchState(StateMachine parent) {
        super("CGCaptchaLaunchState: ", parent);
    }

    @Override
    public void onEnter() {
        CgLaunchPayload payload = (CgLaunchPayload) mPayload;
        PreLoginMessage cgInfo = payload.cgInfo;

        StateMachineEvent evt = new CGCaptchaPollEvt(cgInfo);
        evt.mAccumulator = mAccumulator;
        postEvent(evt);
    }
}
