package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.osplugin.location.geofence.GeofenceReceiver;
import com.sollevel.osplugin.location.geofence.OMGeofenceEvent;

import app.events.EventCenter;
import app.permission.PermissionManager;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

/**
 * Geofence Helper class
 * This class is used to manage geofences and geofence transitions
 */
public class GeofenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback {

    public final Context context;
    public GoogleApiClient apiClient;
    /**
     * Replaced by scheduleTimeout and set to null by cancelTimer; both do this while holding lock.
     */
    public Timer timer;
    public GeofenceDatabase database;
    public PoiUpdateHandler poiListener;
    public GeofenceEventHandler geofenceListener;
    public LocationUpdateHandler locationListener;

    /*
    Lock for timers
     */
    public final Object lock = new Object();

    /**
     * Ids of the geofences the device is currently inside
     */
    public HashSet<String> activeGeofenceIds = new HashSet<>();

    /**
     * Location at which the current geofences were fetched, not the latest fix. It is replaced
     * only by a fix more than 5 km away.
     */
    public Location lastLocation;
    /**
     * Regions registered near lastLocation. handleLocation replaces the whole list, and each
     * geofence created for a pending POI is appended to it.
     */
    public List<GeofenceRegion> geofences = new ArrayList<>();

    //A POI discovered which is pending for a location update
    public GeofencePoi pendingPoi;
    public boolean registered = false;

