package app.location;

import android.content.Context;
import android.os.Handler;


import app.common.MapScreenState;
import app.hotspot.HotspotSdk;
import com.telekom.premiumwifi.R;

/**
 * Fetches the map key into the shared MapScreenState.googleApiKey, which the Places URL
 * builders read when they run.
 */
public class GoogleApiKeyRequest extends HotspotRequest {
    
    @Override
    public int getMessageType() {
        return MapUtils.ResultType.GOOGLE_API_KEY_RESULT.ordinal();
    }
    
    @Override
    public String getUrlString() {
        HotspotSdk.checkInitialized();
        String url = context.getString(R.string.finder_directory_url);
        url = HotspotUrls.mapKeyUrl(url);
        return url;
    }
    
    public GoogleApiKeyRequest(Context context, Handler callback, String modelVersion) {
        super(context, callback);
        createHttpClient();
    }
    
    @Override
    public void parseResponse(String response) {
        // The parser handles malformed JSON itself and returns null for it.
        MapScreenState.googleApiKey = settings.parseHotspotGoogleAPIKeyResponse(context, response);
    }
}
