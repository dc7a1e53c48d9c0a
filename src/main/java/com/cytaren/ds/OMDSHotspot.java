/*
 * Holds one static Hotspot core, built under a lock, and exposes its login, disconnect, terms,
 * key, signature and identity calls, along with URL-encoded forms of the locale, model, country
 * and license strings. Construction and reinitHotspot both run HotspotInit. That method loads, or
 * generates and stores, a device id in the "hotspot" shared preferences, then builds the core from
 * device identifiers, a configuration and a pipe-separated domain list. Most other methods
 * dereference mDSHotspot, so they need that initialization to have succeeded. Results are reported
 * with the DS_ integer codes declared at the end.
 */
package com.cytaren.ds;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;


import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationEvent;

import app.device.events.DeviceInitializer;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.config.DsPreferences;
import app.events.EventCenter;
import app.location2.HotspotLocationUpdater;
import app.receiver.EventListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OMDSHotspot implements NonObfuscateable{



    /**
     * Subscribed to OMLocationEvent in HotspotInit; it copies the event's four location values
     * into this instance's location fields.
     */
    private class LocationEventListener extends EventListener{


        @Override
        public void onEvent(OMEvent event) {
            // The cast relies on the subscription being for OMLocationEvent only. The null check
            // skips a null event.
            OMLocationEvent locationEvt  = (OMLocationEvent)event;
            if(locationEvt != null){
                locationProvider = locationEvt.latitude;
                locationDetail = locationEvt.longitude;
                altitude = locationEvt.getAltitude();
                accuracy = locationEvt.getAccuracy();
            }
        }

    }

    private boolean hotspotEasywifiNetworkEnable() {
        return mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);
    }

    /**
     * Forwards the status with the static context; hotspotSetDSRegistered passes
     * DS_CONNECT_REG_COMPLETE (150).
     */
    private void hotspotSetRegistration(int registration) {
        mDSHotspot.hotspotSetRegistration(context, registration);
    }

    /**
     * Caches the LocationManager from DeviceInitializer in a static field shared by all instances.
     * It returns false when no manager is available, and otherwise reports whether the GPS
     * provider is enabled.
     */
    public static boolean isGPSProviderEnabled(Context aContext) {

        if (locationManager == null) {
            locationManager = DeviceInitializer.getInstance(aContext).getLocationManagerInstance();
        }
        boolean isGPSEnabled = false;
        if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isGPSEnabled;

    }

    public boolean hotspotAcceptTC(byte[] tc, String tcMd5) {
        return mDSHotspot.hotspotAcceptTC(tc, tcMd5);
    }

    public String hotspotCountryCode() {
        return mCountryCode;
    }

    /**
     * Any exception, including one from a null country code, yields null instead of propagating.
     */
    public String hotspotCountryCodeEncoded() {
        try {
            return URLEncoder.encode(mCountryCode, "UTF-8"); //$NON-NLS-1$
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Any exception yields DS_CONNECT_ERROR (255); otherwise the result is DS_LOGOUT_OK (20).
     */
    public int hotspotDisconnect() {
        try {
            mDSHotspot.hotspotDisconnect(false);
            // The session is reported as ended only after the core disconnect returns without
            // throwing.
            new HotspotSessionReporter(context, true).sessionEnded();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return DS_CONNECT_ERROR;
        }
        return DS_LOGOUT_OK;
    }

    public String hotspotEncKeyStr() {
        return mDSHotspot.hotspotKeyStr();
    }

    public String hotspotEncKeyStrEncoded() {
        try {
            String enc_key = hotspotEncKeyStr();
            // Newlines are removed first, because each one would otherwise be encoded as %0A. A
            // null key throws here, and the method returns null.
            enc_key = enc_key.replaceAll("\n", "");
            return URLEncoder.encode(enc_key, "UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    public long hotspotGetSequence() {
        return mDSHotspot.hotspotGetSequence();
    }

    public String hotspotGetSig() {
        return mDSHotspot.hotspotGetSig();
    }

    public String hotspotGetTC(byte[] tc, String tcMd5) {
        return mDSHotspot.hotspotGetTC(tc, tcMd5);
    }

    public String hotspotKeyStrEncoded() {
        return null;
    }

    /**
     * A locale such as "en_US" encodes unchanged, because the underscore is not escaped.
     */
    public String hotspotLocaleEncoded() {
        try {
            return URLEncoder.encode(mLocaleStr, "UTF-8");
        } catch (Exception e) {
        }
        return null;

    }

    public void hotspotLocationUpdate() {
        // Runs HotspotLocationUpdater for this instance on its own named thread, so the caller
        // returns at once.
        NamedThread thread = new NamedThread(new HotspotLocationUpdater(this), "SMC.UpdateDSLocation");
        thread.start();

    }

    public String hotspotModelEncoded() {
        try {
            return URLEncoder.encode(mModel, "UTF-8");
        } catch (Exception e) {
        }
        return null;

    }

    public String hotspotPlainKeyStr() {
        String enc_key = null;
        return enc_key;
    }

    public void hotspotSetDSRegistered() {
        hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);
    }

    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers) {
        return mDSHotspot.hotspotSetDnsServers(dnsServers);
    }

    public String hotspotSigEncoded() {
        try {
            String sigString = hotspotGetSig();
            return sigString;
        } catch (Exception e) {
        }
        return null;
    }

    public String hotspotTypeStr() {
        return mLicenseStripped;
    }

    /**
     * Encodes the hyphen-free license built in HotspotInit; a null value yields null.
     */
    public String hotspotTypeStrEncoded() {
        try {

            return URLEncoder.encode(mLicenseStripped, "UTF-8");
        } catch (Exception e) {
        }
        return null;

    }

    public void hotspotUploadLogs() {
        try {

            // Exceptions are swallowed, so a failed upload leaves no trace for the caller.
            mDSHotspot.hotspotUploadLogs();

        } catch (Exception e) {
        }

    }

    public String hotspotUuid() {
        return mDSHotspot.hotspotUuid();
    }

    public String hotspotUuidEncoded() {
        try {
            return URLEncoder.encode(hotspotUuid(), "UTF-8");
        } catch (Exception e) {
        }
        return null;

    }
private void HotspotInit(Context aContext) {
    // The whole setup runs under the static mSyncObj lock, so concurrent constructors or reinit
    // calls cannot both build a core. The locale, model, country and license fields are refreshed
    // on every call, even when the core already exists.
    synchronized (mSyncObj) {
        OMDSHotspot.context = aContext;
        // Hyphens are dropped, so "AB-CD" becomes "ABCD".
        mLicenseStripped = mLicence.replaceAll("-", "");

        Locale locale = Locale.getDefault();
        mLocaleStr = (locale != null) ? locale.toString() : null;
        mModel = Build.MODEL;

        mCountryCode = locale.getCountry();

        // Only the first successful call builds the core; later calls just log. reinitHotspot
        // clears the flag to force a rebuild.
        if (!initialized) {
            try {
                SharedPreferences aSharesPref = OMDSHotspot.context.getSharedPreferences(
                        "hotspot", 0);
                OMDSHotspot.deviceId = aSharesPref.getString("device-id", null);

                // On the first run there is no stored id. The DS registration flag is cleared so
                // registration starts over, and a new id is generated and stored.
                if (OMDSHotspot.deviceId == null) {
                    Log.i(TAG, "Device id is null so generating it");
                    DsPreferences.getInstance(aContext).setDsRegistered(false);

                    OMDSHotspot.deviceId = DeviceInfoUtil.getSecuredDeviceId(OMDSHotspot.context);

                    Context prefContext = OMDSHotspot.context;
                    String aDeviceId = OMDSHotspot.deviceId;
                    SharedPreferences aSharedPreference = prefContext.getSharedPreferences("hotspot",
                            0);
                    SharedPreferences.Editor aPreferenceEditor = aSharedPreference.edit();
                    aPreferenceEditor.putString("device-id", aDeviceId);
                    // commit() writes synchronously, so later reads of "device-id" find the new
                    // value.
                    aPreferenceEditor.commit();

                }
            } catch (Exception e) {
                // if i cannot get device id i cant do much
                Logger2.e(TAG, e.getMessage());
            }

            // Without a device id, the core is never built and initialized stays false.
            if (OMDSHotspot.deviceId != null) {

                try {
                    Logger2.i(TAG, "Deviceid :", OMDSHotspot.deviceId);
                    Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
                    identifiers.operatorName = null;
                    identifiers.deviceId = OMDSHotspot.deviceId;
                    // Produces "https|" followed by four pipe-separated domain names, one of them
                    // repeated.
                    String rootDomains = new StringBuilder().append("https|")
                            .append("dsipsw.net").append("|").append("dsipsw.net").append("|")
                            .append("dsipsl.net").append("|").append("dsipsc.net").toString();

                    Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
                    config.logUploadMode = 1;
                    config.maxGreyShade = 14;

                    mDSHotspot = new Hotspot(aContext,
                            mLicence,
                            identifiers,
                            config,
                            rootDomains,
                            false);
                    // The flag is set only after the core constructor returns without throwing.
                    initialized = true;
                    hotspotLog(TAG, "License set, deviceId: " + deviceId);
                } catch (Exception | UnsatisfiedLinkError e) {
                    // without the native core (its library is not loaded) the hotspot stays uninitialised
                    initialized = false;
                    Log.e(TAG, e.getMessage());
                    Logger2.e(TAG,e.getMessage());
                }

            } else {
                initialized = false;
                Logger2.logEx(6, TAG, "Cannot proceed: no deviceId");
            }
        } else {
            Logger2.logEx(6, TAG, "Hotspot is already initialized");
        }

        
    }
    // Runs after the lock is released, on every call and whatever the outcome, so each
    // construction or reinit subscribes one more listener.
    EventCenter.getInstance().subscribe(OMLocationEvent.class, new LocationEventListener());
}
    
    /**
     * Returns false below API 21. Otherwise it returns true when any listed 64-bit ABI, such as
     * "arm64-v8a", contains "64". An empty list gives false.
     */
    public boolean is64Bit(){
    	
    	boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    	String[] abis = Build.SUPPORTED_64_BIT_ABIS;

    	 for (String abi : abis) {
           if(abi.contains("64")) {
        	   result = true;
        	   break;
           }
		}
    }
       return result;
	}

    public boolean isHotSpotInitialized() {
        return initialized;
    }

    public void reinitHotspot(Context aContext) {
        // Clearing the flag makes HotspotInit replace the static core. The stored device id is
        // read back and reused.
        initialized = false;
        HotspotInit(aContext);
    }

    public OMDSHotspot(Context aContext) {
        HotspotInit(aContext);

    }

    public static void hotspotLog(String key, String message) {
        Logger2.logEx(4, key, message);
    }

    /**
     * The trace is written into a string and logged at level 4, the same level as Log.INFO.
     * Arguments typed as Exception pick this overload; other Throwables use the next one.
     */
    public static void hotspotLogStackTrace(String key, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Logger2.logEx(4, key, "Trace: " + sw.toString());
    }

    public static void hotspotLogStackTrace(String key, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Logger2.logEx(4, key, "Trace: " + sw.toString());
    }

    /**
     * Passes the SSID bytes as the terms data and the BSSID as the terms hash argument, and logs
     * only on success.
     */
    public boolean _acceptTC(SSID ssid) {
        boolean success = this.hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());
        if (success) {
            Logger2.logEx(4, "OM.DS.OMDSHotspot", "acceptTC succeeded");
        }
        return success;
    }

    /**
     * A null connection info gives DS_CONNECT_ERROR (255). A login needs both the SSID and the
     * BSSID to be non-null. DS_CONNECT_OK (50) is returned once the core call returns without
     * throwing, because its outcome is not inspected.
     */
    public int hotspotLogin(WifiManager wifiMgr) {
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if (wifiInfo == null) {
            Logger2.logEx(Log.ERROR, TAG, "hotspotLogin: getConnectionInfo returned null");
            return DS_CONNECT_ERROR;
        }

        if (wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
            Logger2.logEx(Log.INFO, TAG, "Calling hotspotLogin");
            SSID ssid = new SSID(wifiInfo);
            String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

            mDSHotspot.hotspotLogin(wifiInfo);

            Logger2.logEx(4, "OMDSHotspot Hotpotlogin called for ", "SSID=<" + ssid.getString() + ">");
            return DS_CONNECT_OK;
        } else {
            Logger2.logEx(4, "HotspotService", "Not doing login for null ssid or bssid");
            return DS_CONNECT_ERROR;
        }
    }

    /**
     * Shared by every instance; it stays null until HotspotInit succeeds, and methods that use it
     * throw before then.
     */
    public static Hotspot mDSHotspot;

    //Registration information
    public static final String mLicence = "YOUR-LICENSE-KEY";

    /**
     * Per-instance values set in each HotspotInit call, unlike the static locale, model and
     * initialization state.
     */
    public String mLicenseStripped;
    public static String mLocaleStr;
    public static String mModel;

    public String mCountryCode;
    public static boolean initialized = false;
    public static String deviceId;
    /**
     * Lock shared by all instances, guarding core construction.
     */
    public static Object mSyncObj = new Object();
    public static LocationManager locationManager;
    public static Context context;
    public String locationProvider = "";
    public String locationDetail = "";

    /**
     * Boxed, so it stays null until the first location event arrives.
     */
    public Double altitude;
    public float accuracy;



    private static final String TAG = "OM.DS.OMDSHotspot";

    /**
     * The codes fall into groups: logout 20, connect results 50–54, login 90 and 100, credential
     * prompts 102–106, registration 150–154, and error 255.
     */
    public static final int DS_LOGOUT_OK = 20;

    public static final int DS_ACCOUNT_EXISTS = 0;
    public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
    /**
     * Evaluates to 419.
     */
    public static final int DS_ACCOUNT_DOES_NOT_EXIST = 400 + 19;

// Connect result codes
public static final int DS_CONNECT_OK = 50;
public static final int DS_CONNECT_OK_NOTICE = 51;
public static final int DS_CONNECT_OK_NO_LOGIN = 52;
public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
public static final int DS_CONNECT_NOTICE = 54;
public static final int DS_CONNECT_ERROR = 255;		// Error connecting
public static final int DS_CONNECT_LOGIN_FAILED = 100;	//AP Login failed
public static final int DS_CONNECT_LOGIN_STARTED = 90;		//Login started

public static final int DS_CONNECT_NO_CREDENTIALS = 102;		//login with no user name and password
public static final int DS_CONNECT_NEED_USERNAME = 103;
public static final int DS_CONNECT_NEED_PASSWORD = 104;
public static final int DS_CONNECT_NEED_BOTH = 105;
public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;



public static final int DS_CONNECT_REG_COMPLETE = 150;
public static final int DS_CONNECT_REG_PENDING = 151;
public static final int DS_CONNECT_REG_UNKNOWN  = 153;
public static final int DS_CONNECT_REG_ERROR = 152;

public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;


}
