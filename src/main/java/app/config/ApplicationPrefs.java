/*
 * Wraps the app's default SharedPreferences for activation state, the encrypted Themis key,
 * key-exchange times, traffic counters, per-error-code SSID/BSSID records and the client (dialer)
 * id. getInstance caches one instance, whose constructor copies activatedState and a few flags
 * from the stored values; setActivatedState keeps that field and the stored value in step.
 * getClientID chooses an id by activation state and, in state 2 without a valid stored id, either
 * broadcasts an ACA re-issue event or posts message 1 to a main-looper handler. requestClientId,
 * guarded by the static clientIdState, builds a query URL and sends it through a DialerIdRetriever
 * whose callback is a DialerIdHandler for this instance.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.events.OMRequestAcaReissueEvent;

import app.resources2.BoolResIds;
import app.resources2.StringResIds;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.SharedKeyCrypto;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import themis.ThemisKey;
import app.util.AppHelpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApplicationPrefs {

    public final SharedPreferences prefs;
    // the same preferences under the names other classes read
    public final SharedPreferences preferences;
    public final SharedPreferences sharedPrefs;
    public final SharedPreferences sharedPreferences;
    public boolean busy;
    public boolean ready;
    // device activation state
    public int activatedState;
    public Context context;
    public static ApplicationPrefs instance;
    public String adRecordPostStatus;
    public boolean fhisDebugMode;
    public boolean dsDebugMode;
    public enum ClientIdState {
        INIT,
        RETRIEVING_CLIENT_ID,
        RECEIVED_CLIENT_ID
    }
    /**
     * Static, so every instance shares it; requestClientId moves it from INIT to
     * RETRIEVING_CLIENT_ID and back to INIT only when the dialer id URL is empty.
     */
    public static ClientIdState clientIdState = ClientIdState.INIT;

    /**
     * Posts message codes to a static ClientIdHandler bound to the main looper, so handling runs
     * on the UI thread whichever thread sends; each construction overwrites the static context.
     */
    static class MessageSender {
        public static Context context;
        public static Handler handler = new ClientIdHandler(Looper.getMainLooper());

        public MessageSender(Context cont) {
            context = cont;
        }

        public void sendMessageWhat(int what) {
            handler.sendEmptyMessage(what);
        }

        public void sendMessage(Message message) {
            handler.sendMessage(message);
        }

    }

    public static MessageSender messageSender;

    /**
     * All four SharedPreferences fields point at the same default preferences file, so a write
     * through one is seen through the others.
     */
    public ApplicationPrefs (Context cont) {
        this.context = cont;

        prefs = PreferenceManager.getDefaultSharedPreferences(cont);
        preferences = prefs;
        sharedPrefs = prefs;
        sharedPreferences = prefs;

        prefs.getBoolean("SimulateEclair", false);
        prefs.getBoolean("SimulateWifiOnly", false);
        prefs.getBoolean("client_activated", false);
        prefs.getBoolean("config_updated", false);
        prefs.getInt("app_data_version", 0);
        // Cached copy of the activation state; isSuspended, getClientID and toString read this
        // field, not the stored value.
        activatedState = prefs.getInt("activated_state", 0);
        prefs.getString("notification_uuid", null);
        adRecordPostStatus = prefs.getString("AD_RECORD_POST_STATUS", null);
        fhisDebugMode = prefs.getBoolean("fhis_debug_mode", false);
        dsDebugMode = prefs.getBoolean("ds_debug_mode", false);
    }

    public void setLastUpdate(long timestamp) {
        AppHelpers.putLongPreference(prefs, "lastupdate", timestamp);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns 0 until setKeyExchangeTtml has stored a value.
     */
    public long getKeyExchangeTtml() {
        return prefs.getLong("ThemisRestKeyExchangeTtml", 0L);
    }

    public void setKeyExchangeTtml(long ttml) {
        AppHelpers.putLongPreference(prefs, "ThemisRestKeyExchangeTtml", ttml);
    }

    public long getKeyExchangeLastCallTime() {
        return prefs.getLong("ThemisRestKeyExchangeLastCallTime", 0L);
    }

    public long getDnsKeyExchangeTtml() {
        return prefs.getLong("ThemisDnsKeyExchangeTtml", 0L);
    }

    public void setDnsKeyExchangeTtml(long ttml) {
        AppHelpers.putLongPreference(prefs, "ThemisDnsKeyExchangeTtml", ttml);
    }

    public long getDnsKeyExchangeLastCallTime() {
        return prefs.getLong("ThemisDnsKeyExchangeLastCallTime", 0L);
    }

    public void setDnsKeyExchangeLastCallTime(long time) {
        AppHelpers.putLongPreference(prefs, "ThemisDnsKeyExchangeLastCallTime", time);
    }

    public long getLastUpdate() {
        return prefs.getLong("lastupdate", 0L);
    }

    public boolean isDefaultBundle() {
        boolean isDefaultBundle = context.getResources().getBoolean(BoolResIds.default_bundle);
        return isDefaultBundle;
    }

    /**
     * Updates the cached field before the commit so isSuspended and getClientID see the new state
     * at once; commit writes synchronously.
     */
    public void setActivatedState(int newState) {

        Logger2.info("OM.ApplicationPrefs", AppHelpers.wrapStringBuilder("setActivatedState=").append(getAppActivatedStateString(newState)).toString());

        activatedState = newState;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activated_state", newState);
        editor.commit();
    }

    /**
     * Encrypts the key with a SharedKeyCrypto and stores the ciphertext as hex next to its key
     * bytes, with bytes 0 and 5 exchanged; getThemisKey reverses this. A null key leaves the
     * stored values untouched.
     */
    public void setThemisKey(ThemisKey themisKey) {

        if (null == themisKey) {
            return;
        }

        // Stored entropy is handed to SharedKeyCrypto as is, without undoing the swap; the bytes
        // written below are always the swap of the bytes just used to encrypt, so getThemisKey's
        // swap gives back the encryption key.
        String entropy = prefs.getString("themis_entropy_string", null);
        String encKeyString = null;

        SharedKeyCrypto themisCrypto = null;
        if(entropy == null) {
            themisCrypto = new SharedKeyCrypto();
        } else {
            themisCrypto = new SharedKeyCrypto(ClientUtil.hexStringToBytes(entropy));
        }

        // A null keyBytes leaves encKeyString null, which selects the error branch below.
        if (null != themisCrypto.keyBytes) {
            byte[] encBytes = themisCrypto.encrypt(ClientUtil.hexStringToBytes(themisKey.key));
            if (null != encBytes) {
                encKeyString = ClientUtil.bytesToHex(encBytes);
            }
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (null != encKeyString) {
            // The swap runs after encryption, so the ciphertext was made with the unswapped bytes;
            // it needs keyBytes to hold at least six bytes.
            byte[] ourEntropyBytes = themisCrypto.keyBytes;
            // Swap bytes 0 and 5 before storing the entropy
            byte temp = ourEntropyBytes[5];
            ourEntropyBytes[5] = ourEntropyBytes[0];
            ourEntropyBytes[0] = temp;

            String entropyString = ClientUtil.bytesToHex(ourEntropyBytes);

            editor.putString("themis_entropy_string", entropyString);
            editor.putString("themis_key", encKeyString);
        } else {
            Logger2.error("OM.ApplicationPrefs", "failed to generate encryption key");
            editor.putString("themis_key", themisKey.key);
        }

        // The key id is written in both branches.
        editor.putString("themis_uuid", themisKey.keyId);

        editor.commit();
    }

    /**
     * Reads the same default preferences file as prefs; returns null when any of the three values
     * is missing (apart from the no-entropy case below) or when AES setup or decryption fails.
     */
    public ThemisKey getThemisKey() {
        final SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);

        ThemisKey themisKey = null;

        String encKeyString = defaultPref.getString("themis_key", null);
        String entropyString = defaultPref.getString("themis_entropy_string", null);
        String keyIdString = defaultPref.getString("themis_uuid", null);

        if (encKeyString != null && entropyString != null && keyIdString != null) {
            byte[] ourEntropyBytes = ClientUtil.hexStringToBytes(entropyString);
            // Undo the swap of bytes 0 and 5
            byte temp = ourEntropyBytes[5];
            ourEntropyBytes[5] = ourEntropyBytes[0];
            ourEntropyBytes[0] = temp;

            byte[] encBytes = null;

            SecretKeySpec key = new SecretKeySpec(ourEntropyBytes, "AES");
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("AES");
            } catch (Exception e) {
                Logger2.error("OM.SharedKeyCrypto", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("SharedKeyCryto(byte []) failed ")));
                // Cleared entropy bytes act as the flag that skips decryption.
                ourEntropyBytes = null;
            }
            if (ourEntropyBytes != null) {

                encBytes = ClientUtil.hexStringToBytes(encKeyString);
                byte[] decryptedBytes = null;
                try {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    decryptedBytes = cipher.doFinal(encBytes);
                } catch (Exception e) {
                    Logger2.error("OM.SharedKeyCrypto", e.getMessage());
                }

                if (null != decryptedBytes) {
                    String keyString = ClientUtil.bytesToHex(decryptedBytes);
                    themisKey = new ThemisKey(keyString, keyIdString);
                }
            }
        } else if (encKeyString != null && keyIdString != null) {
            // With no entropy stored, the themis_key value is taken as the key itself, matching
            // the branch of setThemisKey that writes the key without encryption.
            themisKey = new ThemisKey(encKeyString, keyIdString);
        }

        return themisKey;
    }


    /**
     * After this getThemisKey returns null, since all three values it reads are gone.
     */
    public void deleteThemisKey()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("themis_entropy_string");
        editor.remove("themis_key");
        editor.remove("themis_uuid");
        editor.commit();
    }


    /**
     * State 3 is the value getAppActivatedStateString names ACTIVATED_SUSPENDED.
     */
    public boolean isSuspended()
    {
        return activatedState == 3;
    }


    public void setCellRxCounter(long byteCount) {
        AppHelpers.putLongPreference(prefs, "cellular_rx", byteCount);
    }

    public void setCellTxCounter(long byteCount) {
        AppHelpers.putLongPreference(prefs, "cellular_tx", byteCount);
    }

    /**
     * Stores 0 when the package info lookup throws.
     */
    public void storeCurrentAppVersionCode() {
        SharedPreferences.Editor editor = prefs.edit();
        int versionCode = 0;
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            versionCode = packageinfo.versionCode;
        } catch (Exception e) {
            Logger2.error("OM.ApplicationPrefs", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception: ")));
        }

        Logger2.info("OM.ApplicationPrefs", AppHelpers.concatInt("Application Data Version:", versionCode));
        editor.putInt("AppVersionCode", versionCode);
        editor.commit();
    }


    /**
     * Defaults to true until a value is stored under wifi_ip_reporting.
     */
    public boolean reportWiFiIP() {
        return prefs.getBoolean("wifi_ip_reporting", true);
    }


    /**
     * Keeps a JSON string of the form {"errorCode":{"5":["home_aa:bb"]}}. For error 5, ssid "home"
     * and bssid "aa:bb", the entry is "home_aa:bb". A bssid counts as already listed when it
     * equals the part after the last "_" of a stored entry.
     */
    public void setErrorCodeWithBssid(int errorCode, String ssid, String bssid) {

        String errorcodeBssid = AppHelpers.concatThreeStrings(ssid, "_", bssid);
        String errorCodeString = String.valueOf(errorCode);
        String errorcodeWithBssid = prefs.getString("errorcode_bssid", "");
        JsonParser parser = new JsonParser();
        JsonObject root = new JsonObject();
        JsonArray errorcodeBssidArray = new JsonArray();
        JsonObject errorCodeJson = null;

        // No stored JSON: builds {"errorCode":{code:[entry]}} from scratch.
        if (StringUtils.isNullOrEmpty(errorcodeWithBssid)) {
            errorcodeBssidArray.add(errorcodeBssid);
            errorCodeJson = new JsonObject();
            errorCodeJson.add(errorCodeString, errorcodeBssidArray);
            root.add("errorCode", errorCodeJson);
        } else {

            // Nothing here catches a stored value that is not a JSON object, so such a value makes
            // this method throw.
            root = parser.parse(errorcodeWithBssid).getAsJsonObject();
            errorCodeJson = root.getAsJsonObject("errorCode");

            if (errorCodeJson != null) {
                // Example: stored {"errorCode":{"5":["home_aa:bb"]}}, called with 5, "office",
                // "aa:bb": the bssid "aa:bb" matches the stored entry, so nothing is added.
                if ((errorCodeJson.has(errorCodeString))) {

                    errorcodeBssidArray = errorCodeJson.getAsJsonArray(errorCodeString);
                    boolean existingEntry = false;

                    if (errorcodeBssidArray.size() > 0) {
                        for (JsonElement e : errorcodeBssidArray) {
                            String eachValue = e.getAsString();
                            // the bssid follows the last "_", as the ssid may hold "_" itself
                            if (eachValue.substring(eachValue.lastIndexOf('_') + 1).equals(bssid)) {
                                existingEntry = true;
                                break;
                            }
                        }

                        if (!existingEntry) {
                            errorcodeBssidArray.add(errorcodeBssid);
                            errorCodeJson.add(errorCodeString, errorcodeBssidArray);
                            root.add("errorCode", errorCodeJson);
                        }
                    }
                } else {
                    // A code not seen yet gets its own one-entry array beside the existing codes,
                    // e.g. calling with 7 adds "7":["home_aa:bb"].
                    errorcodeBssidArray.add(errorcodeBssid);
                    errorCodeJson.add(errorCodeString, errorcodeBssidArray);
                    root.add("errorCode", errorCodeJson);
                }
            } else {
                // no error code json yet - create it and add it as element in root json
                errorcodeBssidArray.add(errorcodeBssid);
                errorCodeJson = new JsonObject();
                errorCodeJson.add(errorCodeString, errorcodeBssidArray);
                root.add("errorCode", errorCodeJson);
            }

        }
        // The JSON is written back on every call, even when no entry was added.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("errorcode_bssid", root.toString());
        editor.commit();

    }

    public void setDeviceStatus(int deviceStatus) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("device_status", deviceStatus);
        editor.commit();
    }

    public int getDeviceStatus() {
        return prefs.getInt("device_status", 0);
    }

    public void setLastDbMaintenanceTs() {
        SharedPreferences.Editor editor = prefs.edit();
        // Wall-clock milliseconds at the time of the call.
        editor.putLong("last_db_maintenance_ts", System.currentTimeMillis());
        editor.commit();
    }

    @Deprecated
    public void cleanExclusiveNetwork() {
        Logger2.info("OM.ApplicationPrefs", "cleanExclusiveNetwork()");
        // Writes an empty JSON array to its own preferences file, not to prefs.
        SharedPreferences preference = context.getSharedPreferences("exclusivesPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("exclusiveNetworks", "[]");
        editor.commit();
    }
    public void cleanExclusiveNetworkEx() {
        Logger2.info("OM.ApplicationPrefs", "cleanExclusiveNetworkEx()");
        // Same as cleanExclusiveNetwork but for a separate file and key.
        SharedPreferences preference = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("exclusiveNetworksEx", "[]");
        editor.commit();
    }

    /**
     * Zero or negative timestamps are ignored; saveACAReissueAttemptTS below stores any value.
     */
    public void saveCfcRegCheckTS(long ts) {
        if (ts > 0) {
            AppHelpers.putLongPreference(prefs, "cfc_regcheck_ts", ts);
        }
    }

    public void saveACAReissueAttemptTS(long ts) {
        AppHelpers.putLongPreference(prefs, "aca_reissue_attempt_ts", ts);
    }

    public void resetAcaSuspendIndex() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes later reads fall back to their default.
        editor.remove("aca_suspend_index");
        editor.commit();
    }

    public void saveACAMigrationAttemptTS(long ts) {
        if (ts > 0) {
            AppHelpers.putLongPreference(prefs, "aca_migration_attempt_ts", ts);
        }
    }

    /**
     * Reads Base64-encoded SSIDs joined by ":" from the preferred_pref file and decodes each as
     * UTF-8.
     */
    public List<String> getPreferredNetworks() {

        Logger2.info("OM.ApplicationPrefs", "getPreferredNetworks()");

        List<String> preferredNetworksList = new ArrayList<String>();

        SharedPreferences preference = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
        String preferredNetworkArrayStr = preference.getString("preferred_networks", "");

        try {
            // ":" works as the separator because standard Base64 output never contains it.
            StringTokenizer st = new StringTokenizer(preferredNetworkArrayStr, ":");

            if (st.countTokens() > 1) { // multiple ssid array?
                while (st.hasMoreTokens()) {
                    byte[] mySsidBytes = Base64.decode(st.nextToken(), Base64.DEFAULT);
                    String decodeSsid = new String(mySsidBytes, "UTF-8");
                    preferredNetworksList.add(decodeSsid);
                    Logger2.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
                }

            } else { // single ssid
                // Covers both one stored SSID and an empty stored value; the empty value decodes
                // to one empty string in the list.
                byte[] mySsidBytes = Base64.decode(preferredNetworkArrayStr, Base64.DEFAULT);
                String decodeSsid = new String(mySsidBytes, "UTF-8");
                preferredNetworksList.add(decodeSsid);
                Logger2.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
            }

            Logger2.info("OM.ApplicationPrefs", "getPreferredNetworks: ", preferredNetworksList.toString());
        } catch (Exception e) {
            Logger2.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }

        return preferredNetworksList;
    }

    public void enableAccountSettings(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_account_settings", enabled);
        editor.commit();
    }

    public static String getAppActivatedStateString(int val) {
        String[] strings = {"NOT_ACTIVATED", "ACTIVATED_DEFAULT", "ACTIVATED_COMPLETE", "ACTIVATED_SUSPENDED"};
        // Values outside 0..3 map to "?".
        return ((val >= 0) && (val < strings.length))?strings[val]:"?";
    }

    @Override
    public String toString() {

        return String.format("### ApplicationPrefs\nActivatedState=%s Guid=%s DefaultBundle=%s\n",
                getAppActivatedStateString(activatedState),
                DeviceInfoUtil.getSecuredDeviceId(context),
                isDefaultBundle());

    }

    /**
     * Later calls return the instance built with the first Context and ignore their argument.
     */
    public static ApplicationPrefs getInstance(Context cont) {
        if (instance == null) {
            instance = new ApplicationPrefs(cont);
        }
        return instance;
    }

    /**
     * In state 1 returns the secured device id and in state 0 the setup id "00001"; in every other
     * case it returns the stored dialerId, which is "00000" when none is stored.
     */
    public String getClientID(){

        boolean isStillRetrievingClientId = false;
        String clientId = prefs.getString("dialerId", "00000");
        int state = activatedState;

        if (prefs.getString("dialerId", "00000")
                .equals("00000")) {
            Logger2.info("OM.ApplicationPrefs", "client id not available");
            isStillRetrievingClientId = true;
        }

        // No valid client id in activated state 2: have one requested (or re-issue ACA credentials)
        if ((isStillRetrievingClientId
                || !DialerIdRetriever.isValidDialerId(clientId))
                && (state == 2)) {

            // With auto-assigned credentials a re-issue event is broadcast instead of posting the
            // client id message.
            if (UserPrefs.getInstance(context).isAutoAssignedCredentials()) {
                Logger2.info("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            }
            else {
            // Kick off the message sender
            getMessageSender(context).sendMessageWhat(1);
            Logger2.info("OM.ApplicationPrefs", "Getting dialer id from server.");
            }
        }
        else if (state == 1) {
            clientId = DeviceInfoUtil.getSecuredDeviceId(context);
        } else if (state == 0) {
            clientId = "00001"; // default clientId to be used during setup
        }

        // In state 2 without a valid id the stored value is still returned, so callers may get
        // "00000" while the request is pending.
        return clientId;
    }

    /**
     * Built once and kept in a static field; later calls ignore their Context.
     */
    public final MessageSender getMessageSender(Context cont) {
        if (messageSender == null) {
            messageSender = new MessageSender(cont);
        }

        return messageSender;
    }

    public static void triggerClientIdRequest(ApplicationPrefs appPrefs) {
        appPrefs.requestClientId();
    }

    /**
     * Appends name=value with the value URL-encoded as UTF-8, prefixing "&" unless the builder is
     * empty; e.g. "lang","en_US" then "model","Pixel 3" gives "lang=en_US&model=Pixel+3". A null
     * value is sent as the text "null".
     */
    public final void appendParam(StringBuilder sb, String name, String value) {

        String encodedValue;
        try {
            encodedValue = URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedValue = value;
        }
        String fullString = String.format("%s=%s", name, encodedValue);
        if (sb.length() != 0) {
            fullString = "&".concat(fullString);
        }

        sb.append(fullString);
    }


    // requests the client ID from the server unless a request is in progress or already answered
    public final void requestClientId() {
        synchronized (this) {
            String url = "";

            // A second call while a request is running, or after one was answered, returns without
            // sending.
            if (clientIdState == ClientIdState.RETRIEVING_CLIENT_ID
                    || clientIdState == ClientIdState.RECEIVED_CLIENT_ID) {
                Logger2.info("OM.ApplicationPrefs", new Object[] {"state: " + clientIdState.toString()});
                return;
            }

            // change state to get client ID
            clientIdState = ClientIdState.RETRIEVING_CLIENT_ID;

            // Read after the state change, so an empty URL resets the state below and a later call
            // can try again.
            url = Config.getInstance(context).getDialerIdUrl();

            if (!StringUtils.isNullOrEmpty(url)) {
                StringBuilder sb = new StringBuilder();
                // Parameters appear in the query in the order appended here.
                appendParam(sb, "lang", Locale.getDefault().toString());
                appendParam(sb, "targetclass", context.getString(StringResIds.target_class));
                appendParam(sb, "targetplatform", "Android");
                appendParam(sb, "prodname", context.getString(StringResIds.entity_name));
                appendParam(sb, "prodversion", context.getString(StringResIds.ipass_internal_version_number));
                appendParam(sb, "guid", DeviceInfoUtil.getSecuredDeviceId(context));
                appendParam(sb, "profile", Config.getInstance(context).getProfileID());
                appendParam(sb, "customer", Config.getInstance(context).getCompanyID());
                appendParam(sb, "manufacturer", android.os.Build.MANUFACTURER);
                appendParam(sb, "model", android.os.Build.MODEL);
                appendParam(sb, "emailaddress", UserPrefs.getInstance(context).getActivationEmail());

                DialerIdRetriever dialerIdRetriever = new DialerIdRetriever(url, "application/text",  context.getResources().getString(StringResIds.aca_key_value));
                // Gives "<url>?lang=...&targetclass=...&...&emailaddress=...".
                String dialerIdUrl = String.format("%s?%s", url, sb.toString());
                // The handler holds this instance so the server reply can be handled against it.
                dialerIdRetriever.callback = new DialerIdHandler(this);
                dialerIdRetriever.client.sendHttpRequest(dialerIdUrl, 0, null, 0);
            } else {
                Logger2.error("OM.ApplicationPrefs", "invalid dialer id URL");
                clientIdState = ClientIdState.INIT;
            }
        }
    }

    /**
     * Returns null for the "00000" default or an id DialerIdRetriever rejects, unlike getClientID,
     * which returns the stored value.
     */
    public String getValidClientId() {
        String clientId = prefs.getString("dialerId", "00000");

        if (clientId.equals("00000") || !DialerIdRetriever.isValidDialerId(clientId)) {
            Logger2.info("OM.ApplicationPrefs", "client id not available");
            return null;
        }

        return clientId;
    }

    public static Context getContext(ApplicationPrefs appPrefs) {
        return appPrefs.context;
    }

    public static MessageSender messageSenderFor(ApplicationPrefs appPrefs, Context context) {
        return appPrefs.getMessageSender(context);
    }

    /**
     * Writes the same default preferences file that getClientID and getValidClientId read, without
     * needing an instance.
     */
    public static void setClientID(Context context, String dialerId){

        final SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPref.edit();
        editor.putString("dialerId", dialerId);
        editor.commit();
    }

    /**
     * The next setErrorCodeWithBssid call then starts a fresh JSON document.
     */
    public void clearUniqueBssidList() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("errorcode_bssid");
        editor.commit();
    }
}
