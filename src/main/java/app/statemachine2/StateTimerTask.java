/*
 * A java.util.TimerTask that runs on the Timer's own thread when the delay expires. It hands the
 * timeout's state to the machine, which calls that state's onTimeout.
 */
package app.statemachine2;

import java.util.TimerTask;

public class StateTimerTask extends TimerTask {

    public final StateMachine machine;
    public final StateTimeout timeout;

    public StateTimerTask(StateMachine machine, StateTimeout timeout) {
        this.machine = machine;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        machine.onStateTimer(timeout.state);
    }
}
