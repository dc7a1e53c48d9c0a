package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.location.HotspotGPRecord;

/**
 * Shared state and checks of the map screens: the map key fetched by GoogleApiKeyRequest and the
 * last parsed Places result.
 */
public class MapScreenState {

    public static String googleApiKey;

    public static HotspotGPRecord placeResult;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
