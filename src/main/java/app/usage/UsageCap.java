/*
 * Holds the data-usage cap settings and warning flags for the percentage thresholds.
 */
package app.usage;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;

public class UsageCap
{
	public boolean warned;
	public long capBytes;
	public int startDate;
	/**
	 * Thresholds run from 100% down to 50%, and each threshold keeps its own warned flag in
	 * preferences.
	 */
	public CapThreshold thresholds[] = {new CapThreshold(100), new CapThreshold(90), new CapThreshold(75), new CapThreshold(50) };
	public TrafficCounter counter = new TrafficCounter("MDS", "usage cap");
	public Context context;
	
	class CapThreshold
	{
		public int percent;
		public boolean warned;
		
		public CapThreshold(int percent)
		{
			this.percent = percent;
			// Each flag has its own key, e.g. percent 75 uses "UsageCapWarned75", defaulting to
			// false.
			warned = ApplicationPrefs.getInstance(context).prefs.getBoolean(String.format("UsageCapWarned%d", percent), false);
		}
		
		public void setWarned(boolean flag)
		{
			warned = flag;
			SharedPreferences.Editor editor = ApplicationPrefs.getInstance(context).prefs.edit();
			editor.putBoolean(String.format("UsageCapWarned%d", percent), flag);
			// commit saves the flag at once, so a warning already given stays recorded.
			editor.commit();
		}
	}
	
	public UsageCap(Context context)
	{
		this.context = context;
	}

	public void setParameters(boolean warned, long capBytes, long runnningTotal, int startDate)
	{
		Logger2.info("OM.UsageCap", new Object[]{String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", Boolean.toString(warned), capBytes, runnningTotal, startDate)});
		this.warned = warned;
		this.capBytes = capBytes;
		// The running total goes into the sent count and received is set to 0, so
		// counter.getTotalBytes() equals runnningTotal.
		this.counter.txBytes = runnningTotal;
		this.counter.rxBytes = 0;
		this.startDate = startDate;
	}
}
