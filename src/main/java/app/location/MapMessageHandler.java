/*
 * Dispatches messages sent to the map screen by comparing their code with ResultType ordinals.
 * Place results are read from MapScreenState.placeResult, not from the message: an OK basic result
 * starts a detail query, and an OK detail result shows the place info and loads its photos. A
 * photo timeout cancels the download tasks, and back-key or error-dialog messages close the
 * activity.
 */
package app.location;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.hotspot.Hotspot2;
import com.bramevel.ui.activity.MapsActivity;
import app.common.MapScreenState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapMessageHandler extends Handler {
    public final MapsActivity activity;

    public MapMessageHandler(MapsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        HotspotGPRecord mHotspotGPRecord = MapScreenState.placeResult;
        if (msg.what == MapUtils.ResultType.GP_BASIC_RESULT.ordinal()) {
            if (mHotspotGPRecord != null && mHotspotGPRecord.status != null && mHotspotGPRecord.status.equalsIgnoreCase("OK")) {
                final String reference = mHotspotGPRecord.detailReference;
                MapsActivity.startDetailQuery(activity, reference);
                return;
            } else {
                // Any status other than OK, including a null record or status, ends by refreshing
                // the selected location info at the bottom; a denied request also starts a search
                // first, but only when the selected marker is tagged with a hotspot.
                if (mHotspotGPRecord != null && mHotspotGPRecord.status != null && mHotspotGPRecord.status.equalsIgnoreCase("REQUEST_DENIED")) {
                    if (MapsActivity.getSelectedMarker(activity) != null && (MapsActivity.getSelectedMarker(activity).getTag() != null) && (MapsActivity.getSelectedMarker(activity).getTag()instanceof Hotspot2)) {
                        Hotspot2 hotspot = (Hotspot2) MapsActivity.getSelectedMarker(activity).getTag();
                        GoogleApiKeyRequest googleApiKeyRequest = new GoogleApiKeyRequest(activity, MapsActivity.getHandler(activity), hotspot.mapSearchName);
                        googleApiKeyRequest.showProgress = false;
                        googleApiKeyRequest.search();
                    }
                }
            }
        } else if (msg.what == MapUtils.ResultType.GP_DETAIL_RESULT.ordinal()) {
            if (mHotspotGPRecord != null && mHotspotGPRecord.status != null && mHotspotGPRecord.status.equalsIgnoreCase("OK")) {
                MapsActivity.handleInfo(activity, mHotspotGPRecord);
                List<String> photoIdList = new ArrayList<String>();
                Map<String, String> name_ratio = mHotspotGPRecord.photoReferences;
                // Only the keys of photoReferences are used as photo ids; the values are ignored.
                for (Map.Entry<String, String> entry : name_ratio.entrySet()) {
                    String photoID = entry.getKey();
                    photoIdList.add(photoID);
                }
                MapsActivity.loadPhotos(activity, photoIdList);
            }
        } else if (msg.what == MapUtils.ResultType.IMAGEDOWNLOAD_TIMEOUT.ordinal()) {
            int which = msg.arg1;
            // Only arg1 of 0 acts: every pending photo task is cancelled, and the pager is hidden
            // when no bitmap has been loaded.
            if (which == 0) {
                for (int i = 0; i < MapsActivity.getPhotoTasks(activity).size(); i++) {
                    if ((MapsActivity.getPhotoTasks(activity) != null) && (MapsActivity.getPhotoTasks(activity).get(i) != null))
                        MapsActivity.getPhotoTasks(activity).get(i).cancel(true);
                    if (MapsActivity.getPhotoBitmaps(activity).size() == 0) {
                        MapsActivity.getPhotoPager(activity).setVisibility(View.GONE);
                    }
                }
                MapsActivity.getPhotoProgress(activity).setVisibility(View.GONE);
            }
            return;
        } else if (msg.what == MapUtils.ResultType.BACKKEY_PRESSED.ordinal()) {
            activity.finish();
            return;
        } else if (msg.what == MapUtils.ResultType.ERROR_DIALOG_OK.ordinal()) {
            activity.finish();
            return;
        } else {
            return;
        }

        // Reached by a basic result whose status is not OK and by every detail result; all other
        // codes return earlier.
        MapsActivity.showSelectedLocationInfo(activity);
    }
}
