/*
 * Wraps a native hotspot library that is loaded when the class initializes. The constructor calls
 * nativeHotspotInit and keeps the returned handle, and nearly every instance method passes that
 * handle to one native call. Login, logout, registration and network tests each start a new
 * thread. Each reports its start and its outcome as a local broadcast restricted to the app's own
 * package. Result codes that carry a notice trigger processNotifications, which reads a bit mask
 * and turns it into further broadcasts, log uploads, a config update or a template refresh. Most
 * native work is serialized on the static syncObj monitor, which all instances share.
 */
package com.ixvirio.hotspot.core;

import app.resources2.BoolResIds;
import app.resources2.StringResIds;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppHelpers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the native handle and per-instance settings, but the Context, device id, user agent and
 * logging flag are static, so the most recently constructed instance sets them for every instance.
 */
public class Hotspot {

    /**
     * Set by the constructor from DeviceIdentifiers.deviceId before the native library is
     * initialized; read back through deviceId().
     */
    public static String deviceId;
    public static String wifiMac;
    /**
     * Monitor shared by all instances. Most wrappers hold it around their native call, so the
     * login, logout, registration and test-network threads run one at a time with the other
     * synchronized calls. It is reentrant, so processNotifications can call doConfigUpdate while a
     * caller already holds it.
     */
    public static final Object syncObj = new Object();
    /**
     * Assigned by every constructor call. getLinkSecurity returns UNKNOWN while it is null, but
     * instance methods and the worker threads dereference it directly, so an instance must be
     * constructed before they run.
     */
    public static Context sContext = null;
    public static Object syncObject() { return syncObj; }

    public static final String TAG = "Hotspot";

    /**
     * Actions for the local broadcasts sent through LocalBroadcastManager. Each intent is given
     * the app's package. Receivers must match the string values, not the constant names; for
     * example LOGOUT_SUCCESSFUL carries the text LOGOUT_COMPLETED.
     */
    public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";
    public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";
    public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
    public static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public static final String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";
    public static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
    public static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
    public static final String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";
    public static final String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
    public static final String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public static final String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";
    public static final String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";
    public static final String ACTION_SERVER_REGISTER_NOTIFY = "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";
    public static final String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";
    public static final String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";
    public static final String ACTION_REGISTRATION_CHANGE = "com.ixvirio.hotspot.REGISTRATION_CHANGE";
    public static final String ACTION_PASSIVE_MODE_CHANGE = "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
    public static final String ACTION_POLICY_POLL_PERIOD_CHANGE = "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";
    public static final String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
    public static final String ACTION_RSSI_LIMITS_CHANGE = "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
    public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
    public static final String ACTION_ENABLE_DISABLE_CHANGE = "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
    public static final String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";
    public static final String ACTION_DEVICE_PROPERTIES_UPDATE = "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";


    /**
     * Result codes returned by the native login, test and report calls. hotspotLogin and
     * hotspotTestNetwork switch on them to choose which broadcast to send.
     */
    public static final int DS_CONNECT_OK = 50;
    public static final int DS_CONNECT_OK_NOTICE = 51;
    public static final int DS_CONNECT_OK_NO_LOGIN = 52;
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
    public static final int DS_CONNECT_NOTICE = 54;
    /**
     * N_ERROR is a whole-value sentinel. The remaining N_ values are single-bit flags tested with
     * & in processNotifications. Because -1 has every bit set, it is compared for equality before
     * any mask test; otherwise -1 & 0x0001 would be nonzero and every branch would fire.
     */
    public static final int DS_CONNECT_N_ERROR = -1;
    public static final int DS_CONNECT_N_REGISTER = 0x0001;
    public static final int DS_CONNECT_N_MESSAGE = 0x0004;
    public static final int DS_CONNECT_N_SOFTWARE = 0x0008;
    public static final int DS_CONNECT_N_CORE_LOG = 0x0020;
    public static final int DS_CONNECT_N_CONFIG = 0x0040;
    public static final int DS_CONNECT_N_LOCAL_TEMPLATES = 0x0800;
    public static final int DS_CONNECT_ALIVE = 10;
    public static final int DS_CONNECT_ALIVE_NOTICE = 11;
    public static final int DS_CONNECT_NOT_ALIVE = 20;
    public static final int DS_CONNECT_LOGIN_FAILED = 100;
    public static final int DS_CONNECT_NO_CREDENTIALS = 102;
    public static final int DS_CONNECT_NEED_USERNAME = 103;
    public static final int DS_CONNECT_NEED_PASSWORD = 104;
    public static final int DS_CONNECT_NEED_BOTH = 105;
    public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
    public static final int DS_CONNECT_BLACKLISTED = 107;
    public static final int DS_CONNECT_ERROR = 255;

    /*
     * Registration states
     */
    public static final int DS_CONNECT_REG_COMPLETE = 150;
    /**
     * nativeHotspotRegisterDevice returns these. hotspotRegister and hotspotSetRegistration map
     * 150 and 151 to stored strings and every other value to unknown.
     */
    public static final int DS_CONNECT_REG_PENDING = 151;
    public static final int DS_CONNECT_REG_ERROR = 152;
    public static final int DS_CONNECT_REG_UNKNOWN = 153;
    public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;

    /**
     * Registration strings persisted under SETTINGS_REGISTRATION_STATUS. The constructor maps them
     * back: "pending" becomes 151, "complete" becomes 150, and any other stored text becomes 153.
     */
    public static final String REGISTRATION_PENDING = "pending";
    public static final String REGISTRATION_COMPLETE = "complete";
    public static final String REGISTRATION_UNKNOWN = "unknown";

    /**
     * Keys inside the SETTINGS_BUNDLE SharedPreferences file, which every preference read and
     * write in this class opens in private mode.
     */
    public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
    public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";

    public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";

    /**
     * Declared here as a key name only; nothing in this class reads or writes it.
     */
    public static final String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";

    /**
     * Holds the native library state string written by hotspotSaveState and passed back to
     * nativeHotspotInit by the constructor, so the native state carries over between process
     * starts.
     */
    public static final String SETTINGS_LIBRARY_STATE = "library-state";

    public static final String SETTINGS_BUNDLE = "hotspot";

    public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";

    /* Link security states */

    public static final int UNSECURE = 0;
    /**
     * Values returned by getLinkSecurity. DISCONNECTED means isWifiConnected rejected the current
     * WifiInfo, and UNKNOWN covers both missing services and a connected network that does not
     * appear in the scan results.
     */
    public static final int SECURE = 1;
    public static final int DISCONNECTED = 2;
    public static final int UNKNOWN = 3;

    /* Public network provider categories */

    public static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;

    /* Public network security categories */

    public static final int WIFI_NETWORK_SECURITY_OPEN = 0;
    /**
     * Security categories printed by WiFiNetwork.toString. Any value outside 0 to 2 prints as
     * OTHER, the same as 3.
     */
    public static final int WIFI_NETWORK_SECURITY_WEP = 1;
    public static final int WIFI_NETWORK_SECURITY_WPA = 2;
    public static final int WIFI_NETWORK_SECURITY_OTHER = 3;

    /*
     * Public network connection status categories WIFI_NETWORK_CONNECT_UNKNOWN
     * Connection status unknown - more data is required. WIFI_NETWORK_CONNECT_AVAIL
     * Connection available. WIFI_NETWORK_CONNECT_PORTAL User must connect to sign-in
     * portal. WIFI_NETWORK_CONNECT_WITH_TERMS User must accept terms of service. WIFI_NETWORK_CONNECT_UNAVAIL
     * Connection not available.
     */

    public static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
    /**
     * Status values stored in WiFiNetwork.mStatus. toString prints any value outside 0 to 4 as
     * UNKNOWN, the same as 0.
     */
    public static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
    public static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
    public static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
    public static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;
    /**
     * Values for CoreConfiguration.logUploadMode. Only ALWAYS changes behavior here: it makes
     * uploadLogsToServerIfRequired upload even when neither force nor the stored pending flag is
     * set.
     */
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;
    public static final String SETTINGS_UPLOAD_LOGS_SERVER = "upload-logs-server";
    /**
     * Filled once by the first constructor that gets a nonzero native handle, and null before
     * that. userAgent() and hotspotGetUserAgent both read it.
     */
    public static String USER_AGENT = null;

    static {
        // Runs once, at class initialization. A load failure is only logged, so the class still
        // loads, but the first later native call throws UnsatisfiedLinkError. The INFO line
        // reaches the native log right after loading; it does not reach logcat, because
        // sLoggingEnabled is still false at this point.
        try {
            System.loadLibrary("ixvirio-jni");
            hotspotLog(TAG, Log.INFO, "Loading shared library from library path");
        } catch (UnsatisfiedLinkError e) {
            Log.wtf(TAG, "Failed to load native library", e);
        }
    }

    /**
     * Overwritten from a boolean resource in each constructor. It gates only logcat output; native
     * log forwarding in hotspotLog depends on the level instead.
     */
    public static boolean sLoggingEnabled = false;

