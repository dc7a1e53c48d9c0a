package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.threeten.bp.Instant;

/**
 * The app's settings, each under its key in the default shared preferences. Instants are stored as
 * epoch milliseconds.
 */
public enum PrefKey {
    FIRST_START("first_start", Boolean.TRUE),
    TUTORIAL_SHOWN("tutorial_shown", Boolean.FALSE),
    GTC_CONFIRMED("gtc_confirmed", Boolean.FALSE),
    GDPR_OPTOUT("gdpr_optout", Boolean.FALSE),
    VPN_MANUAL_DISABLED("vpn_manual_disabled", Boolean.FALSE),
    ACA_TOKEN("aca_token", null),
    JW_TOKEN("jw_token", null),
    INFLIGHT_USER("inflight_user", null),
    INFLIGHT_PASS("inflight_pass", null),
    SDK_KEY_TKOM_SPEEDTEST("sdk_key_tkom_speedtest", null),
    SDK_KEY_IPASS_LOCATION("sdk_key_ipass_location", null),
    SDK_KEY_IPASS_SMARTCONNECT("sdk_key_ipass_smartconnect", null),
    VPN_USER("vpn_user", null),
    VPN_PASS("vpn_pass", null),
    VPN_VALID_FROM("vpn_valid_from", null),
    VPN_VALID_TO("vpn_valid_to", null),
    CONTRACT_BEGIN("contract_begin", null),
    CONTRACT_END("contract_end", null);

    public final String key;
    public final Object defaultValue;
    /** Resource holding the default value, or null when defaultValue is the default. */
    public final Integer defaultResId;

    PrefKey(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.defaultResId = null;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanValue(Context context) {
        return prefs(context).getBoolean(key, Boolean.TRUE.equals(defaultValue));
    }

    public String getStringValue(Context context) {
        return prefs(context).getString(key, (String) defaultValue);
    }

    public Instant getInstantValue(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(key))
            return (Instant) defaultValue;
        return Instant.ofEpochMilli(prefs.getLong(key, 0L));
    }

    /** Stores a Boolean, String or Instant; null removes the setting. */
    public void setValue(Context context, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Instant)
            editor.putLong(key, ((Instant) value).toEpochMilli());
        else
            editor.putString(key, value.toString());
        editor.apply();
    }
}
