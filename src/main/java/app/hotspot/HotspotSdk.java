/*
 * Keeps SDK settings and shared services in static fields that initialize fills and
 * checkInitialized verifies. The first successful initialize creates the LocationService and calls
 * its initialize. It then builds a HotspotFinder wired to that store and gives it its endpoint URL
 * parts. Later calls only refresh the static settings and one field of the existing client.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.content.Context;

import location.provider.LocationService;
import hotspot.search.HotspotFinder;
import android.text.TextUtils;

import com.telekom.premiumwifi.R;

@SuppressLint("StaticFieldLeak") public class HotspotSdk {
	
	public static Context appContext ;
	public static String sdkKey ;
	public static String partnerName ;
	public static String region ;
	
	public static LocationService hotspotStore ;
	public static HotspotFinder apiClient ;
	public static boolean initialized = false ;
	
	/**
	 * Initializes the hotspot SDK
	 * @param clientId Client Id
	 * @param region Client's region
	 * @param context Application Context
	 * @param partner Partner name. "ExamplePartner" will be used if this is empty.
	 */
	public static void initialize(String clientId, String region, Context context, String partner) {
		// Fails with AssertionError before any static field changes when context is null or
		// clientId is null or empty.
		if (context == null || TextUtils.isEmpty(clientId) ) {
			throw new AssertionError("Context/SDK Key cannot be empty/null!") ;
		}
		
		appContext = context ;
		sdkKey = clientId ;
		partnerName = TextUtils.isEmpty(partner) ? "ExamplePartner" : partner ;
		HotspotSdk.region = TextUtils.isEmpty(region) ? "" : region ;
		
		// The initialized flag keeps a second call from creating another store and client.
		if (!initialized) {
			hotspotStore = new LocationService(appContext);
			hotspotStore.initialize(appContext);
			apiClient = new HotspotFinder(appContext, clientId, region, hotspotStore) ;
			apiClient.setUrlData(appContext.getString(R.string.finder_directory_url), "v4/getnearbyhotspots", "getwithingeohashcluster");
			initialized = true ;
		} else {
			apiClient.clientId = HotspotSdk.region ;
		}
	}

	public static void checkInitialized() {
		// Checks only appContext and sdkKey, which are both set near the start of initialize.
		if (appContext == null || TextUtils.isEmpty(sdkKey)) {
			throw new AssertionError("SDK not initialized! Call initialize(sdkKey, context) first!") ;
		}
	}
}
