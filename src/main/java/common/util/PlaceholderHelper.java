package common.util;

import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Fills the $PLACEHOLDER$ of a FHIS clicker script with a made-up value of the named kind
 * (randomTel, randomPostalCode, randomEmail, randomUsername, randomPassword). Each kind is made once
 * and kept in the preferences, so every portal form gets the same values.
 */
public final class PlaceholderHelper {

    public static final String PLACEHOLDER = "$PLACEHOLDER$";

    public static SharedPreferences preferences;

    private static final SecureRandom random = new SecureRandom();

    private PlaceholderHelper() {
    }

    /**
     * The script as given when it has no placeholder or the kind is unknown.
     */
    public static String applyPlaceholder(String placeholderType, String js) {
        if (js == null || placeholderType == null || !js.contains(PLACEHOLDER)) {
            return js;
        }
        String value = preferences != null ? preferences.getString(placeholderType, null) : null;
        if (value == null) {
            value = makeValue(placeholderType);
            if (value == null) {
                return js;
            }
            if (preferences != null) {
                preferences.edit().putString(placeholderType, value).apply();
            }
        }
        return js.replace(PLACEHOLDER, value);
    }

    private static String makeValue(String placeholderType) {
        switch (placeholderType) {
            case "randomTel":
                return "0170" + digits(7);
            case "randomPostalCode":
                return digits(5);
            case "randomEmail":
                return letters(8) + "@" + letters(6) + ".com";
            case "randomUsername":
                return letters(8);
            case "randomPassword":
                return letters(6) + digits(4);
            default:
                return null;
        }
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    private static String letters(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString().toLowerCase(Locale.US);
    }
}
