/*
 * Completes a pending disconnect on a VpnManager. The primary state is set to DISCONNECTED, as is
 * the secondary if it was also pending, and then the controller is paused with the manager's pause
 * reason.
 */
package app.traffic;

public class DisconnectTask implements Runnable {
    public final VpnManager manager;

    public DisconnectTask(VpnManager v) {
        this.manager = v;
    }

    @Override
    public void run() {
        // If the primary state has changed since this task was scheduled, nothing happens.
        if(this.manager.primaryState != VpnManager.ConnectionState.PENDINGDISCONNECT) {
            return;
        }

        this.manager.primaryState = VpnManager.ConnectionState.DISCONNECTED;
        if(this.manager.secondaryState == VpnManager.ConnectionState.PENDINGDISCONNECT) {
            this.manager.secondaryState = VpnManager.ConnectionState.DISCONNECTED;
        }

        VpnManager.getController(this.manager).pause(VpnManager.getPauseReason(this.manager));
    }
}
