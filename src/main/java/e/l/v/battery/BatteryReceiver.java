package e.l.v.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sollevel.events.OMBatteryStatusEvent;

import app.device.events.OsEventReceiver;
import app.device.state.Logger2;

/**
 * A broadcast receiver to receive battery changes.
 */
public class BatteryReceiver extends OsEventReceiver
{
    // Minimum interval between two battery status events, in milliseconds.
    private static final long BROADCAST_BATTERY_EVENT_INTERVAL = 1800000;

    public long lastUpdateTime = 0;
    /**
     * Whether to use as one shot receiver or not.  One shot receivers are used to query battery state and then
     * unregister themselves automatically as the state is fetched.  Otherwise, for listening to battery state changes
     * permanent receivers are desired.
     */
    public boolean oneShot = false;

    /**
     * Creates a new instance of this receiver.
     *
     * @param oneShot True to treat this receiver as a one shot
     * receiver, false otherwise.
     */
    public BatteryReceiver(boolean oneShot) {
        this.oneShot = oneShot;
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(21)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            final long currentTime = SystemClock.elapsedRealtime();
            // One-shot receivers always pass, and so does the first intent (lastUpdateTime still
            // 0). Otherwise at most one event is sent per 1800000 ms (30 minutes).
            // SystemClock.elapsedRealtime keeps counting through deep sleep, so the interval still
            // holds while the device sleeps.
            if (oneShot || lastUpdateTime == 0
                || (currentTime - lastUpdateTime >= BROADCAST_BATTERY_EVENT_INTERVAL)) {

                if (oneShot) {
                    try {
                        // Unregister before doing the work, so a one-shot receiver handles only
                        // this intent. A failure here is only logged and the event is still sent.
                        context.getApplicationContext().unregisterReceiver(this);
                    }
                    catch (Exception e) {
                        Logger2.error("OM.OSBatteryReceiver", e.getMessage());
                    }
                }

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a percentage, e.g. level 45 with scale 50 gives 90.0.
                float batteryPercent = 100 * ((float)level / scale);

                String msg = "battery percent: " + batteryPercent + " isCharging: " + isCharging
                             + " status: " + status;
                Logger2.verbose("OM.OSBatteryReceiver", msg);
                int voltageLevel = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                int chargingMethod = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                Logger2.verbose("OM.OSBatteryReceiver", "voltage Level: "
                                + voltageLevel + " temperature: " + temperature);

                broadcastEvent(new OMBatteryStatusEvent(
                    isCharging, batteryPercent, status, chargingMethod, temperature, voltageLevel));

                // The timestamp only moves when an event was actually sent, so intents dropped by
                // the throttle do not push the next event further out.
                lastUpdateTime = SystemClock.elapsedRealtime();
            }
        } else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
            PowerManager pwr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            boolean isPowerSave = pwr.isPowerSaveMode();
            // Power-save changes are never throttled and carry only the power-save flag.
            broadcastEvent (new OMBatteryStatusEvent(isPowerSave));
        }
    }
}
