/*
 * Wraps the Play Services fused location API for a LocationService host. The constructor builds a
 * shared GoogleApiClient with this object as its connection and failure callback. connect starts
 * the connection, and onConnected registers for updates when mode is MONO or ALWAYS. Each fix in
 * onLocationChanged is stored as lastLocation and posted as message 4 to the service's handler,
 * which LocationHandler passes on to the listeners. Outside ALWAYS mode, updates are then removed.
 */
package location.provider;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import app.util.AppHelpers;

public class FusedLocationClient extends LocationProviderBase
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The client is static, so constructing another instance replaces the client that every
     * instance uses.
     */
    public static GoogleApiClient googleApiClient;

    public FusedLocationClient(Context context, LocationHost host) {
        super(context, host);

        googleApiClient = new GoogleApiClient.Builder(context)
                                             .addConnectionCallbacks(this)
                                             .addOnConnectionFailedListener(this)
                                             .addApi(LocationServices.API)
                                             .build();
    }

    /**
     * Smallest displacement is minDisplacement when positive, otherwise 100 m. The interval comes
     * from fastestIntervalMs and the fastest interval from intervalMs; with the defaults, the
     * interval is 1800000 ms (30 minutes) and the fastest interval is 60000 ms. Priority is always
     * high accuracy.
     */
    public final LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        if (minDisplacement > 0) {
            request.setSmallestDisplacement(minDisplacement);
        } else {
            request.setSmallestDisplacement(100.0f); // 100 m
        }
        request.setInterval(fastestIntervalMs);
        request.setFastestInterval(intervalMs);

        LocationPriority priority = LocationPriority.PRIORITY_HIGH_ACCURACY;
        request.setPriority(priority.priority);
        return request;
    }

    @Override
    public boolean checkSettings(ResultCallback<? super LocationSettingsResult> callback) {
        try {
            // Settings are only checked once connected; when disconnected or on an exception it
            // returns false and the callback is never called.
            if (googleApiClient.isConnected()){
                LocationSettingsRequest.Builder b = new LocationSettingsRequest.Builder();
                LocationRequest locationRequest = createLocationRequest();
                b.addLocationRequest(locationRequest);
                b.setAlwaysShow(true);
                PendingResult<LocationSettingsResult> r = LocationServices.SettingsApi.checkLocationSettings
                        (googleApiClient, b.build());
                r.setResultCallback(callback);
                return true;
            }
        } catch (Exception ex) {
            (new Object[1])[0] = ex.getMessage();
        }
        return false;
    }

    /**
     * When not connected it calls connect instead of registering; the updates are then requested
     * by onConnected if mode is MONO or ALWAYS at that time.
     */
    public final void requestLocationUpdates(){
        try {
            if (isConnected()) {
                LocationRequest request = createLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient, request, this);
            }else {
                (new Object[1])[0] = "LocationClient is NOT connected, registration failed. Try to re-connect it!";
                connect();
            }
        }catch (SecurityException ex){
            (new Object[1])[0] = ex.getMessage();
        }catch (Exception ex){
            (new Object[1])[0] = ex.getMessage();
        }
    }

    @Override
    public void connect() {
        try{
            googleApiClient.connect();
        }catch (Exception ex){
            (new Object[1])[0] = ex.getMessage();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The time and the fix are stored before dispatch, so lastUpdateTime already reflects this
        // fix when listeners run.
        lastUpdateTime = System.currentTimeMillis();
        lastLocation = location;
        // hand the location over to the service's handler thread (location update message)
        LocationService service = (LocationService) locationHost;
        // The host is cast to LocationService, so this client needs a LocationService host; with a
        // null handler the fix is only stored.
        Handler handler = service.handler;
        if (handler != null) {
            // Code 4 must match L_UPDATE in LocationHandler, which dispatches the Location in
            // msg.obj to the service's listeners.
            Message message = Message.obtain(handler, 4, lastLocation);
            service.handler.sendMessage(message);
        }
        // In MONO or NONE mode updates stop after the first fix; the mode field itself is left
        // unchanged.
        if (mode != ListenMode.ALWAYS){
            unregisterUpdates();
        }
    }

    /**
     * Method to check if the client has been connected to the google Api client
     * @return true if connected, false otherwise or on error
     */
    public boolean isConnected(){
        try {
            return googleApiClient.isConnected();
        }catch (Exception ex) {
            (new Object[1])[0] = ex.getMessage();
        }
        return false;
    }

    /**
     * NONE means no listener has enabled updates yet, so connecting alone does not start location
     * updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // when in mono mode, or always active mode, listen if GoogleApiClient is connected
        switch (mode) {
            case MONO:
            case ALWAYS:
                requestLocationUpdates();
                break;
            case NONE:
            default:
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        (new Object[1])[0] = AppHelpers.concatInt("onConnectionSuspended() ", i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * If disconnected it reconnects instead; in MONO or ALWAYS mode, that reconnect leads
     * onConnected to request updates again rather than remove them.
     */
    @Override
    public void unregisterUpdates() {
        try {
            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient, this);
            }else {
                (new Object[1])[0] = "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!";
                connect();
            }

        } catch (SecurityException ex) {
            (new Object[1])[0] = ex.getMessage();
        } catch (Exception ex) {
            (new Object[1])[0] = ex.getMessage();
        }
    }
}
