/*
 * Gson target for one cluster: its "Size" count and the "Hotspots" it groups.
 */
package app.hotspot;

import com.google.gson.annotations.SerializedName;

public class HotspotCluster {
	@SerializedName("Size")
	public int size ;
	
	@SerializedName("Hotspots")
	public Hotspot2[] hotspots ;
}
