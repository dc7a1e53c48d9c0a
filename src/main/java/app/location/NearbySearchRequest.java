package app.location;

import android.content.Context;
import android.os.Handler;


import app.common.MapScreenState;
import app.res.StringRes;

/**
 * Places nearby search around latitude/longitude with a fixed radius of "1000". The parsed result
 * replaces the shared MapScreenState.placeResult.
 */
public class NearbySearchRequest extends HotspotRequest {
    public String keyword=null;
    
    public NearbySearchRequest(Context context, Handler callback, String latitude, String longtitude, String keyword) {
        super(context, callback);
        createHttpClient();
        this.latitude = latitude;
        this.longitude = longtitude;
        this.keyword = keyword;
    }
    
    @Override
    public int getMessageType() {
        return MapUtils.ResultType.GP_BASIC_RESULT.ordinal();
    }
    
    @Override
    public String getShowMessageString() {
        return context.getResources().getString(StringRes.ls_searching_googleplace);
    }
    
    @Override
    public String getUrlString() {
        // latitude and longitude are the inherited HotspotRequest fields set in the constructor.
        return HotspotUrls.nearbySearchUrl(this.latitude, this.longitude, "1000", this.keyword);
    }
    
    
    @Override
    public void parseResponse(String response) {
        // The parser handles malformed JSON itself and returns a record without a status.
        MapScreenState.placeResult = settings.parseHotspotGPBasicResponse(response);
    }
}
