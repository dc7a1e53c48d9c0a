package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Map;

/* 
 * This class is used to perform different validation checks on data that may be failing for various reasons
 * and count the failures.  The app reporting needs a hash of Strings, and the counts to be provided. 
 */

public class Validation {
	/* Debug / Tag */
	public static final String TAG = "Validation";
	
	/**
	 * Constant names are used verbatim as report keys by getStringValidationMap.
	 */
	public enum Id {
		NULL_IMEI,
		WIFI_RX_EXCESSIVE,
		WIFI_TX_EXCESSIVE,
		MOBILE_INTERFACE_NOT_PRESENT,
		MOBILE_INTERFACE_ALL_ZEROS;
	}
	
	/* Validation Map containing values and counts */
	public static Map<Id, Long> mValidationMap = new HashMap<Id, Long>();
	
	public static Map<String, Long> getStringValidationMap() {
		Map<String, Long> sMap = new HashMap<String, Long>();
		for (Map.Entry<Id, Long> m : mValidationMap.entrySet()) {
			sMap.put(m.getKey().toString(), m.getValue());
		}
		return sMap;
	}
	/* Validation Map keyed by enum; see getStringValidationMap for the String-keyed form used in reporting */
	public static Map<Id, Long> getValidationMap() {
		// Returns the live map, not a copy, so changes made through it show up in later reports.
		return mValidationMap;
	}
	/* Increments the count of times that this particular case has been observed */
	public static void incrementCounter(Id id) {
		// The logged count is the one before this failure, which is null on the first.
		Long count = mValidationMap.get(id);
		//log each error where counter is incremented
		Hotspot.hotspotLog(TAG, "Validation FAILED for " + id + " - occured " + count + " time(s) before.");
		if (count == null) {
			mValidationMap.put(id, new Long(1));
		} else {
			mValidationMap.put(id, new Long(count.longValue()+1));
		}
	}
	/* Counts a failure when the condition does not hold */
	public static void perform(Id id, boolean condition) {
		// Counts only when the condition is false; a true condition records nothing.
		if (!condition) {
			incrementCounter(id);
		} 	
	}

}
