/*
 * Serializable pair of sent and received byte counts with a label.
 */
package app.usage;

import android.net.TrafficStats;

import app.device.state.Logger2;

import java.io.Serializable;

public class TrafficCounters implements Serializable
{
	public String name;		// e.g. "MDS"
	public long txBytes = 0;
	public long rxBytes = 0;

	public TrafficCounters()
	{
	}

	public TrafficCounters(String name, long tx, long rx)
	{
		this.name = name;
		this.txBytes = tx;
		this.rxBytes = rx;
	}

	/**
	 * Get the total bytes for counters.
	 * @return Returns the total bytes.
	 */
	public long getTotalBytes()
	{
		// E.g. tx 300 and rx 700 give 1000.
		return txBytes + rxBytes;
	}

	public void updateFromOs()
	{
		// Overwrites both counts with the device-wide totals reported by Android.
		txBytes = TrafficStats.getTotalTxBytes();
		rxBytes = TrafficStats.getTotalRxBytes();
		Logger2.verbose("OM.DataUsage", String.format("updateFromOS: tx/rx %d/%d", txBytes, rxBytes));
	}
}
