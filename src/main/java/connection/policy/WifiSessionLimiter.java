/*
 * Enforces a configured WiFi session time limit with AlarmManager. Timeout and warning settings
 * are hh:mm:ss strings; getTimeoutTime converts the timeout to milliseconds, and getAlertTime
 * turns the warning lead time into an offset from session start. startControl schedules a timeout
 * broadcast and an optional warning broadcast on the elapsed-realtime clock, and saves the timeout
 * moment in preferences so a resumed session can reuse it. cancelAlert removes both alarms.
 */
package connection.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;
import app.util.AppHelpers;

public class WifiSessionLimiter implements PolicyListener {

	public static WifiSessionLimiter instance = null;
	public Context context = null;
	public boolean enabled = false;
	public boolean scheduled = false;
	public boolean alertDismissed = false;
	public String timeoutConfig = null;
	public String alertConfig = null;
	public PendingIntent alertIntent = null;
	public PendingIntent timeoutIntent = null;
	
	 /**
	  * Returns how long after the session start the warning is due, or 0 when no warning is
	  * configured.
	  */
	 public long getAlertTime()
	 {
		 if(alertConfig == null)
		 {
			 return 0;
		 }
		 String alertTimeArray[] = alertConfig.split(":");
		 long alertTimeInMils = 0;
		 try
		 {
			 // For example, 00:05:00 becomes 300000 ms of lead time.
			 alertTimeInMils = (long) (1000 * 60 * 60 * Integer.valueOf(alertTimeArray[0])) + (1000 * 60 * Integer.valueOf(alertTimeArray[1])) +
			 						(1000 * Integer.valueOf(alertTimeArray[2])); 
			 // With a 01:30:00 timeout of 5400000 ms, the warning falls at 5400000 - 300000 =
			 // 5100000 ms.
			 alertTimeInMils = getTimeoutTime() - alertTimeInMils;
		 }
		 catch(NumberFormatException nfe)
		 {
			 Logger2.info("OM.WIFISessionLimit", new Object[]{"not a valid number formate"}); 
		 }
		 
		 return alertTimeInMils;
	 }
	 
	 /**
	  * For example, 01:30:00 becomes 3600000 + 1800000 + 0 = 5400000 ms; a missing setting gives
	  * 0.
	  */
	 public long getTimeoutTime()
	 {
		 if(timeoutConfig == null)
		 {
			 return 0;
		 }
		 long timeoutTimeInMils = 0;
		 String timeOutArray[] = timeoutConfig.split(":");
		 try
		 {
			 timeoutTimeInMils = (long) (1000 * 60 * 60 * Integer.valueOf(timeOutArray[0])) + (1000 * 60 * Integer.valueOf(timeOutArray[1])) +
			 						(1000 * Integer.valueOf(timeOutArray[2])); 
		 }
		 catch(NumberFormatException nfe)
		 {
			 Logger2.info("OM.WIFISessionLimit", new Object[]{"not a valid number formate"});
		 }
		 
		 return timeoutTimeInMils;
	 }

	/**
	 * Cancels any earlier alarms before scheduling new ones. A fresh session computes new
	 * deadlines from now, while a resumed session rebuilds them from the saved timeout.
	 */
	public void startControl(Class cls,boolean isFresh) 
	{
		Logger2.info("OM.WIFISessionLimit", new Object[]{"Wifi session started"});
		alertDismissed = false;
		cancelAlert();
		
		Intent intent = new Intent();
		if (cls != null) 
			intent.setComponent(new ComponentName(context, cls));
		intent.setAction("com.iPass.OpenMobile.util.Warning");
		// The different request codes (2 and 1) keep the two PendingIntents separate even though
		// they wrap the same intent, so one can be cancelled without the other.
		timeoutIntent = PendingIntent.getBroadcast(context, 2, intent, 0);
		alertIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
	    long timeoutInMis = getTimeoutTime();
	    long warningTimeInMils = getAlertTime();
	    // No session limit configured
	    if(timeoutInMis == 0)
	    {
	    	return;
	    }
		long sessionTimeoutTimeInMils = 0;
		long warningAlertTimeInMils = 0;
	    // The deadline is stored as an elapsed-realtime value, which matches the
	    // ELAPSED_REALTIME_WAKEUP alarms set below.
	    if(isFresh)
	    {
		    sessionTimeoutTimeInMils = SystemClock.elapsedRealtime() + timeoutInMis;
		    warningAlertTimeInMils = SystemClock.elapsedRealtime() + warningTimeInMils;
		    AppHelpers.putLongPreference(ApplicationPrefs.getInstance(this.context).prefs, "session_limit_timeout", sessionTimeoutTimeInMils);
    	}
	    else
	    {
		    sessionTimeoutTimeInMils = ApplicationPrefs.getInstance(this.context).prefs.getLong("session_limit_timeout", 0);
		    // The warning keeps the same lead before the saved deadline. With a saved deadline D
		    // and a 300000 ms lead, it fires at D - 300000.
		    warningAlertTimeInMils = sessionTimeoutTimeInMils - (getTimeoutTime() - getAlertTime());
	    	
	    }
	    Logger2.info("OM.WIFISessionLimit", new Object[]{String.format("Session time out time = %d , Session alert time = %d , Current time = %d",sessionTimeoutTimeInMils, warningAlertTimeInMils, SystemClock.elapsedRealtime())});
	    setAlarm(sessionTimeoutTimeInMils, timeoutIntent);
	    // The warning alarm is set only when a warning is configured; the timeout alarm is always
	    // set once a limit exists.
	    if(warningTimeInMils != 0)
	    {
	    	setAlarm(warningAlertTimeInMils, alertIntent);
	    }
	    scheduled = true;
	}
	
	/**
	 * Lazily creates one shared instance; the context from the first call is the one kept.
	 */
	public static WifiSessionLimiter getInstance(Context context)
	{
		if (instance == null) {
			instance = new WifiSessionLimiter(context);
		}

		return instance;
	}
	
	public WifiSessionLimiter(Context context)
	{
		this.context = context;
	}
	
	public void setWarningMessageId(String msgId)
	{
		
	}

	public void setWarntimeout(boolean isSet)
	{
		
	}
	
	/**
	 * Marks the session as not scheduled even when the alarm service is unavailable.
	 */
	public void cancelAlert() {
		Logger2.debug("OM.WIFISessionLimit", "scheduled alert canceled");
		scheduled = false;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(am != null)
		{
			if (alertIntent != null)
				am.cancel(alertIntent);
			if(timeoutIntent != null)
				am.cancel(timeoutIntent);
		}
	}

	public void setAlarm(long timeInmils, PendingIntent alarmIntentPassed)
	{
		Logger2.info("OM.WIFISessionLimit", new Object[]{"WIFISEssionController setting an alarm and alarm type"});
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(am != null)
		{
			// Cancelling first replaces any pending alarm for the same intent.
			am.cancel(alarmIntentPassed);
			// From API 23, setExactAndAllowWhileIdle lets the alarm fire exactly even while the
			// device is idle; earlier versions use plain set.
			if(Build.VERSION.SDK_INT >= 23)
			{
				//set the alarm type to elapsed real time
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInmils, alarmIntentPassed);
			}
			else
			{	    
			    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInmils, alarmIntentPassed);
			}
		}
	}

}
