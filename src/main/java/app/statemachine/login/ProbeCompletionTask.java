/*
 * Runnable that finishes a login attempt for a LoggingInState. It runs checkAmIOn with the result
 * code when asked to, then posts a disassociate whose flag is false when the probe machine is
 * aborted and true otherwise. Any exception is caught and its message logged.
 */
package app.statemachine.login;

import app.device.state.Logger2;

public class ProbeCompletionTask implements Runnable{
    public final LoggingInState probeState;
    public final boolean notifyOnComplete;
    public final int resultCode;

    public ProbeCompletionTask(LoggingInState parent, boolean notify, int code) {
        probeState = parent;
        notifyOnComplete = notify;
        resultCode = code;
    }

    @Override
    public void run() {
        try{
            if (notifyOnComplete) {
                LoggingInState.checkAmIOn(probeState, resultCode);
            }
            if (this.probeState.stateMachine != null && this.probeState.stateMachine.aborted) {
                Logger2.i(probeState.TAG, new Object[]{probeState.CLASS_NAME, "probe is aborted"});
                probeState.postDisassociate(false);
            } else {
                Logger2.i(probeState.TAG, new Object[]{probeState.CLASS_NAME, "probe is not aborted"});
                probeState.postDisassociate(true);
            }
        } catch (Exception e) {
            Logger2.e(probeState.TAG, this.probeState.CLASS_NAME, e.getMessage());
        }
    }
}
