package app.device.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;

import app.config.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 *      DeviceInfoUtil utility class provides methods to get device information like GUID,
 *      Android Info etc.
 *
 */
public class DeviceInfoUtil {

    public static String logTag = "DeviceInfo";		// class log TAG for debug

    static public String cachedDeviceId = "";			// Cached device GUID

    public static boolean isFaultyMarshmallowReleaseVersion() {
        // True only for SDK 23 with release exactly "6.0", ignoring case; "6.0.1" does not match.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M //23 (M)
                && Build.VERSION.RELEASE.equalsIgnoreCase("6.0")) {
            return true;
        }
        return false;
    }

    public static String getAndroidIdOrRandom(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String faultyAndroidId = "9774d56d682e549c";
        // Empty, null or the listed value is replaced by a random UUID without dashes, 32 hex
        // characters. It is new on every call and is not stored here.
        if(StringUtils.isNullOrEmpty(androidId) ||
                androidId.equalsIgnoreCase(faultyAndroidId)) {
            androidId = java.util.UUID.randomUUID().toString().replace("-","");
        }
        return androidId;
    }

    /**
     * Generates a SCA compliant device GUID.
     * For outer use call getSecuredDeviceId()
     *
     * @param context for package name to be used as one of the GUID
     * @return  SCA compliant device GUID
     *
     */
    private static String generateSecureDeviceId(Context context) {

        // Get the Android ID
        StringBuilder deviceId = new StringBuilder(getAndroidIdOrRandom(context));

        // Changing the salt or the package name changes every newly generated ID; IDs already
        // saved in preferences are kept.
        final String SALT = "#SCA20170315r" ;

        // Append the salt and our package name
        deviceId.append(SALT);
        deviceId.append(context.getPackageName());

        // Compute a SHA-256 digest of the ID
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(deviceId.toString().getBytes());
        }
        catch (NoSuchAlgorithmException e) {
            Logger2.error(logTag, "getSHA256Digest: " , e.getMessage());
        }

        // Base64 encode it
        String cookie = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        return cookie;
    }

    /**
     * Gets a SCA compliant device GUID, retrieves if already generated & saved in shared preference.
     * if already generated, else generates and saves it to preference & returns back GUID
     *
     * @param context for package name to be used as one of the GUID
     * @return SCA compliant device GUID
     *
     */
    public static synchronized String getSecuredDeviceId(Context context) {
        String id;
        // Lookup order is the memory cache, then preferences, then a new ID. Saving matters
        // because the Android ID part may be random and would differ on the next generation.
        if(StringUtils.isNullOrEmpty(cachedDeviceId)) {
            SharedPreferences prefs = ApplicationPrefs.getInstance(context).sharedPrefs;
            id = prefs.getString("GUID", null);
            if(StringUtils.isNullOrEmpty(id)) {
                id = generateSecureDeviceId(context);
                SharedPreferences.Editor editor = ApplicationPrefs.getInstance(context).sharedPrefs.edit();
                editor.putString("GUID", id);
                // commit writes synchronously, so the ID is on disk before it is returned.
                editor.commit();
            }
            cachedDeviceId = id;
        }
        else {
            id = cachedDeviceId;
        }
        return id;
    }

    /**
     * Gets android release version. The entire string, for example, "1.0" or "3.4b5".
     *
     * @return version release version
     *
     */
    public static String getAndroidRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Gets android sdk version
     *
     * @return SDK version
     *
     */
    public static int getAndroidSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

}
