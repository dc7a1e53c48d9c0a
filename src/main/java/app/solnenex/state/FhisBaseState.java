package app.solnenex.state;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.solnenex.FhisAuthenticator;
import app.sqm2.ClientUtil;
import app.statemachine2.State;
import app.statemachine2.StateMachine;

/**
 * Base of the FHIS states: the owning authenticator and the diagnostic trace helpers.
 */
public abstract class FhisBaseState extends State
{
    public final FhisAuthenticator config;

    public FhisBaseState(String stateName, StateMachine stateMachine)
    {
        super(stateName, stateMachine);
        config = (FhisAuthenticator) stateMachine;
    }

    public void addErrorTrace(String code, String detail)
    {
        Accumulator errAccum = new Accumulator("ErrorTrace");
        errAccum.addChild(new LeafAccumulator("Code", code));
        errAccum.addChild(new LeafAccumulator("Detail", detail));
        addAccumulator(errAccum);
    }

    public void addAuthenticationResult(int code, String status)
    {
        addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(code)));
        addLeafAccumulator(new LeafAccumulator("connectionStatus", status));
        addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
        addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }
}
