package app.device.state;

import android.os.BatteryManager;

/**
 *
  *  Battery Status Model
 *
 */
public class BatteryStatus {

	/**
	 * Constant order differs from the platform integer codes, so conversion goes through the
	 * switch below, not through ordinal values.
	 */
	public enum BatteryHealth
	{
	    BATTERY_HEALTH_UNKNOWN,
	    BATTERY_HEALTH_GOOD,
	    BATTERY_HEALTH_OVERHEAT,
	    BATTERY_HEALTH_DEAD,
	    BATTERY_HEALTH_OVER_VOLTAGE,
	    BATTERY_HEALTH_UNSPECIFIED_FAILURE,
	    BATTERY_HEALTH_COLD,
	};

	public enum PlugType
	{
	    BATTERY_PLUGGED_AC,
	    BATTERY_PLUGGED_USB,
	    BATTERY_PLUGGED_WIRELESS,
	    BATTERY_PLUGGED_STATUS_UNKNOWN
	}

	/**
	 * Zero until the first status update arrives.
	 */
	public float batteryLevel;
	public boolean charging = false;

	/**
	 *  Constructor for {@code BatteryStatus} object
	 *
	 */
	public BatteryStatus()
    {
    }

	/**
	 * receives the power save mode; the value is not kept
	 *
	 * @param powerSave	is a flag to indicate power save is enabled/disabled
	 *
	 */
	public void setPowerSaveMode(boolean powerSave)
	{
	}

	/**
	 * maps the charging type to a {@link PlugType}; the result is not kept
	 *
	 * @param chargePlug	is a device charging type
	 *
	 */
	public void setChargeType(int chargePlug)
	{
		PlugType chargeType;
		// An unplugged device reports 0, which falls to the default and maps to STATUS_UNKNOWN, as
		// does any unlisted code.
		switch(chargePlug) {
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				chargeType = PlugType.BATTERY_PLUGGED_WIRELESS;
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				chargeType = PlugType.BATTERY_PLUGGED_USB;
				break;
			case BatteryManager.BATTERY_PLUGGED_AC:
				chargeType = PlugType.BATTERY_PLUGGED_AC;
				break;
			default:
				// The mapped value is a local variable and is dropped when the method returns.
				chargeType = PlugType.BATTERY_PLUGGED_STATUS_UNKNOWN;
		}
		return;
	}


	/**
	 * receives the battery temperature; the value is not kept
	 *
	 * @param temparature	Temperature of the device battery
	 *
	 */
	public void setTemperature(int temparature)
	{
	}

	/**
	 * maps the battery health to a {@link BatteryHealth}; the result is not kept
	 *
	 * @param batteryHealth	battery health status
	 *
	 */
    public void setBatteryHealth(int batteryHealth)
    {
    	BatteryHealth health;
    	// The platform's own unknown code and any unlisted code both map to
    	// BATTERY_HEALTH_UNKNOWN.
    	switch(batteryHealth) {
	    	case BatteryManager.BATTERY_HEALTH_COLD:
	    		health = BatteryHealth.BATTERY_HEALTH_COLD ;
	    		break ;
	    	case BatteryManager.BATTERY_HEALTH_DEAD:
	    		health =  BatteryHealth.BATTERY_HEALTH_DEAD;
	    		break ;
	    	case BatteryManager.BATTERY_HEALTH_GOOD:
	    		health = BatteryHealth.BATTERY_HEALTH_GOOD;
	    		break ;
	    	case BatteryManager.BATTERY_HEALTH_OVERHEAT:
	    		health = BatteryHealth.BATTERY_HEALTH_OVERHEAT;
	    		break ;
	    	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
	    		health = BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
	    		break;
	    	case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
	    		health = BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
	    		break;
    		default:
    			// The mapped value is a local variable and is dropped when the method returns.
    			health = BatteryHealth.BATTERY_HEALTH_UNKNOWN;
    	}
        return ;
    }

	/**
	 * receives the battery voltage level; the value is not kept
	 *
	 * @param voltageLevel	Voltage level of the device battery
	 *
	 */
    public void setVoltageLevel(int voltageLevel)
    {
        return ;
    }
}
