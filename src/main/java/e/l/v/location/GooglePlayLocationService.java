package e.l.v.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.diagnostics.accumulator.LeafAccumulator;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.geofence.GeofenceHelper;
import app.permission.PermissionManager;

/**
 * Google Play Location Service, backed by the fused location
 * provider of the Google Play Services.
 */
public class GooglePlayLocationService 
       extends LocationService
       implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
                  com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
                  com.google.android.gms.location.LocationListener {
	
	/**
	 * Static, so every instance uses the client built by the most recently constructed service.
	 */
	public static GoogleApiClient apiClient;
	public String tag = "OM.GooglePlayLocationService";
	public GeofenceHelper fallbackHelper; 
	private boolean removalPending;
	
	/**
	 * Creates a new service.
	 * @param context The application context.
	 */
	public GooglePlayLocationService(Context context) {
		super(context);
		
		// The callbacks are attached before any connect; onConnected is what actually starts the
		// updates.
		apiClient = new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
		
		fallbackHelper = new GeofenceHelper(context);
	}

	/**
	 * Creates a LocationRequest based on the requested locations.
	 *
	 * @return The LocationRequest.
	 */
	public final LocationRequest createLocationRequest() {
		LocationRequest request = new LocationRequest();
		// A displacement of 0 is never passed, so the library default applies.
		if (minDistance > 0)
		    request.setSmallestDisplacement(minDistance);
		request.setInterval(updateInterval);
		// The fastest interval caps how often updates reach this listener, even when other clients
		// request faster ones.
		request.setFastestInterval(minUpdateTime);
		request.setPriority(priority);

		return request;
	}

	/**
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 */
	@Override
	public void onConnected(Bundle connectionHint){
		Logger2.debug(tag, "onConnected()");
		switch (mode) {
		case NONE:
			// without a registered mode default to a single update
			mode = Mode.MONO;
			break;
		case ALWAYS:
			break;
		case MONO:
			break;
		}
		
		// Runs on every (re)connect, so requests that failed while disconnected and called
		// connect() are carried out here, unless updates were unregistered meanwhile.
		if (removalPending) {
			removalPending = false;
			return;
		}
		startUpdates(); // just call through
	}

	/**
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 */
	@Override
	public void onConnectionSuspended(int cause){
		Logger2.error(tag, "onConnectionSuspended() " + cause);
	}

	/**
	 * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result){
		// The failure is only forwarded as an event; no retry is attempted here.
		OMLocationConnFailedEvent evt = new OMLocationConnFailedEvent(result);
		EventCenter.getInstance().broadcast(evt);
	}


	/**
	 * @see com.google.android.gms.location.LocationListener
	 */
	@Override
	public void onLocationChanged(Location location){
		// Wall-clock time when the update was received, not the fix time. LocationHelper compares
		// it against System.currentTimeMillis.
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
		    // Location.getElapsedRealtimeNanos exists only from API 17; below that the previous
		    // value is kept.
		    int apiLevel = Build.VERSION.SDK_INT;
		    if (apiLevel >= 17)
		        elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
		}
		// Altitude, bearing and speed keep their previous values when the new fix lacks them.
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
        // Replaces any earlier entry, so diagnostics always hold only the latest location.
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", curGeoLocAccm);
		// broadcast location
		OMLocationEvent locationEvent = new OMLocationEvent(
		    latitude, longitude, provider, fixTimeMillis, accuracy, elapsedRealtimeNanos,
		    altitude, bearing, speed);
		EventCenter.getInstance().broadcast(locationEvent);

		// limit the exposure of these values into the debug log
        Logger2.logFiltered(1, tag, "onLocationChanged, Latitude:", AppUtils.addEncDelimiter(latitude),
        		", Longitude: ", AppUtils.addEncDelimiter(longitude), ", mProvider: ", provider);

		// Stop the location listener after the mono mode one update was heard
		if (mode != Mode.ALWAYS) {
			// Both MONO and NONE stop after the first update; only ALWAYS keeps listening.
			unregisterUpdates();
		}
	}
	
	/**
	 * Returns null while disconnected. connect() is started but its result is not awaited.
	 */
	@Override
	public Location getLastLocation(){
		Location currentLocation = null;
		
		try {
			// make sure that the apiClient is connected before calling getLastLocation
			if (isConnected()) {
				currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			} else {
				Logger2.error(tag, "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
				// call connect() if the client is not connected
				connect();
			}
		}
		catch (SecurityException se){
			Logger2.error(tag, se.getMessage());
		}			
		catch (Exception e){
			Logger2.error(tag, e.getMessage());
		}
		
		return currentLocation;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerUpdates(boolean isMonoMode)
    {
        removalPending = false;
        // once in ALWAYS mode the service stays in it
        if (mode != LocationService.Mode.ALWAYS)
        {
            // ALWAYS is sticky; a later mono request cannot downgrade it.
            mode = isMonoMode ? Mode.MONO : Mode.ALWAYS;
        }
        startUpdates();
        
        // connect the geofence helper once if the location permission is granted
        if (PermissionManager.getInstance(fallbackHelper.context).hasLocationPermission() && !fallbackHelper.registered) {
            // The registered flag makes this connect happen at most once per helper, and only once
            // the permission is held.
            fallbackHelper.apiClient.connect();
            fallbackHelper.registered = true;
        }
    }

    /**
     * Requests location updates if the client is connected, otherwise reconnects it.
     */
    public final void startUpdates() {
		// make sure that the apiClient is connected before requesting locations
		try {
			if (isConnected()) {
				Logger2.info(tag, "registerUpdates.");
				LocationRequest request = createLocationRequest();
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
			} else {
				Logger2.error(tag, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
				connect();
			}
		}
		catch (SecurityException se){
			Logger2.error(tag, se.getMessage());
		}			
		catch (Exception e){
			Logger2.error(tag, e.getMessage());
		}
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterUpdates(){
		try {
			// make sure that the apiClient is connected before removing updates
			if (isConnected()) {
				Logger2.info(tag, "removeUpdates.");
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			} else {
				Logger2.error(tag, "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
				removalPending = true;
				connect();
			}
		}
		catch (SecurityException se){
			Logger2.error(tag, se.getMessage());
		}			
		catch (Exception e){
			Logger2.error(tag, e.getMessage());
		}
	}
	
	/**
	 * Connects this service.
	 */
	@Override
	public void connect(){
		try {
			// Connecting is asynchronous; the outcome arrives via onConnected or
			// onConnectionFailed.
			apiClient.connect();
			Logger2.info(tag, "connect");
		}
		catch (Exception e){
			Logger2.error(tag, e.getMessage());
		}
	}
	
    /**
     * Checks whether this service is connected.
     *
     * @return True if connected, false otherwise.
     */
    public boolean isConnected(){
		try {
			// Any exception is reported as "not connected", so callers fall back to connect().
			if (apiClient.isConnected())
				return true;
			else
				return false;
		}
		catch (Exception e){
			Logger2.error(tag, e.getMessage());
			return false;
		}
	}
	
}
