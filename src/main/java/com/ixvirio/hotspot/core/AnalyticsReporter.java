package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters and strings are stored in the "hotspotanalytics" SharedPreferences bundle. Extended
 * maps are held in memory by reference, and getJSON() merges both.
 */
public class AnalyticsReporter {

    //----------------------------------------------------------------------------------------------
    // CONSTANTS
    //----------------------------------------------------------------------------------------------

    public static final String RPT_TRIGGER_POWER = "rctpwr";
    public static final String RPT_TRIGGER_ROAMING = "rctrmg";
    public static final String RPT_TRIGGER_NO_COVERAGE = "rctcvg";
    public static final String RPT_TRIGGER_LOCATION = "rctloc";
    public static final String RPT_TRIGGER_USER_ACTIVITY = "rctua";
    public static final String RPT_TRIGGER_LOW_SIGNAL_3G = "rctls3";
    public static final String RPT_TRIGGER_LOW_SIGNAL_4G = "rctls4";
    public static final String RPT_TRIGGER_ENTERPRISE = "rctent";

    public static final String RPT_CONNECTS_POWER = "rccpwr";
    public static final String RPT_CONNECTS_ROAMING = "rccrmg";
    public static final String RPT_CONNECTS_NO_COVERAGE = "rcccvg";
    public static final String RPT_CONNECTS_LOCATION = "rccloc";
    public static final String RPT_CONNECTS_USER_ACTIVITY = "rccua";
    public static final String RPT_CONNECTS_LOW_SIGNAL = "rcclsg";

    public static final String RPT_TRIGGER_DISABLE_POWER = "rcdpwr";
    public static final String RPT_TRIGGER_DISABLE_ROAMING = "rcdrmg";
    public static final String RPT_TRIGGER_DISABLE_NO_COVERAGE = "rcdcvg";
    public static final String RPT_TRIGGER_DISABLE_LOCATION = "rcdloc";
    public static final String RPT_TRIGGER_DISABLE_USER_ACTIVITY = "rcdua";
    public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_3G = "rcdls3";
    public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_4G = "rcdls4";
    public static final String RPT_TRIGGER_DISABLE_ENTERPRISE = "rcdent";

    public static final String RPT_LTE_MINS_NONE = "ltemn";
    public static final String RPT_LTE_MINS_BASIC = "ltemb";
    public static final String RPT_LTE_MINS_DECENT = "ltemd";
    public static final String RPT_LTE_MINS_GOOD = "ltemg";

    // Radio & payload metrics
    public static final String RPT_WIFI_SECURE_CONNECTION_COUNT = "srsct";
    public static final String RPT_WIFI_OPEN_CONNECTION_COUNT = "sroct";
    public static final String RPT_WIFI_SECURE_TX = "srstx";
    public static final String RPT_WIFI_OPEN_TX = "srotx";
    public static final String RPT_WIFI_SECURE_RX = "srsrx";
    public static final String RPT_WIFI_OPEN_RX = "srorx";
    public static final String RPT_MOB_TX = "srmutx";
    public static final String RPT_MOB_RX = "srmurx";
    public static final String RPT_4G_TX = "srm4tx";
    public static final String RPT_4G_RX = "srm4rx";
    public static final String RPT_3G_TX = "srm3tx";
    public static final String RPT_3G_RX = "srm3rx";

    // User behaviour
    public static final String RPT_WIFI_USER_ENABLE_COUNT = "rcuect";
    public static final String RPT_WIFI_USER_DISABLE_COUNT = "rcudct";

    // Connection prefs
    public static final String RPT_CONNECTION_PREFERENCE = "cpref";

    // Network QoS
    public static final String RPT_QOS_TEST_COUNT_WIFI = "qosw";
    public static final String RPT_QOS_TEST_COUNT_MOBILE = "qosm";

    public static final String RPT_HND_CONNECTIONS_COUNT = "ndccnt";

    // Terms of Service Consent
    public static final String RPT_TOS_EVENT = "tos";

    // Notification manager states
    public static final String RPT_HND_NOTIFICATIONS_SHOWN = "ndnts";
    public static final String RPT_HND_NOTIFICATIONS_YES = "ndnty";
    public static final String RPT_HND_NOTIFICATIONS_NO = "ndntn";
    public static final String RPT_HND_NOTIFICATIONS_LATER = "ndntl";
    public static final String RPT_HND_NOTIFICATIONS_TAPPED = "ndntt";

    // Connection history size stats
    public static final String RPT_CONNECTION_HISTORY_CAPACITY = "hscap";
    public static final String RPT_CONNECTION_HISTORY_SECURE_CAPACITY = "hsscap";

    // Android Version
    public static final String RPT_ANDROID_VERSION = "android";

    // Network network settings
    public static final String RPT_SETTINGS = "settings";

    // Hotspot Mode
    public static final String RPT_MODE = "mode";

    public static final String RPT_SECONDS_SINCE_LAST_REPORT = "rdiff";

    //----------------------------------------------------------------------------------------------
    // FIELDS
    //----------------------------------------------------------------------------------------------

	public static final String TAG = "HotspotAnalyticsReporter";

	public JSONObject mJson = null;
	public Context mContext = null;                              /// Application context.
	public  static final String ANALYTICS_BUNDLE = "hotspotanalytics"; /// Name of shared preferences bundle to stored analytics
	public Map<String,Map> mExtendedAnalytics;                   /// Additional JSON objects (map) to be included with core analytics

