/*
 * Base of the idle, exit and authenticating states. addAuthenticationResult appends the outcome
 * code, a status string and end timestamps (GMT text and epoch milliseconds) as leaf entries to
 * the state's accumulator.
 */
package app.auth.flt1.state;

import app.device.state.Logger2;
import app.diagnostics.accumulator.LeafAccumulator;
import app.sqm2.ClientUtil;
import app.statemachine2.State;
import app.statemachine2.StateMachine;

public abstract class AuthState extends State {
    public void addAuthenticationResult(int statusCode, String connectionStatus) {
        // mAccumulator must be non-null here; the result event posted afterwards carries the same
        // accumulator.
        mAccumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(statusCode)));
        
        Logger2.info(TAG, new Object[]{"SQM_CODE: ", Integer.valueOf(statusCode)});
        mAccumulator.addChild(new LeafAccumulator("connectionStatus", connectionStatus));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }

    public AuthState(String name, StateMachine stateMachine) {
        super(name, stateMachine);
    }
}
