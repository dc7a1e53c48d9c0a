package app.auth.flt2.states;

import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.diagnostics.accumulator.LeafAccumulator;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import gis.message.GisMessage;

/**
 * FLT2 lookup: the GIS lookup, but a final gateway message launches the local captcha instead of
 * the login. The captcha carries the GIS login URL on to the validation and the login request.
 */
public class LookupState extends gis.auth.handler.LookupState
{
    public LookupState(StateMachine p_context)
    {
        super("FLT2LookupState: ", p_context);
    }

    @Override
    public void processFinalResponse(GisMessage p_gisMessage, HttpResponse2 p_response)
    {
        super.addLeafAccumulator(new LeafAccumulator("loginUrl", p_gisMessage.loginUrl));
        super.addLeafAccumulator(new LeafAccumulator("locationId", p_gisMessage.accessLocation));

        StateMachineEvent evt = new CaptchaLaunchEvent(p_gisMessage.accessLocation, p_gisMessage.loginUrl);
        evt.mAccumulator = mAccumulator;
        super.postEvent(evt);
    }
}
