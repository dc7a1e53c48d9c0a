/*
 * Holds a ThemisHandler and, on each broadcast, hands itself to a new CacheMaintenanceTask thread,
 * which reads the handler back through getComponent.
 */
package app.cellular.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import themis.ThemisHandler;

/**
 * Starts cache maintenance on a new thread when a broadcast is received.
 */
public class MaintenanceReceiver extends BroadcastReceiver {

    public ThemisHandler component;

    public MaintenanceReceiver(ThemisHandler component) {
        this.component = component;
    }

    public static ThemisHandler getComponent(MaintenanceReceiver receiver) {
        return receiver.component;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive returns without waiting, so the maintenance runs off the receiving thread.
        new Thread(new CacheMaintenanceTask(this)).start();
    }
}
