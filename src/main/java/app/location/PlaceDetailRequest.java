package app.location;

import android.content.Context;
import android.os.Handler;


import app.common.MapScreenState;
import app.res.StringRes;

/**
 * Fetches details for one place reference. It shares MapScreenState.placeResult with
 * NearbySearchRequest, so the response parsed last wins.
 */
public class PlaceDetailRequest extends HotspotRequest {
    public String placeReference;
    
    
    public PlaceDetailRequest(Context context, Handler callback, String placeReference) {
        super(context, callback);
        createHttpClient();
        this.placeReference = placeReference;
    }
    
    @Override
    public int getMessageType() {
        return MapUtils.ResultType.GP_DETAIL_RESULT.ordinal();
    }
    
    @Override
    public String getShowMessageString() {
        return context.getResources().getString(StringRes.ls_searching_googleplace);
    }
    
    @Override
    public String getUrlString() {
        return HotspotUrls.detailsUrl(this.placeReference);
    }
    
    @Override
    public void parseResponse(String response) {
        // The parser handles malformed JSON itself and returns a record without a status.
        MapScreenState.placeResult = settings.parseHotspotGPDetailResponse(context, response);
    }
}