	//----------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	//----------------------------------------------------------------------------------------------
	public AnalyticsReporter(Context context)
	{
		mContext = context;
		mExtendedAnalytics = new HashMap<>();

		// Validation.mValidationMap is registered by reference, so its entries are reported as
		// "val_<key>" and clear() also empties it.
		extendAnalytics("val", Validation.mValidationMap);
	}

	//----------------------------------------------------------------------------------------------
	// METHODS
	//----------------------------------------------------------------------------------------------

	/** Increment value in collection.
	 * 
	 * @param key Key to value to be incremented
	 * @return Updated value.
	 */
	public long incValue(String key)
	{
        // A missing key reads as 0, so the first increment stores 1.
        return setValue(key, getValue(key) + 1);
	}

    /** Incrementvalue in collection.
     *
     * @param key Key to value to be incremented
     * @param val Value to be incremented by.
     * @return Updated value.
     */
    public long incValue(String key, long val)
    {
        return setValue(key, getValue(key) + val);
    }

	/** Append a string value to a collection value
	 * 
	 * @param key Key to string value to be appended to.
	 * @param value Value to be appended
	 * @return Updated value.
	 */
	public String appendValue(String key, String value)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		String updated;
		
    	// Every write uses commit(), which writes synchronously, so the value is stored before
    	// this method returns.
    	prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE,Context.MODE_PRIVATE);
    	editor = prefs.edit();
    	// A missing key starts from "". No separator is added between appended values.
    	updated = prefs.getString(key,"");
    	updated += value;
    	editor.putString(key, updated);
    	editor.commit();

    	return updated;
	}

	/** Get a collection value 
	 * 
	 * @param key Key of value to be returned
	 * @return Value
	 */
	public long getValue(String key)
	{
		// A missing key returns 0. A key stored as a String, such as "settings", makes getLong
		// throw ClassCastException.
		return mContext.getSharedPreferences(ANALYTICS_BUNDLE,Context.MODE_PRIVATE).getLong(key, 0);
	}

	/** Set a collection value 
	 * 
	 * @param key Key to value to be set
	 * @param value New value
	 * @return Newly set value.
	 */
	public long setValue(String key, long value)
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences(ANALYTICS_BUNDLE,Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
		return value;
	}
	
	/**
	 * Sets each given key to zero unless it is already present.
	 */
    public void setToZeroIfNotPresent(String... keys) {
		// All keys are written in one commit. Keys that already exist keep their values, so only
		// absent counters show up as 0 in the JSON.
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE,Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	for (String key : keys) {
            if (!prefs.contains(key)) {
                editor.putLong(key, 0);
            }
        }
    	editor.commit();
	}

    public void settingPressed(String settingCode, boolean enabled) {
        SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // "settings" is the same key as RPT_SETTINGS. Each entry has the form <sign><code>, for
        // example "+H,-h,".
        String reportData = prefs.getString("settings", "");
        StringBuilder newString = new StringBuilder(reportData);
        int stateChar = (enabled) ? '+' : '-';
        // Worked example: "+H,-h," with code "h" gives index 4, and index - 1 = 3 holds '-', which
        // becomes '+'. The search is case-sensitive and uses the first match.
        int index = reportData.indexOf(settingCode);
        if (index != -1)
        {
            // Example settings string:
            //      +H,-h,+l,+u,
            // Summary format is:
            //      <operator><setting><separator>
            newString.setCharAt(index - 1, (char) stateChar);
        }
        else
        {
            newString.append( (char) stateChar );
            newString.append(settingCode);
            newString.append(",");
        }
        editor.putString("settings", newString.toString());
        editor.commit();
    }

	/** Reset all collection data */
	public void clear()
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences(ANALYTICS_BUNDLE,Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

        // These are the maps passed to extendAnalytics(), so their owners see them emptied as
        // well.
        for (Map.Entry<String, Map> dataset: mExtendedAnalytics.entrySet())
        {
            dataset.getValue().clear();
        }
	}

	/** Add an extended set of attributes to the JSON output
	 * 
	 * @param category Name of category to appear in JSON (ensure no duplicates)
	 * @param data Map of key-value mapping
	 */
	public void extendAnalytics(String category, Map data)
	{
		// Registering the same category again replaces the earlier map.
		mExtendedAnalytics.put(category,data);
	}
	
	/** Get encoded JSON data from collection */
	public String getJSON()
	{
    	SharedPreferences prefs;
        prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        Map<String, ?> data = prefs.getAll();
        JSONObject report = new JSONObject();
        try 
        {
        	// Add core analytics items
			for (Map.Entry<String, ?> entry : data.entrySet()) 
			{
				// Core preference values are added first.
				report.put(entry.getKey(), entry.getValue());
			}
			
			// Add the 'Extended Analytics' attributes
			for (Map.Entry<String, Map> category : mExtendedAnalytics.entrySet()) 
			{
			    // Extended keys are added as "<category>_<key>". A name that matches a core key
			    // overwrites the core value. A null value removes the key instead of adding it.
			    for (Map.Entry<Object, Object> item: (Set<Map.Entry>)category.getValue().entrySet()) 
			    {
			        report.put(category.getKey().toString() + "_" + item.getKey().toString(), item.getValue());
			    }
			}
        }
        catch (JSONException e) 
        {
        	// Any JSONException discards the whole report and returns null rather than partial
        	// JSON.
        	return null;
        }

        return report.toString();
	}
}
