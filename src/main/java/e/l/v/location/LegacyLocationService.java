package e.l.v.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.sollevel.events.OMLocationEvent;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.diagnostics.accumulator.LeafAccumulator;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.events.EventCenter;

/**
 * Legacy Location Service, backed by the platform LocationManager.
 * Used where google play services is not available.
 */
public class LegacyLocationService extends LocationService implements LocationListener {
		
	/**
	 * No connect step is needed; connect() keeps the base no-op.
	 */
	public LegacyLocationService(Context context){
		super(context);
	}
	
	/**
	 * Provider enable/disable and status changes are deliberately ignored.
	 */
	@Override
	public void onProviderDisabled(String provider){
		
	}
	@Override
	public void onProviderEnabled(String provider){
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
		
	}
	
	@Override
	public void onLocationChanged(Location location){

        // Same handling as the Google Play service: wall-clock receipt time, rounded coordinates,
        // and the extras kept when absent.
        fixTimeMillis = System.currentTimeMillis();
        getLat(location);
        getLong(location); // get rounded values
        
        // get provider.
        provider = location != null ? location.getProvider() : "unknown";
        // get accuracy
        if (location != null)
            accuracy = location.getAccuracy();
        // get event extras
        if (location != null) {
            int apiLevel = Build.VERSION.SDK_INT;
            // getElapsedRealtimeNanos requires API 17.
            if (apiLevel >= 17)
                elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        }
        if (location != null && location.hasAltitude()) {
            altitude = location.getAltitude();
        }
        if (location != null && location.hasBearing()) {
            bearing = location.getBearing();
        }
        if (location != null && location.hasSpeed()) {
            speed = location.getSpeed();
        }

        // save location to the diagnostics accumulator
        Accumulator curGeoLocAccm = new Accumulator("locationInfo");
        curGeoLocAccm.addChild(new LeafAccumulator("latitude", latitude));
        curGeoLocAccm.addChild(new LeafAccumulator("longitude", longitude));
        curGeoLocAccm.addChild(new LeafAccumulator("locationSource", provider));
        // Replaces the earlier diagnostics entry rather than adding another one.
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", curGeoLocAccm);
        // broadcast location
        OMLocationEvent locationEvent = new OMLocationEvent(
            latitude, longitude, provider, fixTimeMillis, accuracy, elapsedRealtimeNanos,
            altitude, bearing, speed);
        EventCenter.getInstance().broadcast(locationEvent);

        // limit the exposure of these values into the debug log
        Logger2.logFiltered(1, "OM.LegacyLocationService", "onLocationChanged, Latitude:", AppUtils.addEncDelimiter(latitude),
                ", Longitude: ", AppUtils.addEncDelimiter(longitude), ", mProvider: ", provider);

		// Stop the location listener after the mono mode one update was heard
		if (mode != Mode.ALWAYS){
			// One removeUpdates call drops both the network and GPS registrations, because both
			// use this listener. In MONO mode the first provider to answer ends both.
			try{
				locationManager.removeUpdates(this);
				Logger2.info("OM.LegacyLocationService", "removeUpdates.");
			}
			catch (Exception e){
				Logger2.error("OM.LegacyLocationService", e.getMessage());
			}
		}
	}

	@Override
	public Location getLastLocation(){
		Location currentLocation = null;
		// Define the criteria how to select the location provider 
        Criteria criteria = new Criteria();
        // With no power or accuracy requirement, any enabled provider qualifies.
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		
        //get the best enabled provider
		String locationProvider = locationManager.getBestProvider(criteria, true);
		// getBestProvider with enabledOnly=true returns null when no provider is enabled, and the
		// method then returns null.
		Logger2.info("OM.LegacyLocationService", "getBestProvider() = " + locationProvider);
		
		// Get the latest location from the selected location provider
		if (locationProvider != null){
			try{
				// Exceptions here are logged, and null is returned.
				currentLocation = locationManager.getLastKnownLocation(locationProvider);
			}
			catch (Exception e){
				Logger2.info("OM.LegacyLocationService", "getLastLocation " + e.getMessage());
			}						
		} 

		return currentLocation;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerUpdates(boolean isMonoMode)
    {
        // once in ALWAYS mode the service stays in it
        if (mode != LocationService.Mode.ALWAYS) {
            // ALWAYS is sticky; a later mono request cannot downgrade it.
            mode = isMonoMode ? Mode.MONO : Mode.ALWAYS;
        }
        // we don't check here whether the network or GPS provider is enabled
        try {
            Logger2.info("OM.LegacyLocationService", "registerUpdates.");
            // updateInterval is used as the platform minTime; minUpdateTime and priority do not
            // apply to this service.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, updateInterval, minDistance, this);
        }
        catch (Exception e){
            // If the network request throws, the GPS request is still made.
            e.printStackTrace();
        }
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, updateInterval, minDistance, this);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterUpdates(){
		try {
			// Removes every registration held by this listener.
			locationManager.removeUpdates(this);
			Logger2.info("OM.LegacyLocationService", "removeUpdates.");
		}
		catch (Exception e){
			Logger2.error("OM.LegacyLocationService", e.getMessage());
		}
	}
}
