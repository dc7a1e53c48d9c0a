/*
 * Callback that receives a search status, the parsed response and a result count.
 */
package app.hotspot;

import hotspot.search.model.HotspotSearchStatus;

public interface HotspotResponseListener {

	public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse hotspotResponse, int resultCount) ;
}
