package app.device.state;

import app.events.EventCenter;
import app.receiver.EventListener;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMEvent;

/**
 *
 * Battery Status Monitor receives battery status updates and updates its data structures to keep the
 * current battery status and provide it for other interested clients
 *
 */
public class BatteryStatusMonitor {

	static public BatteryStatusListener listener;
	/**
	 * Single shared instance, updated in place by the listener, so every reader sees the latest
	 * values.
	 */
	static public BatteryStatus batteryStatus = new BatteryStatus();

	/**
	 *
	 * {@link BatteryStatusListener} extends from EventListener with
	 * onEvent method callback to receive {@link OMBatteryStatusEvent}
	 *
	 */
	private static class BatteryStatusListener extends EventListener {
		@Override
		public void onEvent(OMEvent omEvent) {
			// The cast throws for any other event type; init subscribes this listener only to
			// OMBatteryStatusEvent.
			OMBatteryStatusEvent btEvent = (OMBatteryStatusEvent) omEvent;

			// Update types other than the two handled here are ignored.
			if(btEvent.getUpdateType() == OMBatteryStatusEvent.UpdateType.STATUS_UPDATE) {
				batteryStatus.setBatteryHealth(btEvent.status);
				batteryStatus.batteryLevel = btEvent.level;
				batteryStatus.setChargeType(btEvent.temperature);		// AC, USB, Wireless power
				batteryStatus.charging = btEvent.isCharging();
				batteryStatus.setTemperature(btEvent.plugged);
				batteryStatus.setVoltageLevel(btEvent.health);
			} else if (btEvent.getUpdateType() ==
					OMBatteryStatusEvent.UpdateType.POWER_SAVE_MODE) {
				batteryStatus.setPowerSaveMode(btEvent.powerSaveMode);
			}
		}
	}
	/**
	 * method to create the listener and subscribe to {@link OMBatteryStatusEvent}
	 * event through {@link EventCenter}
	 */
	public static void init() {
		// Each call creates and subscribes a new listener and replaces the stored reference.
		listener = new BatteryStatusListener();
		EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class,
				listener);
        return ;
	}
}
