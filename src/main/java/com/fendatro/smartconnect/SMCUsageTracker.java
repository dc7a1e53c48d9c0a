package com.fendatro.smartconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import app.device.state.DeviceInfoUtil;
import app.device.state.AppUtils;

/**
 * Represents SMC usage tracking functionality.
 *
 */
@SuppressLint("NewApi")
public class SMCUsageTracker
{
    /**
	 * Returns the usage tracking state. 
	 * 
	 * <p> usage tracking is enabled by default. 
	 * However on API level 23 or above, we need permission to track usage. 
	 * Application is suggested to prompt the user to enable the
	 * usage access and phone state permission when tracking is disabled. 
	 * 
	 * @param context Application context
	 * @return {@link EnumUsageTrackingState} usage tracking state
     */
    public EnumUsageTrackingState getUsageTrackingState(Context context)
    {
    	// Below API 23 no check is made, and the state stays ENABLED.
    	EnumUsageTrackingState usageTrackingState = EnumUsageTrackingState.ENABLED;
    	
		/*
		 * check for android 6.0 and above, because the runtime permission system was introduced at api 23;
		 * check whether the usage and phone state permissions are granted
		 */
		if(DeviceInfoUtil.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M)
		{
			/*
			 * get usage permission
			 */
			if(!hasNetworkStatsPermission(context))
			{
				// Usage access is checked first. When both permissions are missing, only
				// USAGE_PERMISSION_REQUIRED is reported, and phone state is reported only once
				// usage access is granted.
				usageTrackingState = EnumUsageTrackingState.USAGE_PERMISSION_REQUIRED;
			}
			else if(!hasPhoneStatePermission(context))
		    {
		    	usageTrackingState = EnumUsageTrackingState.PHONE_STATE_PERMISSION_REQUIRED;
		    }
		}

     	return usageTrackingState;
    }
    
    /**
     * returns whether the application has access to read usage data
     * 
     */	
    public boolean hasNetworkStatsPermission(Context context)
    {
    	boolean hasPermissionFlag = false;
		// Below API 23 this always returns false.
		if(DeviceInfoUtil.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M)
		{
			//operation mode
			int mode = ((AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
			
			// MODE_DEFAULT means the app-op was not set explicitly, so the answer falls back to
			// whether PACKAGE_USAGE_STATS is granted.
			if (mode == AppOpsManager.MODE_DEFAULT) 
			{
				hasPermissionFlag = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
			} 
			else 
			{
				hasPermissionFlag = (mode == AppOpsManager.MODE_ALLOWED);
			}

		}
		return hasPermissionFlag;
    }
    

	/**
	 * returns whether the application has the phone state permission
	 * 
	 * @return true if READ_PHONE_STATE is granted
	 */
	public boolean hasPhoneStatePermission(Context context) 
	{
		// The branch depends on the app's target SDK, not the device SDK.
		int targetVersion = AppUtils.getTargetVersion(context);
		// Target SDK 23 or above uses the platform check,
		// older targets use PermissionChecker.
		if (targetVersion >= Build.VERSION_CODES.M) 
		{
			return !(context
					.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);
		} 
		else 
		{
			// PermissionChecker also takes the permission's app-op into account, which the
			// platform check alone does not for older targets.
			return !(PermissionChecker.checkSelfPermission(context,
					Manifest.permission.READ_PHONE_STATE) != PermissionChecker.PERMISSION_GRANTED);
		}
	}    
}
