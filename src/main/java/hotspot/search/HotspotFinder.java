/*
 * Runs location-based hotspot searches on its own event thread: most public calls only build an
 * event and post it, and handleEvent overloads do the work for each event type on that thread.
 * Bound searches wait in pendingRequests, guarded by queueLock, until a location update gives them
 * coordinates, permission is refused, or a StopEvent fails them all. A Timer guarded by timerLock
 * is armed for 30 seconds when a location request starts and is cancelled when an update arrives.
 * setUrlData must run before the search builders, because they copy host and endpoints into each
 * request when it is built.
 */
package hotspot.search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import app.hotspot.HotspotResponseListener;
import app.hotspot.LocationObserver;
import app.hotspot.OfflineDownloadCallback;
import app.model.OfflineLocation;
import location.provider.LocationChangeListener;
import location.provider.LocationService;
import sdk.hotspot.permission.PermissionRequester;
import sdk.hotspot.permission.PermissionResultListener;
import hotspot.search.model.HotspotCategory;
import hotspot.search.model.HotspotSearchStatus;
import hotspot.search.model.LocationFilter;
import app.statemachine.EventThread;
import com.bramevel.hotspotfinder.AppDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public final class HotspotFinder extends EventThread implements LocationObserver, LocationChangeListener, PermissionResultListener {

    /**
     * Static, so one lock is shared by every HotspotFinder instance; each read or change of
     * pendingRequests in this class holds it.
     */
    public static final Object queueLock = new Object();
    /**
     * Guards timer; also static and so shared across instances.
     */
    public static final Object timerLock = new Object();
    public final String apiKey;
    /**
     * Requests waiting for a location; entries leave only inside the handlers below, each under
     * queueLock.
     */
    public List<PendingRequest> pendingRequests;
    public String clientId;
    public Context context;
    public LocationService locationSource;
    public DatabaseHolder databaseHolder;
    public String host;
    public String nearbyEndpoint;
    public String clusterEndpoint;
    public PermissionRequester permissionRequester;
    public Timer timer;

    /**
     * All fields, the database included, are set before super.start(), so the event thread starts
     * with a fully built finder.
     */
    public HotspotFinder(Context context, String apiKey, String clientId, LocationService locationSource) {
        super("Acme.LocationServices.HotspotFinder");
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.context = context;
        this.locationSource = locationSource;
        this.pendingRequests = new ArrayList<>();
        this.databaseHolder = new DatabaseHolder(context);
        databaseHolder.createDatabase();
        super.start();
    }

    /**
     * Returns false at once when ACCESS_FINE_LOCATION is not granted; the request to a non-null
     * requester is asynchronous, and its answer comes back through onPermissionResponse as a
     * ResetEvent.
     */
    public final boolean checkLocationPermission(Context context, PermissionRequester permissionRequester) {
        boolean permissionAvailable = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permissionAvailable) {
            return true;
        } else {
            if (permissionRequester != null) {
                permissionRequester.onPermissionRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, this);
            }
            return false;
        }
    }

    /**
     * Requests built before this call keep null host and endpoints, which StringBuilder writes as
     * the text null; later calls do not change requests already built.
     */
    public void setUrlData(String host, String apiEndpoint, String clusterEndpoint) {
        Object[] logParams = new Object[1];
        logParams[0] = String.format("Hotspot URL Info : Host = %s, Cluster endpoint = %s, Nearby Search endpoint = %s", host, clusterEndpoint, apiEndpoint);
        this.host = host;
        this.nearbyEndpoint = apiEndpoint;
        this.clusterEndpoint = clusterEndpoint;
    }

    /**
     * Static route to the superclass postEvent for code that holds a finder reference; it returns
     * whatever postEvent returns.
     */
    public static boolean forwardPostEvent(HotspotFinder finder, TaggedEvent event) {

        return finder.postEventToSuper(event);

    }

    /**
     * Cancels any running timer first, so a repeated call restarts the 30000 ms window instead of
     * leaving the earlier timer running too.
     */
    public final void scheduleTimeout() {

        try {

            cancelTimeout();

            synchronized (timerLock) {

                timer = new Timer();
                // Timer.schedule with a delay runs the ScanTimerTask once, after 30 seconds,
                // unless cancelTimeout runs first.
                timer.schedule(new ScanTimerTask(this), 30 * 1000);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public final void cancelTimeout() {

        try {

            synchronized (timerLock) {

                if (timer != null) {

                    // A cancelled Timer rejects new tasks, so the field is cleared and the next
                    // scheduleTimeout creates a fresh Timer; purge drops the cancelled task.
                    timer.cancel();
                    timer.purge();
                    timer = null;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Returns an empty list when databaseHolder holds no database yet.
     */
    public List<OfflineLocation> getSavedOfflineLocations() {

        List<OfflineLocation> result = new ArrayList<OfflineLocation>();

        AppDatabase db = databaseHolder.database;

        if (db != null) {

            // The DAO read runs on the caller's thread, not through the event queue.
            result = db.LSOfflineLocationDao().loadLSOfflineLocations();

        }

        return result;

    }

    @Override
    public void onLocationChanged(Location location) {

        // Null fixes are dropped here and never reach the queue.
        if (location != null) {

            super.postEvent(new UpdateEvent(location));

        }

    }

    /**
     * Receives the answer to the request made in checkLocationPermission; handleEvent(ResetEvent)
     * then resumes or fails the waiting requests.
     */
    public void onPermissionResponse(boolean permissionGranted) {

        super.postEvent(new ResetEvent(permissionGranted));

    }

    /**
     * Only posts the box and callback; the event carries them under the field names listed on
     * DownloadEvent.
     */
    public void downloadOfflineLocations(double latSW, double lonSW, double latNE, double lonNE, String name, OfflineDownloadCallback callback) {

        super.postEvent(new DownloadEvent(latSW, lonSW, latNE, lonNE, name, callback));

    }

    /**
     * Passes filter before category, the order NearbyOfflineQuery's constructor expects.
     */
    public void performOfflineQueryByLocation(double latitude, double longitude, int radius, int limit, HotspotCategory category, LocationFilter filter, HotspotResponseListener listener) {
        OfflineQuery offlineQuery = new NearbyOfflineQuery(latitude, longitude, radius, filter, category, limit);
        super.postEvent(new OfflineSearchEvent(offlineQuery, listener));
    }

    public void searchOfflineDb(String query, HotspotResponseListener listener) {

        OfflineTextQuery offlineTextQuery = new OfflineTextQuery(query);
        OfflineSearchEvent offlineSearchEvent = new OfflineSearchEvent(offlineTextQuery, listener);
        super.postEvent(offlineSearchEvent);
    }

    public void initiateBoundSearch(double swLat, double swLon, double neLat, double neLon, HotspotResponseListener listener, int nLimit) {

        Location loc1 = new Location("");
        loc1.setLatitude(neLat);
        loc1.setLongitude(neLon);
        Location loc2 = new Location("");
        loc2.setLatitude(swLat);
        loc2.setLongitude(swLon);
        // Half the box diagonal is used as the search radius; e.g. a 20000 m diagonal gives 10000
        // m, and 10000 / 1603.34 is about 6.24 miles.
        float distInMeters = loc1.distanceTo(loc2) / 2;
        float distanceInMiles = (float) (distInMeters / 1603.34);
        // Limits above 5000 are cut here, and zero or negative limits become 5000 at localLimit
        // below, so nLimit 8000 and nLimit 0 both send limit=5000.
        int limit = nLimit;
        if (limit > 5000) {
            limit = 5000;
        }
        NearbySearchRequest nearbySearchRequest = new NearbySearchRequest();
        nearbySearchRequest.url = host;
        nearbySearchRequest.name = nearbyEndpoint;
        Object[] logParams = new Object[2];
        logParams[0] = "Perform nearby hotspot request:";
        logParams[1] = nearbySearchRequest.url + nearbySearchRequest.name;
        // The finder's apiKey becomes the api_key value and its clientId becomes the cid value in
        // getUrl.
        nearbySearchRequest.clientId = this.apiKey;
        nearbySearchRequest.secret = this.clientId;
        int localLimit = (limit <= 0 || limit > 5000) ? 5000 : limit;
        //If the distance is <= 0 miles or greater than the max limit, use the default of radius of 30 miles
        float localDistance = (distanceInMiles <= 0 || distanceInMiles > 30.0F) ? 30.0F : distanceInMiles;
        // A 200000 m diagonal gives about 62.4 miles, which is above 30, so the radius becomes 30.
        nearbySearchRequest.radius = localDistance;
        nearbySearchRequest.limit = localLimit;
        Location loc = new Location("");
        // The center is the plain mean of the corner coordinates, e.g. latitudes 40.0 and 41.0
        // give 40.5.
        loc.setLatitude((swLat + neLat) / 2);
        loc.setLongitude((swLon + neLon) / 2);
        // Queued rather than posted as a SearchEvent, so it goes out through
        // handleEvent(UpdateEvent) with center as its coordinates.
        PendingRequest boundRequest = new PendingRequest(nearbySearchRequest, listener, null);
        boundRequest.center = loc;
        synchronized (queueLock) {
            pendingRequests.add(boundRequest);
        }
        // Posts the box center as a location update instead of waiting for a GPS fix.
        // onLocationUpdate then dispatches every request queued at that moment; this request
        // keeps its own box center as its coordinates.
        super.postEvent(new UpdateEvent(loc));
    }

    /**
     * Unlike a bound search, this posts a SearchEvent directly: there is no queue entry, no
     * permission check and no timeout.
     */
    public void performClusterQuery(double neLat, double neLon, double swLat, double swLon, HotspotResponseListener listener) {

        ClusterRequest clusterRequest = new ClusterRequest();
        clusterRequest.url = host;
        clusterRequest.name = clusterEndpoint;
        clusterRequest.clientId = this.apiKey;
        clusterRequest.secret = this.clientId;
        Object[] logParams = new Object[2];
        logParams[0] = "Perform online cluster request:";
        logParams[1] = clusterRequest.url + clusterRequest.name;
        clusterRequest.neLatitude = neLat;
        clusterRequest.neLongitude = neLon;
        clusterRequest.swLatitude = swLat;
        clusterRequest.swLongitude = swLon;
        SearchEvent searchEvent = new SearchEvent(clusterRequest, listener);
        super.postEvent(searchEvent);

    }

    /**
     * Carries a location fix, or a box center from initiateBoundSearch.
     */
    public class UpdateEvent extends TaggedEvent {
        public final Location location;

        public UpdateEvent(Location location) {

            super("LocationUpdateEvent");
            this.location = location;

        }

    }

    /**
     * Carries the permission answer; tagged PermissionUpdateEvent.
     */
    public class ResetEvent extends TaggedEvent {

        public final boolean permissionGranted;

        public ResetEvent(boolean permissionGranted) {

            super("PermissionUpdateEvent");
            this.permissionGranted = permissionGranted;

        }

    }

    /**
     * Posted by performClusterQuery and by the update handler once coordinates are set.
     */
    public class SearchEvent extends TaggedEvent {
        public final HotspotResponseListener listener;
        public final SearchQuery query;

        public SearchEvent(SearchQuery query, HotspotResponseListener listener) {
            super("InitiateSearchEvent");
            this.query = query;
            this.listener = listener;
        }
    }

    public class OfflineSearchEvent extends TaggedEvent {

        public final HotspotResponseListener listener;
        public final OfflineQuery query;

        public OfflineSearchEvent(OfflineQuery offlineQuery, HotspotResponseListener listener) {
            super("InitiateOfflineSearch");
            this.query = offlineQuery;
            this.listener = listener;
        }
    }

    /**
     * Field names are the ones EventThread reads: request = latSW, url = lonSW, destination =
     * latNE, version = lonNE, checksum = name, listener = callback.
     */
    public class DownloadEvent extends TaggedEvent {

        public final double request;
        public final double url;
        public final double destination;
        public final double version;
        public final String checksum;
        public final OfflineDownloadCallback listener;

        public DownloadEvent(double latSW, double lonSW, double latNE, double lonNE, String name, OfflineDownloadCallback callback) {

            super("InitiateDownloadEvent");
            this.request = latSW;
            this.url = lonSW;
            this.destination = latNE;
            this.version = lonNE;
            this.checksum = name;
            this.listener = callback;

        }

    }

    /**
     * Built with a null tag through a protected constructor; its handler starts permission checks
     * and location requests for the queued entries.
     */
    public class StartEvent extends TaggedEvent {

        protected StartEvent() {

            super((String) null);

        }

    }

    /**
     * Tagged LocationTimeoutEvent; its handler fails every queued request with code 102 and
     * empties the queue.
     */
    public class StopEvent extends TaggedEvent {

        public StopEvent() {
            super("LocationTimeoutEvent");
        }

    }

    /**
     * Permission is checked once per event, but when it is granted, each queued entry with a
     * listener reports INITIATING_LOCATION_REQUEST, restarts the timeout and registers this finder
     * with locationSource, so n waiting entries cause n registrations.
     */
    public final void handleEvent(StartEvent permissionCheckEvent) {

        boolean permissionAvailable = checkLocationPermission(context, permissionRequester);

        synchronized (queueLock) {

            Iterator<PendingRequest> itr = pendingRequests.iterator();
            PendingRequest pendingRequest;
            HotspotResponseListener listener;

            while (itr.hasNext()) {

                pendingRequest = itr.next();
                listener = pendingRequest.listener;

                if (listener != null) {

                    if (permissionAvailable) {

                        listener.onHotspotResponse(HotspotSearchStatus.INITIATING_LOCATION_REQUEST, null, 0);
                        scheduleTimeout();
                        locationSource.registerListener(true, this);

                    } else {

                        // With a requester, checkLocationPermission has already asked for
                        // permission, so the entry stays queued for the ResetEvent; without one
                        // nothing can grant it, so the entry fails with 101 and is removed.
                        if (permissionRequester != null) {

                            listener.onHotspotResponse(HotspotSearchStatus.LOCATION_PERMISSION_NOT_AVAILABLE, null, 0);

                        } else {

                            listener.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 101);
                            itr.remove();

                        }

                    }

                }

            }

        }

    }

    /**
     * Entries with a null listener are neither notified nor removed, even on denial; a grant
     * restarts the timeout and registers once per notified entry.
     */
    public final void handleEvent(ResetEvent permissionUpdateEvent) {

        synchronized (queueLock) {

            Iterator<PendingRequest> itr = pendingRequests.iterator();
            PendingRequest pendingRequest;
            HotspotResponseListener listener;

            while (itr.hasNext()) {

                pendingRequest = itr.next();
                listener = pendingRequest.listener;

                if (listener != null) {

                    if (permissionUpdateEvent.permissionGranted) {

                        // proceed.
                        listener.onHotspotResponse(HotspotSearchStatus.LOCATION_PERMISSION_OBTAINED, null, 0);
                        listener.onHotspotResponse(HotspotSearchStatus.INITIATING_LOCATION_REQUEST, null, 0);
                        scheduleTimeout();
                        locationSource.registerListener(true, this);

                    } else {

                        listener.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 101);
                        itr.remove();

                    }


                }

            }

        }

    }

    /**
     * Drains the whole queue, including entries with a null listener. Every request is answered by
     * this location (or its own box center, if it has one) or failed with 102.
     */
    public final void handleEvent(UpdateEvent locationUpdateEvent) {

        Location location = locationUpdateEvent.location;

        // Cancelling first stops the pending ScanTimerTask now that a location has arrived.
        cancelTimeout();

        synchronized (queueLock) {

            Iterator<PendingRequest> itr = pendingRequests.iterator();
            PendingRequest pendingRequest;
            HotspotResponseListener listener;

            while (itr.hasNext()) {

                pendingRequest = itr.next();
                listener = pendingRequest.listener;

                if (listener != null) {

                    if (location != null) {

                        listener.onHotspotResponse(HotspotSearchStatus.LOCATION_FOUND, null, 0);

                        SearchQuery query = pendingRequest.request;

                        // Only LocationSearchRequest queries get coordinates and a SearchEvent;
                        // any other queued query gets LOCATION_FOUND and is then removed without a
                        // search.
                        if (query != null && query instanceof LocationSearchRequest) {

                            LocationSearchRequest locationSearchRequest = (LocationSearchRequest) query;
                            Location target = pendingRequest.center != null ? pendingRequest.center : location;
                            locationSearchRequest.latitude = target.getLatitude();
                            locationSearchRequest.longitude = target.getLongitude();
                            SearchEvent searchEvent = new SearchEvent(locationSearchRequest, listener);
                            super.postEvent(searchEvent);

                        }

                    } else {

                        listener.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 102);

                    }

                }

                itr.remove();

            }

        }

    }

    public final void handleEvent(StopEvent locationTimeoutEvent) {

        synchronized (queueLock) {

            Iterator<PendingRequest> itr = pendingRequests.iterator();
            PendingRequest pendingRequest;
            HotspotResponseListener listener;

            while (itr.hasNext()) {

                pendingRequest = itr.next();
                listener = pendingRequest.listener;

                if (listener != null) {

                    listener.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 102);

                }

                // Entries without a listener are removed too, leaving the queue empty.
                itr.remove();

            }

        }

    }

    /**
     * Pairs a queued query with its listener; center, when set, replaces the update's location for
     * this entry.
     */
    private class PendingRequest {

        public final SearchQuery request;
        public final HotspotResponseListener listener;
        public Location center;

        public PendingRequest(SearchQuery request, HotspotResponseListener listener, ScanTimerTask timerTask) {

            this.request = request;
            this.listener = listener;

        }

    }

    /**
     * Lets the static forwardPostEvent reach the superclass postEvent, which a static method
     * cannot call through super.
     */
    private boolean postEventToSuper(TaggedEvent event) {
        return super.postEvent(event);
    }

}
