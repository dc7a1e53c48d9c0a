/*
 * Holds one hotspot as public fields that Gson reads from and writes to the JSON keys named by
 * each SerializedName. Instances come from Gson through the empty constructor or are copied from
 * an app.model.Hotspot2. Identity rests on one joined string: toString concatenates ssid, siteName
 * and siteAddress, equals compares that text, and hashCode hashes it once and caches the result.
 */
package app.hotspot;


import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * This class represents a hotspot.
 */
public class Hotspot2 {


	@SerializedName("SSID")
	public String ssid ;

	@SerializedName("ProviderName")
	public String providerName ;

	@SerializedName("MACAddress")
	public String macAddress ;

	@SerializedName("SiteName")
	public String siteName ;

	@SerializedName("SiteAddress")
	public String siteAddress ;

	@SerializedName("SiteType")
	public String siteType ;

	@SerializedName("MediaAccessType")
	public String mediaAccessType ;

	@SerializedName("CustomerID")
	public String customerId ;

	@SerializedName("PopID")
	public String popId ;

	@SerializedName("MapSearchName")
	public String mapSearchName ;

	@SerializedName("City")
	public String city ;

	@SerializedName("State")
	public String state ;

	@SerializedName("Country")
	public String country ;

	@SerializedName("Latitude")
	public double latitude ;

	@SerializedName("Longitude")
	public double longitude ;

	@SerializedName("Distance")
	public double distance ;

	@SerializedName("SiteDescription")
	public String siteDescription ;

	@SerializedName("UID")
	public String uid ;

	@SerializedName("zomgid")
	public int zomGid ;

	@SerializedName("Region")
	public String siteRegion ;


	// Store the hash code for each hotspot, 0 until computed
	public int cachedHashCode = 0 ;

	public Hotspot2() {

	}


	/**
	 * Copies field for field, except that the source region goes to siteRegion; cachedHashCode
	 * stays 0.
	 */
	public Hotspot2(app.model.Hotspot2 hotspot) {
		 ssid  = hotspot.ssid ;
		providerName = hotspot.providerName ;
		 macAddress = hotspot.macAddress ;

		 siteName = hotspot.siteName ;
		 siteAddress = hotspot.siteAddress ;

		 siteType = hotspot.siteType ;
		 mediaAccessType = hotspot.mediaAccessType ;
		 customerId = hotspot.customerId ;
		 popId = hotspot.popId ;
		 mapSearchName = hotspot.mapSearchName ;

		 city = hotspot.city ;
		 state = hotspot.state ;
		 country = hotspot.country ;

		 latitude = hotspot.latitude ;
		 longitude = hotspot.longitude ;
		 distance = hotspot.distance ;

		 siteDescription = hotspot.siteDescription ;
		 uid =  hotspot.uid ;
		 zomGid =  hotspot.zomGid ;
		 siteRegion = hotspot.region ;
	}


	/**
	 * cachedHashCode carries no annotation, so Gson writes it under its own field name.
	 */
	public String toJsonString() {
		return new Gson().toJson(this);
	}


	// Hash of ssid + siteName + siteAddress, using a multiplier of 31
	@Override
	public int hashCode() {
		// Zero means not yet computed, so text whose hash is 0 is rehashed on each call, and later
		// changes to the three fields leave the cached value as it was.
		if(cachedHashCode == 0) {
			char[] chars = (ssid + siteName + siteAddress).toCharArray() ;
			if(chars.length > 0) {
				for (char aChar : chars) {
					// Gives the same result as String.hashCode of the joined text: "ab" gives
					// 97*31+98 = 3105, and a null field joins as "null".
					cachedHashCode = cachedHashCode * 31 + aChar;
				}
			}
		}
		return cachedHashCode ;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Hotspot2 && (ssid + siteName + siteAddress).equals(o.toString());
	}

	@Override
	public String toString() {
		return ssid + siteName + siteAddress ;
	}
}
