package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the app's default SharedPreferences in a static field that is shared by every instance.
 */
public class PolicyPreferences {
    public static SharedPreferences preferences;

    public void load (Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * load must have been called first, because preferences is null until then.
     */
    @Override
    public String toString() {
        return preferences.getAll().toString();
    }
}