    /**
     * Class for handling poi update events
     */
    private class PoiUpdateHandler extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            // This listener is subscribed only for OMPoiUpdateEvent in onConnected, so the cast
            // holds.
            OMPoiUpdateEvent e = (OMPoiUpdateEvent) event;
            if(e.isNetwork) {
                //Update geofences for a POI (WiFi Network) with respect to the discovered WiFi network
                WiFiNetwork network = e.network;
                // Without a connected client or location permission, the discovered network is
                // ignored and no pending POI is set.
                if(apiClient.isConnected() && network != null && PermissionManager.getInstance(context).hasLocationPermission()) {
                    pendingPoi = new GeofencePoi();
                    pendingPoi.name = network.ssid;
                    pendingPoi.secured = network.isSecured();
                    // A secured network starts at weight 5 and an open one at 2.
                    pendingPoi.incrementWeight(network.isSecured() ? SECURED_POI_WEIGHT : OPEN_POI_WEIGHT);
                    // When at least one geofence is entered, the weights go straight into those
                    // rows and no location fix is needed.
                    if(activeGeofenceIds.size() > 0) {
                        //If we are already inside geofences, we do not need an explicit location
                        //update to create a new geofence, we just need to update the geofences
                        String[] ids = activeGeofenceIds.toArray(new String[activeGeofenceIds.size()]);
                        if(database != null) {
                            database.updateWeights(pendingPoi, ids);
                            broadcastPoiGeofence(ids, GeofenceTransition.ENTRY);

                            //The update is complete, we do not have a pending poi
                            pendingPoi = null;
                        }
                    }
                    else {
                        //We need an explicit location update to create a geofence, invoke a location update request
                        //and schedule a callback after 30 seconds, we can cancel the callback if we have received a
                        //location update
                        scheduleTimeout();
                        // Sent after the timeout is armed, so a location event that arrives at
                        // once still finds the timer and cancels it.
                        requestLocationUpdate();
                    }
                }
            }
            else {
                // A non-network update strips this POI from every stored geofence. Rows left with
                // no POIs are deleted, and their ids are returned.
                List<String> affectedGeofences = database.removeWeight(e.poi);
                // Deleted geofences leave the active set, so later POI updates no longer treat
                // them as entered.
                activeGeofenceIds.removeAll(affectedGeofences);
                removeGeofences(affectedGeofences);
            }
        }
    }

    /**
     * Event Handler class to monitor geofence updates
     */
    private class GeofenceEventHandler extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMGeofenceEvent e = (OMGeofenceEvent) event;
            String[] geofenceIds = e.geofenceIds;
            GeofenceTransition transition = e.transitionType;

            // Events without ids are ignored.
            if (geofenceIds == null)
                return;

            if(transition == GeofenceTransition.ENTRY) {
                ConnectionLogger.i("OM.GeoFenceHelper",
                        "Entered geofences : ", Arrays.toString(geofenceIds));
                // A set, so a repeated ENTRY for the same id adds nothing. A null transition
                // matches neither branch and changes nothing.
                activeGeofenceIds.addAll(Arrays.asList(geofenceIds));
                ConnectionLogger.i("OM.GeoFenceHelper",
                        "Current geofences : ", activeGeofenceIds);
                // Only the ids carried by this event are broadcast, not the whole active set.
                broadcastPoiGeofence(geofenceIds, GeofenceTransition.ENTRY);

            }
            else if(transition == GeofenceTransition.EXIT) {
                ConnectionLogger.i("OM.GeoFenceHelper",
                        "Exited geofences : ", Arrays.toString(geofenceIds));
                activeGeofenceIds.removeAll(Arrays.asList(geofenceIds));
                ConnectionLogger.i("OM.GeoFenceHelper",
                        "Current geofences : ", activeGeofenceIds);
                broadcastPoiGeofence(geofenceIds, GeofenceTransition.EXIT);
            }
        }
    }

    /**
     * Event handler which handles location updates and triggers creating and
     * registering a geofence for pending pois
     */
    private class LocationUpdateHandler extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMLocationEvent e = (OMLocationEvent) event;
            try {
                // The timer is cancelled before parsing. A malformed fix still disarms the
                // timeout, and pendingPoi stays set until a fix parses.
                cancelTimer();
                // A bad or missing coordinate string throws here. The exception is caught below
                // and only logged.
                double latitude = Double.parseDouble(e.latitude);
                double longitude = Double.parseDouble(e.longitude);
                // This may replace the geofences list, and the region created below is appended to
                // whichever list results.
                handleLocation(latitude, longitude);

                //Create a geofence for any pending POIs
                if(pendingPoi != null) {
                    // The current time in milliseconds as a decimal string. It must be unique,
                    // since it is the table's primary key.
                    String id = Long.toString(System.currentTimeMillis());
                    // A 50 m circle around the fix.
                    Geofence geofence = createGeofence(id, latitude, longitude, GEOFENCE_RADIUS);

                    ConnectionLogger.i("OM.GeoFenceHelper",
                            "Creating a geofence for ", pendingPoi.name, " with id : ", id);

                    GeofencingRequest request = buildGeofencingRequest(geofence);
                    // The registration outcome arrives in onResult, which only logs it.
                    submitGeofencingRequest(request);

                    //Save the geofence in the GeofenceDatabase
                    GeofenceRegion region = new GeofenceRegion(id, latitude, longitude);
                    region.pois.add(pendingPoi);

                    // pendingPoi is cleared only when there is a database to store the region in.
                    if(database != null) {
                        database.insertGeofence(region);
                        geofences.add(region);
                        pendingPoi = null;
                    }
                }
            }
            catch(Exception ex) {
                ConnectionLogger.e("OM.GeoFenceHelper", ex.getMessage());
            }
        }

        /**
         * If this is the first location or it is more than 5 km away from the last one,
         * re-register the geofences near the new location
         *
         * @param latitude  Latitude
         * @param longitude Longitude
         */
        public final void handleLocation(double latitude, double longitude) {
            Location curr = new Location("");
            curr.setLatitude(latitude);
            curr.setLongitude(longitude);

            // A 5000 m threshold. Smaller moves keep the current registrations.
            if(lastLocation == null || lastLocation.distanceTo(curr) > 5000.0F) {
                lastLocation = curr;
                //In case of failure, we will not be notified about the status,
                //but fetching geofences near latitude & longitude should work.
                logGeofenceChange(geofences, false);
                // Old geofences are removed before the nearby set is added. Ids present in both
                // sets are removed and then registered again.
                unregisterGeofences(geofences);

                if(database != null) {
                    // Stored geofences are looked up within 10000 m of the fix.
                    List<GeofenceRegion> regions = database.getGeofencesNear(latitude, longitude,
                            GEOFENCE_REGISTRATION_RADIUS);
                    logGeofenceChange(regions, true);
                    registerGeofences(regions);
                    geofences = regions;
                }
            }
        }

        /**
         * A flag of true logs "Creating" and false logs "Removing". An empty list logs nothing.
         */
        public final void logGeofenceChange(List<GeofenceRegion> regions, boolean flag) {
            if (regions.size() > 0) {
                StringBuilder buffer = new StringBuilder();
                for (GeofenceRegion r : regions) {
                    buffer.append(r.id).append(" ");
                }

                ConnectionLogger.i("OM.GeoFenceHelper", String.format("%s geofences : %s",
                        flag ? "Creating" : "Removing", buffer.toString()));
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so every timeout gets a fresh Timer
     * after the old one is cancelled.
     */
    public final void scheduleTimeout() {
        cancelTimer();
        synchronized(lock) {
            timer = new Timer();
            // Fires after 30000 ms, that is 30 s, and clears pendingPoi.
            timer.schedule(new GeofenceTimeoutTask(this), GEOFENCE_LOCATION_TIMEOUT);
        }
    }

    public GeofenceHelper(Context context) {
        this.context = context;
        database = new GeofenceDatabase(context);
        timer = new Timer();
        // This helper receives onConnected. The client is built here but not connected here.
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Cancel all timers associated with geofence helper
     */
    public final void cancelTimer() {
        synchronized (lock) {
            if (timer != null) {
                // cancel discards scheduled tasks and ends the timer thread, but a task already
                // running still finishes. Setting null marks that no timeout is armed.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        ConnectionLogger.i("OM.GeoFenceHelper", "Connection suspended. Error Code : ", i);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each connection replaces all three listeners, unsubscribing the old ones first so a
        // reconnect does not deliver events twice.
        if(geofenceListener != null)
            EventCenter.getInstance().unsubscribe(geofenceListener);
        geofenceListener = null;
        geofenceListener = new GeofenceEventHandler();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, geofenceListener);

        if(poiListener != null)
            EventCenter.getInstance().unsubscribe(poiListener);
        poiListener = null;
        poiListener = new PoiUpdateHandler();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, poiListener);

        if(locationListener != null)
            EventCenter.getInstance().unsubscribe(locationListener);
        locationListener = null;
        locationListener = new LocationUpdateHandler();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);

        //Ask for a location so that the geofences near it get registered
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.forceRequest = true;
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Build a geofence with given ID, radius, latitude and longitude.
     * Transitions enabled are ENTER, DWELL and EXIT
     *
     * @param id        Request ID
     * @param latitude  Latitude
     * @param longitude Longitude
     * @param radius    Radius of Geofence
     * @return Geofence object
     */
    public final Geofence createGeofence(String id, double latitude, double longitude, float radius) {
        // A loitering delay of 0 lets DWELL be reported as soon as the device is inside.
        return new Geofence.Builder()
                .setRequestId(id)
                // Set the circular region of this geofence.
                .setCircularRegion(latitude, longitude, radius)
                // The geofence never expires.
                .setExpirationDuration(NEVER_EXPIRE)
                // Set the transition types of interest. Alerts are only generated for these
                // transition.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_DWELL |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                // Create the geofence.
                .setLoiteringDelay(0)
                .build();
    }

    /**
     * Broadcast a POI Geofence Event, which will contain a list of networks in the geofence
     * requested. An additional ENTER or EXIT flags will be added according to the
     * parameter.
     *
     * @param ids        List of Geofence IDs
     * @param transition ENTER or EXIT
     * @see GeofenceTransition
     * @see OMPoiGeofenceEvent
     */
    public final void broadcastPoiGeofence(String[] ids, GeofenceTransition transition) {
        // POIs shared by several geofences collapse into one, because GeofencePoi equality goes by
        // name. Nothing is broadcast when no POI is found.
        if(database != null) {
            List<GeofencePoi> pois = database.getPoisByIds(ids);
            HashSet<GeofencePoi> uniquePois = new HashSet<>();
            uniquePois.addAll(pois);

            if(uniquePois.size() > 0) {
                OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transition, new ArrayList<>(uniquePois));
                EventCenter.getInstance().broadcast(event);
            }
        }
    }

    /**
     * Build a GeofencingRequest with this initial trigger and geofence
     */
    public final GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        // INITIAL_TRIGGER_ENTER makes the service report ENTER at once if the device is already
        // inside the geofence.
        return new GeofencingRequest.Builder().setInitialTrigger(
                GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
    }

    public final void submitGeofencingRequest(GeofencingRequest request) {
        //Manually check for location permissions, if the user did not authorize us
        //we cannot carry on with the request
        if(PermissionManager.getInstance(context).hasLocationPermission() && apiClient.isConnected()) {
            try {
                // All transitions go to GeofenceReceiver through one PendingIntent with request
                // code 0. FLAG_UPDATE_CURRENT reuses it across requests.
                PendingResult result = LocationServices.GeofencingApi.addGeofences(
                        apiClient, request, PendingIntent.getService(context, 0,
                                new Intent(context, GeofenceReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                );
                result.setResultCallback(this);
            } catch (SecurityException e) {
                ConnectionLogger.e("OM.GeoFenceHelper", "Security Exception!");
                ConnectionLogger.e("OM.GeoFenceHelper", e.getMessage());
            }
            catch(Exception e) {
                ConnectionLogger.e("OM.GeoFenceHelper", e.getMessage());
            }
        }
    }

    /**
     * Remove a list of geofence ids from the geofencing service
     * @param ids List of ID
     */
    public final void removeGeofences(List<String> ids) {
        //Manually check for location permissions, if the user did not authorize us
        //we cannot carry on with the request
        if(PermissionManager.getInstance(context).hasLocationPermission() && apiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.removeGeofences(apiClient, ids);
            } catch (SecurityException e) {
                ConnectionLogger.e("OM.GeoFenceHelper", "Security Exception!");
                ConnectionLogger.e("OM.GeoFenceHelper", e.getMessage());
            }
            catch(Exception e) {
                ConnectionLogger.e("OM.GeoFenceHelper", e.getMessage());
            }
        }
    }

    /**
     * Unregister a list of geofence regions from geofencing service
     * @param regions List of GeofenceRegion objects
     */
    public final void unregisterGeofences(List<GeofenceRegion> regions) {
        List<String> ids = new ArrayList<>();
        for(GeofenceRegion r : regions) {
            ids.add(r.id);
        }

        // An empty list never reaches the service.
        if(ids.size() > 0)
            removeGeofences(ids);
    }

    /**
     * Register a list of geofence regions with the geofencing service
     * @param regions List of GeofenceRegion objects
     */
    public final void registerGeofences(List<GeofenceRegion> regions) {
        //Create geofences
        if(regions != null) {
            List<Geofence> ge = new ArrayList<>();
            for (GeofenceRegion r : regions) {
                Geofence g = createGeofence(r.id, r.latitude, r.longitude, GeofenceHelper.GEOFENCE_RADIUS);
                ge.add(g);
            }

            // A null or empty region list submits nothing.
            if(ge.size() > 0) {
                GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(
                        GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(ge).build();
                submitGeofencingRequest(request);
            }
        }
    }

    @Override
    public void onResult(Result result) {
        // This callback is set only on addGeofences results, which are Status objects.
        Status status = (Status) result;
        try {
            ConnectionLogger.i("OM.GeoFenceHelper", "Status : ",
                    status.isSuccess(), " ,StatusCode : ",
                    status.getStatusCode());
        } catch (Exception e) {
            ConnectionLogger.e("OM.GeoFenceHelper", e.getMessage());
        }
    }

    /**
     * Request a location update.
     */
    public final void requestLocationUpdate() {
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.forceRequest = true;
        EventCenter.getInstance().broadcast(event);
    }

    private static final int GEOFENCE_LOCATION_TIMEOUT = 30000; //Time to wait for a location before the pending POI is dropped

    /**
     * Equal to Geofence.NEVER_EXPIRE.
     */
    private static final long NEVER_EXPIRE = -1;
    /**
     * In metres.
     */
    public static final float GEOFENCE_RADIUS = 50f;
    // The regions within which the geofences are fetched
    public static final int GEOFENCE_REGISTRATION_RADIUS = 10000;

    /**
     * Added to a POI's weight each time it is discovered, so a secured network counts 5 against 2
     * for an open one.
     */
    public static final int OPEN_POI_WEIGHT = 2;
    public static final int SECURED_POI_WEIGHT = 5;
}