    /**
     * Name of the asset opened by hotspotKeyStr to read the RSA public key.
     */
    public String PUBLIC_KEY_NAME = "key4keystr";
    /**
     * Zero until the constructor's native init returns. A zero result makes the constructor throw,
     * so a fully constructed instance holds a nonzero handle.
     */
    public long nativeHandle = 0;
    /**
     * When true, processNotifications skips the re-register broadcast for the REGISTER flag. The
     * constructor sets it to the inverse of autoRegister.
     */
    public boolean mDoNotRegister = false;

    /**
     * Policy values kept on the Java side. The default maxGreyShade of -1 is what
     * nativeHotspotInit receives when no config is given, and logUploadMode defaults to
     * ON_CLIENT_ERROR, which does not force uploads.
     */
    public static class CoreConfiguration {
        public int maxGreyShade;
        public int logUploadMode;

        public CoreConfiguration() {
            maxGreyShade = -1;
            logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;
        }
    }

    /**
     * Plain holder for one network. The SSID is stored hex-encoded: getHexSsid returns the stored
     * text, while getSsid decodes it through CoreUtils.unhexString.
     */
    public static class WiFiNetwork {
        public String mBssid;
        public String mSsid;
        public int mSecure;
        public int mProviderId;
        public String getBssid() {
            return mBssid;
        }
        public int getSecure() {
            return mSecure;
        }
        public int getStatus() {
            return mStatus;
        }
        public void setStatus(int status) {
            mStatus = status;
        }

        public String getHexSsid() {
            return mSsid;
        }

        public String getSsid() {
            return CoreUtils.unhexString(mSsid);
        }

        public void setHexSsid(String ssid) {
            mSsid = ssid;
        }

        public void setBssid(String bssid) {
            mBssid = bssid;
        }
        public void setProviderId(int provider_id) {
            mProviderId = provider_id;
        }
        public void setSecure(int secure) {
            mSecure = secure;
        }
        public int mStatus;

        public WiFiNetwork() {
        }

        /**
         * Builds a one-line description for logs. It prints the stored hex SSID rather than the
         * decoded one, then the BSSID, the security and status labels and the provider id.
         */
        public String toString() {
            String description;

            description = "ssid=" + mSsid;
            description += " bssid=" + mBssid;
            switch (mSecure) {
            case WIFI_NETWORK_SECURITY_OPEN:
                description += " secure=OPEN";
                break;
            case WIFI_NETWORK_SECURITY_WEP:
                description += " secure=WEP";
                break;
            case WIFI_NETWORK_SECURITY_WPA:
                description += " secure=WPA";
                break;
            default:
                description += " secure=OTHER";
                break;
            }

            switch (mStatus) {
            case WIFI_NETWORK_CONNECT_UNKNOWN:
                description += " status=UNKNOWN";
                break;

            case WIFI_NETWORK_CONNECT_AVAIL:
                description += " status=AVAIL";
                break;

            case WIFI_NETWORK_CONNECT_PORTAL:
                description += " status=PORTAL";
                break;

            case WIFI_NETWORK_CONNECT_WITH_TERMS:
                description += " status=WITH_TERMS";
                break;

            case WIFI_NETWORK_CONNECT_UNAVAIL:
                description += " status=UNAVAIL";
                break;
            default:
                description += " status=UNKNOWN";
                break;
            }

            description += " providerId=" + mProviderId;
            return description;
        }
    }

    /**
     * Device details arrive as two parallel arrays matched by index, so keys[i] names vals[i].
     * registered is one of the DS_CONNECT_REG codes and state is the string saved by
     * hotspotSaveState, or null.
     */
    private native long nativeHotspotInit(String swkey, String cache_dir, String did,
            int registered, String[] keys, String[] vals, Object context, String locale,
            String state, int mGreyShade, String apicode, boolean allowOvercap);
    /**
     * Called only from hotspotDeinit, under both syncObj and the class lock.
     */
    private native void nativeHotspotDeinit(long handle);
    public static native String nativeHotspotVersion();
    public static native String nativeHotspotWPAPSK(String ssid, String passphrase);
    /**
     * Ping statistics accessors read back by the hotspotGetPing methods. Only the average is
     * range-checked on the Java side.
     */
    private native int nativeHotspotGetPingNpings(long handle);
    private native double nativeHotspotGetPingAvg(long handle);
    private native double nativeHotspotGetPingStddev(long handle);
    private native EchoResults nativeHotspotPingTest(long handle, String phone, int count,
            int sleeptime, boolean large_packets, int icmp_timeout);
    private native int nativeHotspotGetPingNsuccess(long handle);
    private native double nativeHotspotGetQosLinkScore(long handle, int potential_score);
    private native double nativeHotspotGetQosScore(long handle, double downlink_bandwidth,
            double downlink_latency, double downlink_jitter, double downlink_packet_loss,
            double uplink_bandwidth);
    private native double nativeHotspotGetQosScoreV2(long handle, double ping_avg,
            double no_ping_ratio);
    /**
     * Network-specific calls take the SSID as raw bytes from SSID.getBytes and the BSSID as a
     * string, which callers pass through CoreUtils.stripBssid first.
     */
    private native boolean nativeHotspotAcceptTC(long handle, byte[] ssid, String bssid);
    private native int nativeHotspotLogin(long handle, byte[] ssid, String bssid);
    private native void nativeSetPassiveMode(long handle, boolean passive_mode);
    private native String nativeHotspotHotspotMessage(long handle);
    private native int nativeHotspotConfigUpdate(long handle);
    private native String nativeHotspotSoftwareUpdateURL(long handle);
    private native String nativeHotspotMessage(long handle);
    private native String nativeHotspotMessageURL(long handle);
    /**
     * Static, so it is usable from the static logging helpers without a handle; it still requires
     * the library from the static initializer.
     */
    public static native void nativeHotspotLog(String str);
    private native void nativeHotspotSetRegistration(long handle, int reg);
    private native int nativeHotspotRegisterDevice(long handle, boolean force);
    private native int nativeHotspotTestNetwork(long handle, byte[] ssid, String bssid);
    /**
     * Wrapped by hotspotAggregateReport, which runs processNotifications when the result is
     * DS_CONNECT_ALIVE_NOTICE.
     */
    private native int nativeHotspotAggregateReport(long handle, boolean wait_reason);
    private native int nativeHotspotLogout(long handle);
    private native boolean nativeHotspotCanLogout(long handle);
    private native boolean nativeHotspotConnectivityExists(long handle, String host);
    private native int nativeHotspotLogUpload(long handle);
    private native void nativeHotspotLogClear(long handle);
    private native long nativeHotspotGetSequence(long handle);
    private native String nativeHotspotGetLibraryState(long handle);
    private native String nativeHotspotGetTC(long handle, byte[] ssid, String bssid);
    private native String nativeHotspotGetPostLoginMessage(long handle, byte[] ssid, String bssid);
    private native String nativeHotspotGetPostLoginMessageAlways(long handle, byte[] ssid,
            String bssid);
    /**
     * Called from processNotifications for the LOCAL_TEMPLATES flag; its boolean result is
     * discarded there.
     */
    private native boolean nativeHotspotUpdateTemplates(long handle);
    private native String nativeHotspotKeyStr(long handle);
    private native String nativeHotspotRegUrl(long handle);
    private native String nativeHotspotUuid(long handle);
    private native int nativeHotspotAccountExists(long handle, String username, String password);
    private native int nativeHotspotAccountCreate(long handle, String username, String password,
            boolean force);
    private native int nativeHotspotAccountEdit(long handle, int enabled);
    private native boolean nativeHotspotAccountAddDevice(long handle);
    private native boolean nativeHotspotAccountAddVpn(long handle, String username, String password);
    private native boolean nativeHotspotCredentialAdd(long handle, int id, String username, String password);
    private native boolean nativeHotspotCredentialDelete(long handle, int id);
    private native boolean nativeHotspotCredentialEdit(long handle, int id, String username, String password);
    private native boolean nativeHotspotCommunityMessageEnable(long handle);
    private native boolean nativeHotspotCommunityMessageDisable(long handle);
    private native boolean nativeHotspotCommunityMessageIsEnabled(long handle);
    private native String nativeHotspotGetSig(long handle);
    private native String nativeHotspotGetUserCode(long handle);
    private native boolean nativeHotspotMapIsBroken(long handle);
    private native void nativeHotspotDisconnect(long handle, boolean pauseOnly);

    private native boolean nativeHotspotEasywifiNetworkEnable(long handle, int enable, boolean force);
    /**
     * Declared as Object[]. hotspotGetWifi casts the result to GetWifiResult[], which succeeds
     * only if the native side creates an array of that component type; otherwise the cast throws
     * ClassCastException.
     */
    private native Object[] nativeHotspotGetWifi(long handle, double latitude, double longitude);
    private native boolean nativeHotspotLocationAPUpdate(long handle, double latitude, double longitude,
            double altitude, float accuracy, int source, boolean indoor,  byte[] ssid, String bssid);
    private native void nativeHotspotLocationLogUpload(long handle);

