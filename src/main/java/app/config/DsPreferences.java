package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "DsPref" preference file. The device id lives in a separate "hotspot" file.
 */
public class DsPreferences {

    public SharedPreferences preferences;
    /**
     * One shared instance, created on the first getInstance call.
     */
    public static DsPreferences sInstance;

    /**
     * To Get instance of DsPreferences in other classes.
     * 
     * @param context   Context used to instantiate DsPreferences
     * @return DsPreferences   Instance of DsPreferences
     */
    public static synchronized DsPreferences getInstance(Context context) {

        // The first caller's context builds the instance. Later contexts are ignored. The method
        // is synchronized, so concurrent first calls create only one.
        if (sInstance == null) {
            sInstance = new DsPreferences(context);
        }

        return sInstance;
    }

    /**
     * Constructor for DsPreferences
     * 
     * @param context   Context used to access application shared preferences
     */
    public DsPreferences(Context context) {

        // Private to this application.
        preferences = context.getSharedPreferences("DsPref",
            Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no device id has been stored.
     */
    public static String getPrefDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        return preferences.getString("device-id", null);
    }

    public static void setPrefDeviceId(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device-id", deviceId);
        // Commit writes synchronously. Its success result is ignored.
        editor.commit();
    }

    /**
     * This method is to get the value of first_connection pref key
     * 
     * @return value of first_connection
     */
    public boolean isDsFirstConnection() {

        // Reads as true until a value has been stored.
        return preferences.getBoolean("first_connection", true);
    }

    /**
     * This method is to get the value of ixvirio_registered pref key
     * 
     * @return value of ixvirio_registered
     */
    public boolean isDsRegistered() {

        // Reads as false until registration has been recorded.
        return preferences.getBoolean("ixvirio_registered", false);
    }

    /**
     * This method is to set the value of ixvirio_registered
     * 
     * @param value   value which is stored in ixvirio_registered
     */
    public void setDsRegistered(boolean value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ixvirio_registered", value);
        editor.commit();
    }

}
