/*
 * Gson target for a search reply that carries either hotspots or clusters.
 */
package app.hotspot;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class HotspotResponse {

	public enum ResponseType { HOTSPOT, CLUSTER }

	@SerializedName("Hotspots")
	public Hotspot2[] hotspots ;

	@SerializedName("Clusters")
	public HotspotCluster[] clusters ;

	public List<Hotspot2> getHotspots() {
		return Arrays.asList(hotspots);
	}

	public ResponseType getResponseType() {
		// Clusters win when both arrays are set, and the result is null when neither is.
		return clusters != null ? ResponseType.CLUSTER : hotspots != null ? ResponseType.HOTSPOT : null ;
	}

}