    private native void nativeHotspotLocationUpdate(long handle, double latitude, double longitude,
            double altitude, float accuracy, String method, byte[] ssid, String bssid);
    /**
     * Returns the pending-notification bit mask, or DS_CONNECT_N_ERROR, that processNotifications
     * decodes.
     */
    private native int nativeHotspotNotifications(long handle);
    private native int nativeHotspotQoSReport(long handle, byte[] ssid, String bssid, String report);
    private native void nativeSetMaxGreyShade(long handle, int grey_shade);
    /**
     * Takes no handle and receives IPv4 addresses packed into ints by ipAddress; 0 fills an unused
     * slot.
     */
    private native boolean nativeHotspotSetDnsServers(int address1, int address2);
    public static native void nativeHotspotSetLogFileName(String name);
    /**
     * Builds "simName/networkName [simCode/networkCode]" from TelephonyManager. For example, names
     * X and Y with codes 123 and 456 give "X/Y [123/456]". Any exception, or a missing service,
     * leaves the "unknown/unknown [0/0]" default in place.
     */
    public String getNetworkOperatorName(Context context) {
        String name = "unknown/unknown [0/0]";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                name = String.format("%s/%s [%s/%s]", tm.getSimOperatorName(), tm
                        .getNetworkOperatorName(), tm.getSimOperator(), tm
                        .getNetworkOperator());
            }
        } catch (Exception e) {
        }
        hotspotLog(TAG, "operator name = " + name);
        return name;
    }

    /**
     * compareAndSet clears the failure flag atomically, so only one caller retries after a failed
     * update, using the config passed here. With no recorded failure it returns true without
     * contacting the native layer.
     */
    private Boolean doConfigUpdateOnFailure(CoreConfiguration config) {
        if (mConfigUpdateFailed.compareAndSet(true, false)) {
            return doConfigUpdate(config);
        }
        return true;
    }

    /**
     * A null config returns true at once and leaves both the stored config and the native side
     * untouched. Otherwise the config replaces mCoreConfiguration before the native call, so the
     * stored config changes even if the update then fails.
     */
    public Boolean doConfigUpdate(CoreConfiguration hotspotPolicyConfig) {

        synchronized (syncObject()) {
        hotspotLog(TAG, "doConfigUpdate called");
        if (hotspotPolicyConfig != null) {
            mCoreConfiguration = hotspotPolicyConfig;
        } else {
            return true;
        }

        // get broadcastSender first, then doConfigUpdate, then send broadcast
        LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
        // A negative result means failure. Zero and positive results both count as success and
        // produce the ACTION_CONFIG_UPDATE broadcast.
        int config = nativeHotspotConfigUpdate(nativeHandle);
        if (config >= 0) {
            Intent intent = new Intent(ACTION_CONFIG_UPDATE);
            intent.setPackage(sContext.getPackageName());
            broadcastSender.sendBroadcast(intent);
        } else {
            hotspotLog(TAG, "doConfigUpdate failed");
            // Recorded so that the next doConfigUpdateOnFailure call retries once.
            mConfigUpdateFailed.set(true);
            return false;
        }

        return true;
        }
    }

    /**
     * Identifier bundle handed to the constructor. All fields start as null, and the static JSON_
     * names are the keys used by the JSON constructor and by toJson.
     */
    public static class DeviceIdentifiers {
        public static String JSON_IMEI = "imei";
        public static String JSON_MEID = "meid";
        public static String JSON_ICCID = "iccid";
        public static String JSON_WIFIMAC = "wifiMac";
        public static String JSON_DEVICEID = "deviceId";
        public static String JSON_OPERATORNAME = "operatorName";
        public static String JSON_PHONENUMBER = "phoneNumber";
        public static String JSON_ANDROIDID = "androidId";
        public static String JSON_ADVERTID = "advertId";
        public static String JSON_LIMITEDTRACKING = "limitTracking";

        public String imei = null;
        public String meid = null;
        public String iccid = null;
        public String wifiMac = null;
        public String deviceId = null;
        public String operatorName = null;
        public String phoneNumber = null;
        public String androidId = null;
        public String advertId = null;
        public Boolean limitTracking = null;

        public DeviceIdentifiers() {
        }

        /**
         * Copies every field reference, including deviceId and the boxed limitTracking value.
         */
        public DeviceIdentifiers(DeviceIdentifiers obj) {
            imei = obj.imei;
            meid = obj.meid;
            iccid = obj.iccid;
            wifiMac = obj.wifiMac;
            deviceId = obj.deviceId;
            operatorName = obj.operatorName;
            phoneNumber = obj.phoneNumber;
            androidId = obj.androidId;
            advertId = obj.advertId;
            limitTracking = obj.limitTracking;
        }

        /**
         * Leaves deviceId null. The Hotspot constructor throws IllegalStateException when deviceId
         * is null, so it must be assigned after using this constructor.
         */
        public DeviceIdentifiers(String imei, String meid, String iccid, String wifiMac, String operatorName,
            String phoneNumber, String androidId, String advertId, Boolean limitTracking) {
            this.imei = imei;
            this.meid = meid;
            this.iccid = iccid;
            this.wifiMac = wifiMac;
            this.deviceId = null;
            this.operatorName = operatorName;
            this.phoneNumber = phoneNumber;
            this.androidId = androidId;
            this.advertId = advertId;
            this.limitTracking = limitTracking;
        }

        /**
         * A missing string key falls back to null. limitTracking stays null when its key is
         * absent, which keeps "not provided" apart from false.
         */
        public DeviceIdentifiers(JSONObject json) {
            imei = json.optString(JSON_IMEI, null);
            meid = json.optString(JSON_MEID, null);
            iccid = json.optString(JSON_ICCID, null);
            wifiMac = json.optString(JSON_WIFIMAC, null);
            deviceId = json.optString(JSON_DEVICEID, null);
            operatorName = json.optString(JSON_OPERATORNAME, null);
            phoneNumber = json.optString(JSON_PHONENUMBER, null);
            androidId = json.optString(JSON_ANDROIDID, null);
            advertId = json.optString(JSON_ADVERTID, null);
            if (json.has(JSON_LIMITEDTRACKING))
                limitTracking = json.optBoolean(JSON_LIMITEDTRACKING);
            else
                limitTracking = null;
        }

        /**
         * org.json removes a key when put receives a null value, so null fields are left out of
         * the output and become null again when read back by the JSON constructor. Any
         * JSONException is logged and makes the method return null.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put(JSON_IMEI, imei);
                json.put(JSON_MEID, meid);
                json.put(JSON_ICCID, iccid);
                json.put(JSON_WIFIMAC, wifiMac);
                json.put(JSON_DEVICEID, deviceId);
                json.put(JSON_OPERATORNAME, operatorName);
                json.put(JSON_PHONENUMBER, phoneNumber);
                json.put(JSON_ANDROIDID, androidId);
                json.put(JSON_ADVERTID, advertId);
                json.put(JSON_LIMITEDTRACKING, limitTracking);
            } catch (JSONException ex) {
                hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " + ex.toString());
                return null;
            }
            return json;
        }

        /**
         * Values are positional, with no field names: imei, meid, iccid, wifiMac, deviceId,
         * operatorName, phoneNumber, androidId, advertId, limitTracking. Null fields print as the
         * word null.
         */
        public String toString() {
            String imeiToLog = (imei == null) ? "null" : imei;
            String meidToLog = (meid == null) ? "null" : meid;
            String iccidToLog = (iccid == null) ? "null" : iccid;
            String wifiMacToLog = (wifiMac == null) ? "null" : wifiMac;
            String deviceIdToLog = (deviceId == null) ? "null" : deviceId;
            String operatorNameToToLog = (operatorName == null) ? "null" : operatorName;
            String phoneNumberToToLog = (phoneNumber == null) ? "null" : phoneNumber;
            String androidIdToToLog = (androidId == null) ? "null" : androidId;
            String advertIdToToLog = (advertId == null) ? "null" : advertId;
            String limitTrackingToLog = (limitTracking == null) ? "null" : limitTracking.toString();
            return "{ " + imeiToLog + ", "
                        + meidToLog + ", "
                        + iccidToLog + ", "
                        + wifiMacToLog + ", "
                        + deviceIdToLog + ", "
                        + operatorNameToToLog + ", "
                        + phoneNumberToToLog + ", "
                        + androidIdToToLog + ", "
                        + advertIdToToLog + ", "
                        + limitTrackingToLog +" }";
        }
    }

    /**
     * Set by a failed doConfigUpdate and cleared by doConfigUpdateOnFailure. AtomicBoolean lets
     * the retry check run without taking syncObj.
     */
    public AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);

    public static String deviceId() {
        return deviceId;
    }

    public static String userAgent() {
        return USER_AGENT;
    }

    /**
     * Private setter for the same flag the constructor derives from autoRegister.
     */
    private void doNotAutoRegister(boolean doNotRegister) {
        mDoNotRegister = doNotRegister;
    }

    /**
     * Finds the connected network in the latest scan results by comparing hex SSID and BSSID. The
     * match needs SSID.getString to produce the same form as CoreUtils.hexString of the scan SSID.
     * A network missing from a stale or empty scan list yields UNKNOWN rather than a security
     * value.
     */
    public static int getLinkSecurity() {
        Context context = sContext;
        if (context == null) {
            return UNKNOWN;
        }
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return UNKNOWN;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return UNKNOWN;
        }
        if (!isWifiConnected(info)) {
            return DISCONNECTED;
        }
        SSID ssid = new SSID(info);
        String bssid = info.getBSSID();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                String hexSsid = CoreUtils.hexString(result.SSID);
                String resultBssid = result.BSSID;
                if (hexSsid.equals(ssid.getString()) && resultBssid.equals(bssid)) {
                    // Which capability strings count as secure is decided by
                    // CoreUtils.hasSecureCapabilities; any match that fails that test is reported
                    // as UNSECURE.
                    if (CoreUtils.hasSecureCapabilities(result.capabilities)) {
                        return SECURE;
                    }
                    return UNSECURE;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Treats Wi-Fi as connected only when the supplicant has completed association, BSSID and SSID
     * are present, an IP address is set, and the BSSID is not all zeros. An exception from any
     * getter is logged and counts as not connected.
     */
    public static boolean isWifiConnected(WifiInfo info) {
        if (info == null) {
            return false;
        }
        try {
            if (info.getSupplicantState() != SupplicantState.COMPLETED) {
                return false;
            }
            if (info.getBSSID() == null) {
                return false;
            }
            if (info.getSSID() == null) {
                return false;
            }
            if (info.getIpAddress() == 0) {
                return false;
            }
            // stripBssid output is compared against twelve zeros, so a zero address such as
            // 00:00:00:00:00:00 counts as not connected.
            if (CoreUtils.stripBssid(info.getBSSID()).equals("000000000000")) {
                return false;
            }
            int sdkVersion = Build.VERSION.SDK_INT;
            return true;
        } catch (Exception e) {
            hotspotLog(TAG, "isWifiConnected: exception " + e);
            return false;
        }
    }

    public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        return nativeHotspotAcceptTC(nativeHandle, ssid, bssid);
    }

    /**
     * Account and credential wrappers hold syncObj so they never overlap a running login, logout,
     * test or registration thread.
     */
    public boolean hotspotAccountAddDevice() {
        synchronized (syncObject()) {
        return nativeHotspotAccountAddDevice(nativeHandle);
        }
    }

    public boolean hotspotAccountAddVpn(String phone, String code) {
        synchronized (syncObject()) {
        return nativeHotspotAccountAddVpn(nativeHandle, phone, code);
        }
    }

    /**
     * reuse is passed to the native force parameter.
     */
    public int hotspotAccountCreate(String username, String password, boolean reuse) {
        synchronized (syncObject()) {
        return nativeHotspotAccountCreate(nativeHandle, username, password, reuse);
        }
    }

    public int hotspotAccountEdit(int registration_status) {
        synchronized (syncObject()) {
        return nativeHotspotAccountEdit(nativeHandle, registration_status);
        }
    }

    public int hotspotAccountExists(String username, String password) {
        synchronized (syncObject()) {
        return nativeHotspotAccountExists(nativeHandle, username, password);
        }
    }

    /**
     * Runs the native report and, when it returns DS_CONNECT_ALIVE_NOTICE, handles pending
     * notifications before returning, still under syncObj. The native result is returned unchanged
     * in both cases.
     */
    public int hotspotAggregateReport(Context context, boolean wait_reason) {
        synchronized (syncObject()) {
        hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ")" + " " + "(nativeHandle:"
                + nativeHandle + ")");
        int ret = nativeHotspotAggregateReport(nativeHandle, wait_reason);
        if (ret == DS_CONNECT_ALIVE_NOTICE) {
            processNotifications();
        }
        return ret;
        }
    }

    public boolean hotspotCanLogout() {
        synchronized (syncObject()) {
        return nativeHotspotCanLogout(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageDisable() {
        synchronized (syncObject()) {
        return nativeHotspotCommunityMessageDisable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageEnable() {
        synchronized (syncObject()) {
        return nativeHotspotCommunityMessageEnable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageIsEnabled() {
        synchronized (syncObject()) {
        return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
        }
    }

    /**
     * The host to probe comes from a string resource; a null resource value returns false without
     * a native call.
     */
    public boolean hotspotConnectivityExists() {
        synchronized (syncObject()) {
        String reachabilityDomain = sContext.getString(StringResIds.ds_reachability_domain);
        if (reachabilityDomain == null) {
            return false;
        }
        return nativeHotspotConnectivityExists(nativeHandle, reachabilityDomain);
        }
    }


    /**
     * When the store-locally resource flag is set, the real username and password go to
     * HotspotScriptStore, and the native layer receives only placeholder tokens built from the
     * prefix and id. For example, id 7 sends "%03u7" and "%03p7". Without the flag, the real
     * values go to the native layer.
     */
    public boolean hotspotCredentialAdd(int id, String username, String passwd) {
        synchronized (syncObject()) {
        String un = username, pw = passwd;
        if (sContext.getResources().getBoolean(BoolResIds.ds_store_personal_creds_locally)) {
            saveCredentials(id, username, passwd);
            un = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + String.valueOf(id);
            pw = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + String.valueOf(id);
        }
        return nativeHotspotCredentialAdd(nativeHandle, id, un, pw);
        }
    }

    /**
     * With local storage enabled, the stored entry is removed before the native delete, regardless
     * of whether the native call then succeeds.
     */
    public boolean hotspotCredentialDelete(int id) {
        synchronized (syncObject()) {
        if (sContext.getResources().getBoolean(BoolResIds.ds_store_personal_creds_locally)) {
            deleteCredentials(id);
        }
        return nativeHotspotCredentialDelete(nativeHandle, id);
        }
    }

    /**
     * Same placeholder substitution as hotspotCredentialAdd, so the native layer keeps the tokens
     * while the edited values live in the local store.
     */
    public boolean hotspotCredentialEdit(int id, String username, String passwd) {
        synchronized (syncObject()) {
        String un = username, pw = passwd;
        if (sContext.getResources().getBoolean(BoolResIds.ds_store_personal_creds_locally)) {
            saveCredentials(id, username, passwd);
            un = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + String.valueOf(id);
            pw = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + String.valueOf(id);
        }
        return nativeHotspotCredentialEdit(nativeHandle, id, un, pw);
        }
    }

    /**
     * Takes syncObj, then the class lock. The class lock is the one the static synchronized
     * logging methods use, so logging from other threads waits until the native deinit finishes.
     */
    public void hotspotDeinit() {
        synchronized (syncObject()) {
        synchronized (Hotspot.class) {
            nativeHotspotDeinit(nativeHandle);
        }
        }
    }

    public void hotspotDisconnect(boolean pauseOnly) {
        synchronized (syncObject()) {
        nativeHotspotDisconnect(nativeHandle, pauseOnly);
        }
    }

    /**
     * Only the native call holds syncObj. The local enabled flag is written after the lock is
     * released, and only when the native call reports success.
     */
    public boolean hotspotEasywifiNetworkEnable(int id, boolean enable) {
        boolean success = false;
        synchronized (syncObject()) {
            success = nativeHotspotEasywifiNetworkEnable(nativeHandle, id, enable);
        }
        if (success) {
            hotspotEasywifiNetworkEnableLocally();
        }
        return success;
    }

    /**
     * Marks EasywiFi as enabled in the local settings only.
     */
    public void hotspotEasywifiNetworkEnableLocally() {
        // commit writes synchronously, so a following hotspotEasywifiNetworkIsEnabled sees the new
        // value.
        SharedPreferences.Editor editor = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
        editor.commit();
    }

    /**
     * Check locally to see if EasywiFi is enabled.
     *
     * @return true if it is enabled.
     */
    public boolean hotspotEasywifiNetworkIsEnabled() {
        // Reads only the local preference; it defaults to false when the key was never written.
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    }

    /**
     * Disable EasywiFi locally only.
     */
    public void hotspotEasywifiNetworkDisable() {
        SharedPreferences.Editor editor = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
        editor.commit();
    }

    /**
     * Returns the native state string without saving it; hotspotSaveState is the method that
     * persists it.
     */
    public String hotspotGetLibraryState() {
        return nativeHotspotGetLibraryState(nativeHandle);
    }

    /**
     * Values above 10000 or below 0 are replaced by 0 after logging. For example, 12000 and -5
     * both return 0, while 10000 is returned as it is.
     */
    public double hotspotGetPingAvg() {
        double local_avg;

        local_avg = nativeHotspotGetPingAvg(nativeHandle);

        /* Sanity check the library return value */
        if (local_avg > 10000 || local_avg < 0) {

            hotspotLog(TAG, "Ping Avg was a bit large .... " + local_avg);
            local_avg = 0;
        }

        return local_avg;
    }

    public int hotspotGetPingNpings() {
        return nativeHotspotGetPingNpings(nativeHandle);
    }

    public int hotspotGetPingNsuccess() {
        return nativeHotspotGetPingNsuccess(nativeHandle);
    }

    public double hotspotGetPingStddev() {
        return nativeHotspotGetPingStddev(nativeHandle);
    }

    public String hotspotGetPostLoginMessage(byte[] ssid, String bssid) {
        return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
    }

    public String hotspotGetPostLoginMessageAlways(byte[] ssid, String bssid) {
        return nativeHotspotGetPostLoginMessageAlways(nativeHandle, ssid, bssid);
    }

    public double hotspotGetQosLinkScore(int potential_score) {
        return nativeHotspotGetQosLinkScore(nativeHandle, potential_score);
    }

    public double hotspotGetQosScore(double downlink_bandwidth, double downlink_latency,
            double downlink_jitter, double downlink_packet_loss, double uplink_bandwidth) {
        return nativeHotspotGetQosScore(nativeHandle, downlink_bandwidth, downlink_latency,
                downlink_jitter, downlink_packet_loss, uplink_bandwidth);
    }

    public double hotspotGetQosScoreV2(double ping_avg, double no_ping_ratio) {
        return nativeHotspotGetQosScoreV2(nativeHandle, ping_avg, no_ping_ratio);
    }

    public long hotspotGetSequence() {
        return nativeHotspotGetSequence(nativeHandle);
    }

    public String hotspotGetSig() {
        synchronized (syncObject()) {
        return nativeHotspotGetSig(nativeHandle);
        }
    }

    public String hotspotGetTC(byte[] ssid, String bssid) {
        return nativeHotspotGetTC(nativeHandle, ssid, bssid);
    }

    public String hotspotGetUserAgent() {
        return USER_AGENT;
    }

    public String hotspotGetUserCode() {
        synchronized (syncObject()) {
        return nativeHotspotGetUserCode(nativeHandle);
        }
    }

    /**
     * Passes the coordinates straight to the native lookup without taking syncObj; see the native
     * declaration for the array cast.
     */
    public GetWifiResult[] hotspotGetWifi(double latitude, double longitude) {
        return (GetWifiResult[])nativeHotspotGetWifi(nativeHandle, latitude, longitude);
    }

    public String hotspotHotspotMessage() {
        synchronized (syncObject()) {
        return nativeHotspotHotspotMessage(nativeHandle);
        }
    }

    /**
     * The native key string is Base64-decoded, encrypted with the RSA public key read from the
     * asset, and re-encoded. Encoding with Base64.DEFAULT inserts line breaks, so receivers must
     * accept wrapped text. Any failure while opening the asset or encrypting returns null.
     */
    public String hotspotKeyStr() {
        String str = nativeHotspotKeyStr(nativeHandle);
        byte[] bytes = Base64.decode(str.getBytes(), Base64.DEFAULT);


        try {
            bytes =  Crypto.RSAEncrypt(bytes, Crypto.readPublicKey("RSA",
                    sContext.getResources().getAssets().open(PUBLIC_KEY_NAME)));
        } catch (Exception e) {
            hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
            return null;
        }

        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * A null SSID object sends null bytes rather than an empty array. The boolean named active
     * here fills the native indoor parameter.
     */
    public boolean hotspotLocationAPUpdate(double latitude, double longitude, double altitude,
            float accuracy, int source, boolean active, SSID ssid, String bssid) {
        synchronized (syncObject()) {
        byte[] _ssid = ssid != null ? ssid.getBytes() : null;
        return nativeHotspotLocationAPUpdate(nativeHandle, latitude, longitude, altitude,
                accuracy, source, active, _ssid, bssid);
        }
    }

    public void hotspotLocationLogUpload() {
        synchronized (syncObject()) {
        nativeHotspotLocationLogUpload(nativeHandle);
        }
    }

    public void hotspotLocationUpdate(double latitude, double longitude, double altitude,
            float accuracy, String method, SSID ssid, String bssid) {
        synchronized (syncObject()) {
        byte[] _ssid = ssid != null ? ssid.getBytes() : null;
        nativeHotspotLocationUpdate(nativeHandle, latitude, longitude, altitude, accuracy,
                method, _ssid, bssid);
        }
    }

    /**
     * Reads the SSID and BSSID on the caller's thread, then returns at once; the outcome arrives
     * only as a broadcast from the thread that hotspotLogin starts.
     */
    public void hotspotLogin(WifiInfo info) {
        SSID s = new SSID(info);
        final String bssid = CoreUtils.stripBssid(info.getBSSID());

        hotspotLog(TAG, "SSID=<" + s.getString() + ">");

        hotspotLogin(s, bssid);
    }

    /**
     * Worker sequence: broadcast LOGIN_STARTED, run the native login under syncObj, handle
     * notifications for notice codes, then map the code to one result intent, which the finally
     * block sends. Because the whole native exchange holds syncObj, a long login blocks the other
     * synchronized wrappers.
     */
    public void hotspotLogin(final SSID ssid, final String bssid) {
        Thread t = new Thread() {

            public void run() {
                Intent intent = null;
                try {
                    synchronized (syncObject()) {
                    intent = new Intent(LOGIN_STARTED);
                    intent.putExtra("ssid", ssid.getString());
                    intent.putExtra("bssid", bssid);
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                    broadcastSender.sendBroadcast(intent);
                    hotspotLog(TAG, "Calling login for SSID: " + ssid + " BSSID: " + bssid);

                    int ret = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);

                    hotspotLog(TAG, Log.INFO, "Login attempt finished: return code = " + ret
                            + ", sequence = " + nativeHotspotGetSequence(nativeHandle));

                    // The first switch only decides whether to handle notifications, so notice
                    // codes both process notifications and fall into a result in the second
                    // switch. For example, 51 processes notifications, then maps to
                    // LOGIN_SUCCESSFUL with a conditional log upload.
                    switch (ret) {
                    case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                    case DS_CONNECT_NOTICE:
                    case DS_CONNECT_OK_NOTICE:
                        processNotifications();
                        break;

                    default:
                        break;
                    }

                    // Any code not listed, including negative ones, becomes LOGIN_FAILED. Only the
                    // blacklisted case adds an extra, "blacklisted" set to true.
                    switch (ret) {

                    case DS_CONNECT_BLACKLISTED:
                        hotspotLog(TAG, "server blacklisted network " + ssid);
                        intent = new Intent(LOGIN_FAILED);
                        intent.putExtra("blacklisted", true);
                        break;

                    // A success runs uploadLogsToServerIfRequired without force, which uploads
                    // only if an upload is pending or the mode is ALWAYS.
                    case DS_CONNECT_OK:
                    case DS_CONNECT_OK_NOTICE:
                        uploadLogsToServerIfRequired(false);
                        intent = new Intent(LOGIN_SUCCESSFUL);
                        break;
                    case DS_CONNECT_OK_NO_LOGIN:
                    case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                        uploadLogsToServerIfRequired(false);
                        intent = new Intent(LOGIN_NONE_REQUIRED);
                        break;
                    case DS_CONNECT_NEED_TC_ACCEPT:
                        intent = new Intent(LOGIN_NEED_TC_ACCEPT);
                        break;
                    case DS_CONNECT_NO_CREDENTIALS:
                    case DS_CONNECT_NEED_USERNAME:
                    case DS_CONNECT_NEED_PASSWORD:
                    case DS_CONNECT_NEED_BOTH:
                            intent = new Intent(LOGIN_NO_ACCOUNT);
                            break;
                    case DS_CONNECT_ERROR:
                    case DS_CONNECT_LOGIN_FAILED:
                    default:
                        intent = new Intent(LOGIN_FAILED);
                        break;
                    }
                    }
                } catch (Throwable t) {
                    hotspotLog(TAG, "Throwable in hotspotLogin: " + t.toString());
                    intent = new Intent(LOGIN_FAILED);
                } finally {
                    // The try leaves the result intent in place, and the catch replaces it on
                    // failure, so one result broadcast follows LOGIN_STARTED. The ssid and bssid
                    // extras are added here so that both paths carry them.
                    if (intent != null) {
                        intent.putExtra("ssid", ssid.getString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        hotspotLog(TAG, "login intent broadcast = " + intent);
                        LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                        broadcastSender.sendBroadcast(intent);
                    }
                }
            }

        };
        t.start();
    }

    /**
     * Unlike login, the lock covers the whole try and finally, including both broadcasts. Zero
     * from the native logout means success, and any other value means failure.
     */
    public void hotspotLogout(WifiInfo info) {
        final SSID s = new SSID(info);
        final String bssid = CoreUtils.stripBssid(info.getBSSID());

        Thread t = new Thread() {

            public void run() {
                synchronized (syncObject()) {
                Intent intent = null;
                try {
                    intent = new Intent(LOGOUT_STARTED);
                    intent.putExtra("ssid", s.getString());
                    intent.putExtra("bssid", bssid);
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                    broadcastSender.sendBroadcast(intent);

                    hotspotLog(TAG, "Calling logout");
                    int ret = nativeHotspotLogout(nativeHandle);
                    if (ret == 0) {
                        // Changes only the action on the LOGOUT_STARTED intent, so the ssid and
                        // bssid extras carry over. The intent built in the catch path has no such
                        // extras.
                        intent.setAction(LOGOUT_SUCCESSFUL);
                    } else {
                        intent.setAction(LOGOUT_FAILED);
                    }
                } catch (Throwable t) {
                    hotspotLog(TAG, "Throwable in hotspotLogout thread: " + t.toString());
                    intent = new Intent(LOGOUT_FAILED);
                } finally {
                    if (intent != null) {
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                        broadcastSender.sendBroadcast(intent);
                    }
                }
                }
            }
        };
        t.start();
    }

    public boolean hotspotMapIsBroken() {
        return nativeHotspotMapIsBroken(nativeHandle);
    }

    /**
     * Arguments are passed by position: timeout fills the native sleeptime slot and histsize fills
     * icmp_timeout. It runs on the caller's thread without syncObj.
     */
    public EchoResults hotspotPingTest(String srv, int npings, int timeout,
            boolean useLarge, int histsize) {

        hotspotLog(TAG, "Invoking native Ping Test function for " + npings + " pings, timeout "
                + timeout + ", bandwidth " + useLarge);

        return nativeHotspotPingTest(nativeHandle, srv, npings, timeout, useLarge, histsize);

    }

    /**
     * Runs on the caller's thread. The current connection is read before the lock is taken, and
     * errors from the report are logged and swallowed.
     */
    public void hotspotQoSReport(Context context, String report) {
        hotspotLog(TAG, "hotspotQoSReport (this:" + this + ")" + " " + "(nativeHandle:"
                + nativeHandle + ")");

        byte[] ssid = null;
        String bssid = null;

        WifiInfo info = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo();
        SSID s = new SSID(info);
        if (info.getBSSID() != null) {
            bssid = CoreUtils.stripBssid(info.getBSSID());
        }
        synchronized (syncObject()) {
        try {
            hotspotLog(TAG, "Calling QoSReport for payload: " + report);

            // SSID bytes and BSSID are sent only as a pair. An empty SSID with a BSSID, or a
            // missing BSSID, sends null for both.
            if (s.length() > 0 && bssid != null) {
                ssid = s.getBytes();
            }
            if (bssid != null && s.length() > 0) {

            } else {
                bssid = null;
            }
            nativeHotspotQoSReport(nativeHandle, ssid, bssid, report);
        } catch (Throwable t) {
            hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
        }
        }
    }

    /**
     * Forces registration, the same forced path that hotspotRegister takes for any state other
     * than PENDING.
     */
    public int hotspotReRegisterDevice() {
        synchronized (syncObject()) {
        return nativeHotspotRegisterDevice(nativeHandle, true);
        }
    }

    public String hotspotRegUrl() {
        synchronized (syncObject()) {
        String str = nativeHotspotRegUrl(nativeHandle);
        return str;
        }
    }

    /**
     * A current state of PENDING registers without force; any other state forces re-registration.
     * The result is broadcast as ACTION_REGISTRATION_CHANGE with a "registered" string extra.
     * Codes other than 150 and 151, such as 152 or 154, are reported as unknown, and nothing is
     * persisted here.
     */
    public void hotspotRegister(final int currentState) {
        Thread t = new Thread() {

            public void run() {
                synchronized (syncObject()) {
                Intent intent = null;
                int state = currentState;
                hotspotLog(TAG, "hotspotRegister: state = " + state);
                if (state == DS_CONNECT_REG_PENDING) {
                    hotspotLog(TAG, "hotspotRegister: registering device");
                    state = nativeHotspotRegisterDevice(nativeHandle, false);
                } else {
                    hotspotLog(TAG, "hotspotRegister: re-registering device");
                    state = nativeHotspotRegisterDevice(nativeHandle, true);
                }

                hotspotLog(TAG, "hotspotRegister: new state = " + state);

                intent = new Intent(ACTION_REGISTRATION_CHANGE);

                switch (state) {
                case DS_CONNECT_REG_COMPLETE:
                    intent.putExtra("registered", REGISTRATION_COMPLETE);
                    break;

                case DS_CONNECT_REG_PENDING:
                    intent.putExtra("registered", REGISTRATION_PENDING);
                    break;

                default:
                    intent.putExtra("registered", REGISTRATION_UNKNOWN);
                }
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                broadcastSender.sendBroadcast(intent);
                }
            }
        };
        t.start();
    }

    /**
     * Stores the native state for the constructor to pass to the next nativeHotspotInit. A null
     * string removes the key, because putString with null acts as remove.
     */
    public void hotspotSaveState() {
        String str = nativeHotspotGetLibraryState(nativeHandle);

        // Save the current state to SharedPreferences
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Hotspot.SETTINGS_LIBRARY_STATE, str);
        editor.commit();
    }

    /**
     * A null list clears both servers with (0, 0). An empty list returns false without a native
     * call. One address is sent with 0 as the second, and lists longer than two send only the
     * first two. IPv6 entries become 0 through ipAddress.
     */
    public boolean hotspotSetDnsServers(List<InetAddress> servers) {
        if (servers != null) {
            hotspotLog(TAG, servers.size() + " DNS servers provided");
            int i = 0;
            int[] serv = new int[servers.size()];
            if (serv.length == 0) {
                hotspotLog(TAG, "Empty DNS server list");
                return false;
            }
            for (InetAddress ipAddress : servers) {
                serv[i++] = ipAddress(ipAddress);
                hotspotLog(TAG, "DNS server: " + ipAddress.toString() + " ("
                        + serv[i - 1] + ")");
            }
            if (serv.length == 1) {
                return nativeHotspotSetDnsServers(serv[0], 0);
            } else {
                return nativeHotspotSetDnsServers(serv[0], serv[1]);
            }
        }
        return nativeHotspotSetDnsServers(0, 0);
    }

    private int ipAddress(InetAddress addr) {
        byte[] b = addr.getAddress();
        int val;
        if (b.length != 4) {
            return 0;
        }
        val = ((b[3] & 0xff) << 24) + ((b[2] & 0xff) << 16) + ((b[1] & 0xff) << 8)
                + (b[0] & 0xff);
        return val;
    }

    /**
     * Keeps the Java copy of the config in step with the native value; assumes mCoreConfiguration
     * is non-null.
     */
    public void hotspotSetMaxGreyShade(int grey_shade) {
        mCoreConfiguration.maxGreyShade = grey_shade;
        nativeSetMaxGreyShade(nativeHandle, grey_shade);
    }

    public void hotspotSetPassiveMode(boolean passive_mode) {
        hotspotLog(TAG, "Setting passive mode = " + passive_mode);
        hotspotLog(TAG, String.format("handle = %x", nativeHandle));
        nativeSetPassiveMode(nativeHandle, passive_mode);
    }

    /**
     * Stores "complete", "pending" or, for any other state, "unknown" for the constructor to
     * reload, then passes the raw state int to the native layer. commit writes before the native
     * call.
     */
    @SuppressLint("CommitPrefEdits")
    public void hotspotSetRegistration(Context context, int state) {
        synchronized (syncObject()) {
        // Save the current registration to SharedPreferences
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String str = REGISTRATION_UNKNOWN;

        switch (state) {
        case DS_CONNECT_REG_COMPLETE:
            str = REGISTRATION_COMPLETE;
            break;
        case DS_CONNECT_REG_PENDING:
            str = REGISTRATION_PENDING;
            break;
        }

        editor.putString(SETTINGS_REGISTRATION_STATUS, str);
        editor.commit();

        nativeHotspotSetRegistration(nativeHandle, state);
        }
    }

    /**
     * The connection is read on the caller's thread. The returned thread broadcasts ALIVE_STARTED,
     * runs the native test under syncObj, and broadcasts ALIVE or NOT_ALIVE, so callers may join
     * it to wait for the outcome.
     */
    public Thread hotspotTestNetwork(Context context) {
        hotspotLog(TAG, "testNetwork (this:" + this + ")" + " " + "(nativeHandle:" + nativeHandle
                + ")");

        String bssid = null;
        WifiInfo info = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo();
        final SSID s = new SSID(info);
        if (info.getBSSID() != null) {
            bssid = CoreUtils.stripBssid(info.getBSSID());
        }

        final String connectedBssid = bssid;

        Thread t = new Thread() {

            public void run() {
                synchronized (syncObject()) {
                Intent intent = new Intent(ALIVE_STARTED);
                // The start intent adds ssid and bssid independently; the finally block adds bssid
                // only when the SSID is non-empty.
                if (s.length() > 0) {
                    intent.putExtra("ssid", s.getString());
                }
                if (connectedBssid != null) {
                    intent.putExtra("bssid", connectedBssid);
                }
                // starttime here and endtime on the result let receivers measure the test
                // duration. The exception path builds a fresh NOT_ALIVE intent without endtime.
                intent.putExtra("starttime", System.currentTimeMillis());
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager startSender = LocalBroadcastManager.getInstance(sContext);
                startSender.sendBroadcast(intent);
                try {

                    byte[] ssid = null;
                    String bssid = null;

                    // As in hotspotQoSReport, the SSID bytes and BSSID are sent only when both are
                    // present; otherwise the native test receives two nulls.
                    if (s.length() > 0 && connectedBssid != null) {
                        ssid = s.getBytes();
                    }
                    if (connectedBssid != null && s.length() > 0) {
                        bssid = connectedBssid;
                    }

                    hotspotLog(TAG, "Calling test network for SSID: " + s + " BSSID: " + bssid);

                    int ret = nativeHotspotTestNetwork(nativeHandle, ssid, bssid);

                    switch (ret) {
                    case DS_CONNECT_ALIVE:
                        intent = new Intent(ALIVE);
                        break;
                    // A notice result handles notifications before broadcasting, still under
                    // syncObj.
                    case DS_CONNECT_ALIVE_NOTICE:
                        processNotifications();
                        intent = new Intent(ALIVE);
                        break;
                    case DS_CONNECT_NOT_ALIVE:
                    default:
                        intent = new Intent(NOT_ALIVE);
                        break;
                    }
                    intent.putExtra("endtime", System.currentTimeMillis());
                } catch (Throwable t) {
                    hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + t.toString());
                    intent = new Intent(NOT_ALIVE);
                } finally {
                    if (s.length() > 0) {
                        intent.putExtra("ssid", s.getString());
                        if (connectedBssid != null) {
                            intent.putExtra("bssid", connectedBssid);
                        }
                    }
                    hotspotLog(TAG, "test network intent broadcast = " + intent);
                    intent.setPackage(sContext.getPackageName());
                    LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                    broadcastSender.sendBroadcast(intent);
                }
                }
            }
        };
        t.start();

        return t;
    }

    /**
     * Forces an upload regardless of the stored flag and the upload mode.
     */
    public void hotspotUploadLogs() {
        synchronized (syncObject()) {
        uploadLogsToServerIfRequired(true);
        }
    }

    public String hotspotUuid() {
        return nativeHotspotUuid(nativeHandle);
    }

    /**
     * Prefixes for the placeholder tokens sent to the native layer instead of real credentials,
     * each completed by the numeric id.
     */
    public static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
    public static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

    /**
     * Replaced by the constructor, doConfigUpdate and reloadHotspotPolicy; hotspotSetMaxGreyShade
     * and uploadLogsToServerIfRequired read it without a null check.
     */
    public CoreConfiguration mCoreConfiguration = new CoreConfiguration();

    /**
     * Creates a new store on each call, keyed by the same id that the native side receives in the
     * placeholder tokens.
     */
    private void saveCredentials(int id, String username, String password) {
        new HotspotScriptStore(sContext).credStoreCredSet(username, password, id);
    }

    private void deleteCredentials(int id) {
        new HotspotScriptStore(sContext).credStoreCredDelete(id);
    }

    /**
     * Defaults: allowOvercap false and autoRegister true.
     */
    public Hotspot(final Context context, final String swkey, final DeviceIdentifiers dids,
            CoreConfiguration config, final String cacheDirectory) {
        this(context, swkey, dids, config, cacheDirectory, false);
    }

    public Hotspot(final Context context, final String swkey, final DeviceIdentifiers dids,
            CoreConfiguration config, final String cacheDirectory, boolean allowOvercap) {
        this(context, swkey, dids, config, cacheDirectory, allowOvercap, true);
    }

    /**
     * Initialization order matters: the static Context and logging flag are set first, the device
     * id is checked, saved registration and native state are read, missing operator details are
     * filled in, and then the native layer is initialized. It throws IllegalStateException when
     * deviceId is null or when native init returns 0.
     */
    public Hotspot(final Context context, final String swkey, final DeviceIdentifiers dids,
            CoreConfiguration config, final String cacheDirectory, boolean allowOvercap, boolean autoRegister) {
        sContext = context;
        mDoNotRegister = !autoRegister;

        if (config != null) mCoreConfiguration = config;
        // Read before the first hotspotLog call below, so constructor logging follows this
        // instance's resource setting.
        sLoggingEnabled = context.getResources().getBoolean(BoolResIds.ds_logging);
        String did = dids.deviceId;

        if (did == null) {
            throw new IllegalStateException("Cannot proceed: no deviceId");
        }

        deviceId = did;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        String regStr = settings.getString(SETTINGS_REGISTRATION_STATUS, REGISTRATION_UNKNOWN);

        // Map the saved registration string to a registration state
        int i = DS_CONNECT_REG_UNKNOWN;
        if (regStr.equals(REGISTRATION_PENDING)) {
            i = DS_CONNECT_REG_PENDING;
        } else if (regStr.equals(REGISTRATION_COMPLETE)){
            i = DS_CONNECT_REG_COMPLETE;
        }

        String libraryState = settings.getString(SETTINGS_LIBRARY_STATE, null);

        // If an outside source has not provided the operator name - get it here
        if (dids.operatorName == null || dids.operatorName.length() == 0) {
            dids.operatorName = getNetworkOperatorName(context);
            hotspotLog(TAG, "Added operator name: " + dids.operatorName);
        }

        // Set the tracking limit field string
        String strLimitTracking = null;
        // Becomes "true" or "false" when the value is known, and stays null when it is not.
        if (dids.limitTracking != null)
            strLimitTracking = (dids.limitTracking ? "true" : "false");

        String phone_model = Build.MODEL;
        Locale locale = Locale.getDefault();
        // Keys and values pair by index, so a new field must be added at the same position in both
        // arrays.
        String device_keys[] = { "model", "carrier", "mac", "meid", "imei", "iccid",
                                 "android_id", "advert_id", "limit_ad_track" };
        String device_values[] = { phone_model,
                                   dids.operatorName, dids.wifiMac, dids.meid, dids.imei,
                                   dids.iccid, dids.androidId, dids.advertId, strLimitTracking };
        File file = context.getFileStreamPath("ixvirio");

        // Arguments are positional: the private file path fills the native cache_dir slot, and
        // cacheDirectory fills apicode. The locale is passed in Locale.toString form, for example
        // "en_US".
        nativeHandle = nativeHotspotInit(swkey, file.toString(), deviceId, i, device_keys, device_values, context, (locale != null) ? locale.toString() : null, libraryState, mCoreConfiguration.maxGreyShade, cacheDirectory, allowOvercap);

        hotspotLog(TAG,
                "deviceId: " + deviceId + " nativeHandle: " + nativeHandle);
        if (nativeHandle != 0) {
            // Computed only by the first successful constructor, since the static value is checked
            // for null. The fixed string is used only when CoreUtils finds no default user agent.
            if (USER_AGENT == null) {
                USER_AGENT =  CoreUtils.getDefaultUserAgentString(sContext);
                if (USER_AGENT == null)
                    USER_AGENT =  "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) " +
                                  "Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 tmobile_wispr1";
            }
            hotspotLog(TAG, Log.INFO, "user agent set to: " + USER_AGENT);
        } else {
            throw new IllegalStateException("nativeHotspotInit: no handle returned");
        }
    }

    /**
     * Builds "<external files dir>/<fname>.txt"; for example, fname "core" gives ".../core.txt".
     * When the external directory is unavailable, the native call is skipped and only a failure
     * message is logged. A null context returns silently.
     */
    public static void hotspotSetLogFileName(Context context, String fname) {
        String logFileName;
        String log = "Failed to set logfile name: ";
        if (context == null)
            return;
        File mLogDirectory = context.getExternalFilesDir(null);
        if (mLogDirectory != null) {
            logFileName = String.format("%s%s%s.txt", mLogDirectory.getAbsolutePath(),
                                File.separator, fname);
            nativeHotspotSetLogFileName(logFileName);
            log = "Set logfile to: ";
        } else {
            logFileName = fname;
        }
        hotspotLog(TAG, log + logFileName);
    }

    /**
     * Always logs to logcat at error level when enabled, and always forwards to the native log
     * with the nfds value in the tag.
     */
    public static synchronized void hotspotLogExt(String TAG, String L, int f) {
        if (sLoggingEnabled) {
            Log.e(TAG, "nfds=" + f + ": " + L);
        }
        nativeHotspotLog(TAG + " [nfds=" + f + "]: " + L);
    }

    private static final String[] levels = {
        " Any", " Any", " Verbose", " Debug", " Info", " Warn", " Error", " Assert"
    };

    public static synchronized void hotspotLog(String TAG, int level, String L) {
        long t = System.currentTimeMillis();

        if (sLoggingEnabled) {
            switch (level) {
            case Log.ASSERT:
                Log.wtf(TAG, "@" + t + ": " + L);
                break;
            case Log.DEBUG:
                Log.d(TAG, "@" + t + ": " + L);
                break;
            case Log.ERROR:
                Log.e(TAG, "@" + t + ": " + L);
                break;
            case Log.INFO:
                Log.i(TAG, "@" + t + ": " + L);
                break;
            case Log.WARN:
                Log.w(TAG, "@" + t + ": " + L);
                break;
            case Log.VERBOSE:
                Log.v(TAG, "@" + t + ": " + L);
                break;
            default:
                break;
            }
        }

        if (level >= Log.INFO) {
            nativeHotspotLog(TAG + " [" + t + "] " + L);
        }
    }

    /**
     * Uses ERROR by default, so every two-argument call reaches the native log and, when enabled,
     * logcat at error level.
     */
    public static synchronized void hotspotLog(String TAG, String L) {
        hotspotLog(TAG, Log.ERROR, L); // default level is to be ERROR
    }

    /**
     * Prints the full stack trace into a string and logs it at ERROR. The Throwable overload below
     * does the same for non-Exception throwables.
     */
    public static void hotspotLogStackTrace(String TAG, Exception e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        hotspotLog(TAG, "Trace: " + result.toString());
    }

    public static void hotspotLogStackTrace(String TAG, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        hotspotLog(TAG, "Trace: " + result.toString());
    }

    /**
     * Static, so callers can use it without an instance, but it still needs the library loaded by
     * the static initializer.
     */
    public static String hotspotVersion() {
        return nativeHotspotVersion();
    }

    public static String hotspotWPAPSK(String ssid, String passphrase) {
        return nativeHotspotWPAPSK(ssid, passphrase);
    }

    /**
     * A null config is ignored. Otherwise only the grey shade is pushed to the native side; unlike
     * doConfigUpdate, no native config update runs and no broadcast is sent.
     */
    public void reloadHotspotPolicy(final CoreConfiguration config) {
        if (config != null) {
            mCoreConfiguration = config;

            hotspotSetMaxGreyShade(config.maxGreyShade);
        }

    }

    /**
     * Callers (aggregate report, login and test network) already hold syncObj, and the nested
     * doConfigUpdate re-enters it, which Java monitors allow. The flags are handled in a fixed
     * order: register, message, log upload, config, templates, then software update. Several can
     * fire from one mask; for example, 0x0005 sends both the register and message broadcasts.
     */
    private void processNotifications() {
        int notify = nativeHotspotNotifications(nativeHandle);
        hotspotLog(TAG, "processNotifications = " + notify);
        if (notify == DS_CONNECT_N_ERROR) {
            return;
        }

        // Sends ACTION_SERVER_REGISTER_NOTIFY so receivers can act on the flag; no registration is
        // done here, and the broadcast is skipped when mDoNotRegister is set.
        if ((notify & DS_CONNECT_N_REGISTER) != 0 && !mDoNotRegister) {
            hotspotLog(TAG, "Re-registering device");
            Intent intent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
            broadcastSender.sendBroadcast(intent);
        }

        if ((notify & DS_CONNECT_N_MESSAGE) != 0) {
            hotspotLog(TAG, "Message is pending");
            String url = nativeHotspotMessageURL(nativeHandle);
            String text = nativeHotspotMessage(nativeHandle);
            Intent intent = new Intent(ACTION_MESSAGE);
            // Each extra is added only when the native value is non-null, so receivers must handle
            // either one being missing.
            if (url != null) {
                intent.putExtra("url", url);
            }
            if (text != null) {
                intent.putExtra("text", text);
            }
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
            broadcastSender.sendBroadcast(intent);
        }

        if ((notify & DS_CONNECT_N_CORE_LOG) != 0) {
            hotspotLog(TAG, "Notification to send logs to server is pending");
            // Forced, so the upload happens whatever the stored flag or mode.
            uploadLogsToServerIfRequired(true);
        }

        if ((notify & DS_CONNECT_N_CONFIG) != 0) {
            hotspotLog(TAG, "Configuration update pending");
            {
            // Passes the current config, so the update reaches the native layer unless
            // mCoreConfiguration is null.
            doConfigUpdate(mCoreConfiguration);
            }
            hotspotLog(TAG, "Configuration update done");
        }

        if ((notify & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
            nativeHotspotUpdateTemplates(nativeHandle);
        }

        if ((notify & DS_CONNECT_N_SOFTWARE) != 0) {
            String url = null;

            SharedPreferences setting = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            // A URL already in preferences is reused without asking the native layer. Only the
            // first notification fetches the URL from the native side and stores it through
            // AppHelpers. A null URL results in a log line and no broadcast.
            url = setting.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);

            if (url == null) {
                url = nativeHotspotSoftwareUpdateURL(nativeHandle);

                AppHelpers.putStringPreference(setting, SETTINGS_SOFTWARE_UPDATE_URL, url);
            }

            if (url != null) {
                // Send an update to let the services know
                Intent intent = new Intent(ACTION_SOFTWARE_UPDATE);
                intent.putExtra("url", url);
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(sContext);
                broadcastSender.sendBroadcast(intent);
            } else {
                hotspotLog(TAG, "No update URL found");
            }
        }
    }

    /**
     * Pending-upload flag read by uploadLogsToServerIfRequired; commit writes it synchronously.
     */
    public static void setRequireUploadLogToServer(Context context, boolean require) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, require);
        editor.commit();
    }

    public static boolean requireUploadLogToServer(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return settings.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
    }

    /**
     * Uploads when forced, when the pending flag is set, or when the mode is ALWAYS. A native
     * result of 0 clears the native log and the pending flag. Any other result leaves the flag as
     * it was, so a pending upload is tried again on the next call.
     */
    public void uploadLogsToServerIfRequired(boolean force) {
        if (force || requireUploadLogToServer(sContext) || mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS) {
            if (nativeHotspotLogUpload(nativeHandle) == 0) {
                nativeHotspotLogClear(nativeHandle);
                setRequireUploadLogToServer(sContext, false);
            } else {
                hotspotLog(TAG, "upload logs to server failure");
            }
        }
    }

    /**
     * Builds an EchoResults from fixed small and large ping samples with their precomputed means
     * and deviations. Quality follows from calculateCongestionScore with 10 of 10 pings: 1 -
     * 161.30/230.83, about 0.301.
     */
    private EchoResults createPoorPings() {

        double[] smallValues = new double[] {
                296.262, 234.375, 196.521, 521.642, 521.224, 196.901, 85.722, 85.004, 84.986,
                85.681};
        double stddevSmall = 161.30181375161288;
        double meanSmall = 230.8318;

        double quality = calculateCongestionScore(10, 10, stddevSmall, meanSmall);

        double variance = 374744.4319432851;
        double mPingLoss = 0.524391112287491;
        EchoResults mEcho = new EchoResults(10, quality, variance, mPingLoss);

        double[] largeValues =
                new double[] { 309.928, 86.738, 200.134, 200.214, 198.125, 199.463,
                        199.619, 87.335, 86.08, 90.883 };
        double stddevLarge = 71.29741910679516;
        double meanLarge = 165.85189999999997;

        mEcho.setBigPings(meanLarge, stddevLarge, largeValues);
        mEcho.setSmallPings(meanSmall, stddevSmall, smallValues);

        hotspotLog(TAG, "Bandwidth poor ");
        return mEcho;

    }

    /**
     * Builds an all-empty result: no samples, quality 0 and ping loss 1.
     */
    private EchoResults createNoPings() {

        double[] smallValues = new double[] {};
        double stddevSmall = 0;
        double meanSmall = 0;

        double quality = 0;

        double variance = 0;
        double mPingLoss = 1;
        EchoResults mEcho = new EchoResults(10, quality, variance, mPingLoss);

        double[] largeValues = new double[] {};
        double stddevLarge = 0;
        double meanLarge = 0;

        mEcho.setBigPings(meanLarge, stddevLarge, largeValues);
        mEcho.setSmallPings(meanSmall, stddevSmall, smallValues);

        hotspotLog(TAG, "Bandwidth bad ");
        return mEcho;

    }

    /**
     * Same shape as createPoorPings with smaller samples. Quality is 1 - 0.0899/0.1718, about
     * 0.477, because the small samples vary widely relative to their mean.
     */
    private EchoResults createGreatPings() {

        double[] smallValues = new double[] {
                0.262, 0.275, 0.121, 0.142, 0.224, 0.101, 0.122, 0.004, 0.186, 0.281};
        double stddevSmall = 0.08991082;
        double meanSmall = 0.1718;

        double quality = calculateCongestionScore(10, 10, stddevSmall, meanSmall);

        double variance = 374744.4319432851;
        double mPingLoss = 0.524391112287491;
        EchoResults mEcho = new EchoResults(10, quality, variance, mPingLoss);

        double[] largeValues =
                new double[] { 30.928, 86.738, 20.134, 20.214, 19.125, 19.463,
                        19.619, 87.335, 86.08, 90.883 };
        double stddevLarge = 34.3681411143;
        double meanLarge = 48.0519;

        mEcho.setBigPings(meanLarge, stddevLarge, largeValues);
        mEcho.setSmallPings(meanSmall, stddevSmall, smallValues);

        hotspotLog(TAG, "Bandwidth good ");
        return mEcho;

    }

    /**
     * Computes a congestion score from the ping loss and the inverted coefficient of
     * variation of the pings.
     *
     * @return the congestion score
     */
    private double calculateCongestionScore(int ntries, int npings,
            double stddevSmall, double meanSmall) {

        // Equals 1 when every try answered. Otherwise it decays with the cube of the missing
        // count: for 10 tries and 8 answers, exp(-(2^3)/5^2) = exp(-0.32), about 0.726. More
        // answers than tries gives a negative cube and a factor above 1.
        double lossfactor =
                Math.exp(-(Math.pow((double)(ntries - npings), 3) / Math.pow((double)ntries / 2, 2)));
        hotspotLog(TAG, "lossfactor=" + lossfactor);

        // One minus the coefficient of variation, floored at 0, so a standard deviation at or
        // above the mean scores 0. For example, a mean of 100 with a deviation of 25 gives 0.75.
        double invertedVarianceNormalized = Math.max((1 - stddevSmall / meanSmall), 0);
        hotspotLog(TAG, "invertion of coefficient of variation =" + invertedVarianceNormalized);
        double congestionScore = lossfactor * invertedVarianceNormalized;
        return congestionScore;

    }

    /**
     * Joins the values as "[a,b,...]" using Double's text form; for example, {1.5, 2.0} becomes
     * "[1.5,2.0]".
     */
    private String doubleArrayToString(double x[]) {
        String result = "";
        char start = '[';
        for (double number : x) {

            result = result + start + new Double(number);
            start = ',';

        }

        return result + ']';
    }

}
