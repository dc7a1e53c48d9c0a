/*
 * Requests a Places photo for a photo reference with the given size limits. The size limits arrive
 * as strings and are passed to the URL unchecked. getMessageType and parseResponse are inherited,
 * so a 200 reply stores nothing and sends what -1 to resultHandler.
 */
package app.location;

import android.content.Context;
import android.os.Handler;

import app.res.StringRes;

public class PhotoRequest extends HotspotRequest {
    public String maxHeight;
    public String maxWidth;
    public String photoReference;
    
    public PhotoRequest(Context context, Handler callback, String maxHeight, String maxWidth, String photoRef) {
        super(context, callback);
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        this.photoReference = photoRef;
    }
    
    @Override
    public String getShowMessageString() {
        return context.getResources().getString(StringRes.ls_searching_googleplace);
    }
    
    @Override
    public String getUrlString() {
        // The same searching text as the other Places requests is shown while the photo loads.
        return HotspotUrls.photoUrl(this.maxHeight, this.maxWidth, this.photoReference);
    }
}
