/*
 * Applies the result of an offline hotspot search to the maps screen's sliding panel. Nothing
 * changes unless the search succeeded offline with a hotspot-type response and a non-null list. A
 * non-empty list fills the panel. An empty one clears the panel, picks an offline message based on
 * whether any locations are saved, and may show the feedback dialog. Any NullPointerException
 * raised along the way is caught and dropped, which can leave the panel partly updated.
 */
package app.location;

import app.hotspot.HotspotResponse;
import app.hotspot.HotspotSdk;
import app.res.StringRes;
import com.bramevel.ui.activity.MapsActivity;
import hotspot.search.model.HotspotSearchStatus;

/*
 *
 * Updates the sliding panel with the result of an offline search.
 *
 */

public class HotspotSearchRunnable implements Runnable {
    public final HotspotSearchStatus mStatus;
    public final HotspotResponse mResponse;
    public final MapsActivity mActivity;

    public HotspotSearchRunnable(MapsActivity.OfflineSearchCallback callback, HotspotSearchStatus status, HotspotResponse response, MapsActivity activity) {
        mStatus = status;
        mResponse = response;
        mActivity = activity;
    }

    @Override
    public void run() {
        try {
            if (mStatus == HotspotSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                if (mResponse != null && mResponse.getResponseType() == HotspotResponse.ResponseType.HOTSPOT && mResponse.getHotspots() != null) {
                    if (mResponse.getHotspots().size() > 0) {
                        // The near text is cleared first, then the count is set, then the list is
                        // passed together with the current location.
                        MapsActivity.getSlidingFragment(mActivity).nearText.setText("");
                        MapsActivity.getSlidingFragment(mActivity).updateSize(mResponse.getHotspots().size());
                        MapsActivity.getSlidingFragment(mActivity).updateDataSet(mResponse.getHotspots(), MapsActivity.getCurrentLocation(mActivity));
                    } else { // Got a valid response but no hotspots.
                        Object[] data = new Object[]{"No saved locations"};

                        MapsActivity.getSlidingFragment(mActivity).updateSize(0); // clear out sliding panel

                        MapsActivity.getSlidingFragment(mActivity).updateDataSet(mResponse.getHotspots(), MapsActivity.getCurrentLocation(mActivity));

                        HotspotSdk.checkInitialized();
                        // The message shown depends on whether any offline locations are saved.
                        if (HotspotSdk.apiClient.getSavedOfflineLocations().size() > 0) {
                            MapsActivity.getSlidingFragment(mActivity).setOfflineMsg(mActivity.getString(StringRes.ls_offline_list_search_locations));
                        } else {
                            MapsActivity.getSlidingFragment(mActivity).setOfflineMsg(mActivity.getString(StringRes.ls_offline_list_no_locations));
                        }

                        // Show the feedback dialog while the activity is still active.
                        if ((!MapsActivity.isFeedbackDialogShown(mActivity)) && (!mActivity.isFinishing())) {
                            MapsActivity.showFeedbackDialog(mActivity);
                        }
                    }

                }// End if status is success.
            }
        } catch (NullPointerException ex) {
            Object[] data = new Object[]{ex.getMessage()};
        }
    }
}
