package app.usage;

import app.device.state.Logger2;

/**
 * Traffic counter identifies something that generates traffic, e.g. Wi-Fi or MDS.
 * All the counters are just level values, ie. the latest level reported.
 * updateCounters function is used to update the counters with those reported
 * by latest call to API queries.
 *   
 */
public class TrafficCounter extends TrafficCounters
{
	public static String tag = "OM.TrafficCounter";
	public static String mdsLabel = "MDS";
	public static String wifiLabel = "WiFi";
	
	/**
	 * -1 marks that no reading has been taken yet. The first updateCounters call only records the
	 * level and adds nothing.
	 */
	public long lastTxBytes = -1;		// uninitialized
	public long lastRxBytes = -1;
	public String name2 = "";	//name used for logging
	public String type = "";		// interface type
	
	/**
	 * Sets the baseline without touching txBytes/rxBytes, so the next update counts only traffic
	 * after this call.
	 */
	public void setLastCounters(TrafficCounters counters)
	{
		lastTxBytes = counters.txBytes;
		lastRxBytes = counters.rxBytes;
		Logger2.verbose(tag, String.format("setLastCounters: tx/rx %d/%d", lastTxBytes, lastRxBytes));
	}

	/**
	 * This method should be called with each update of counters.
	 * If the counters decrease from one update to the next, the deltas are
	 * not accumulated; the new values only become the last values.
	 * @param counters  New counter values.
	 */
	public void updateCounters(final TrafficCounters counters)
	{
		long tx = counters.txBytes;
		long rx = counters.rxBytes;
		long delta_tx = 0;
		long delta_rx = 0;
		if (lastTxBytes != -1)
		{			
			delta_tx = tx - lastTxBytes;
			delta_rx = rx - lastRxBytes; 
			if (delta_tx == 0 && delta_rx == 0)
			{
				Logger2.verbose(tag, "No bytes changed");
			}
			else if (delta_tx < 0 || delta_rx < 0)	// bytes decreased
			{
				Logger2.verbose(tag, String.format("%s:%s counter DECREASED tx/rx %d/%d", type, name2, tx, rx));
			}
			else
			{
				// accumulate delta to base values
				txBytes += delta_tx;
				rxBytes += delta_rx;
				Logger2.verbose(tag, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d", 
						type, name2, tx, rx, delta_tx, delta_rx, txBytes, rxBytes));
			}
		}
		else
		{
			// Initializing, just save the given counters
			Logger2.verbose(tag, String.format("%s:%s INITIAL counters tx/rx %d/%d", type, name2, tx, rx));
		}
		
		// Update last values
		lastTxBytes = tx;
		lastRxBytes = rx;
	}
	
	public TrafficCounter(String type, String name)
	{
		this.type = type;	
		this.name2 = name;
	}
}
