/*
 * Stand-in for Google Play services on the phone (Google's app that serves the client libraries
 * play-services-base/-location/-ads-identifier 17.0.0; it is absent under Robolectric, and Maven
 * Central serves no org.robolectric:shadows-playservices for 4.18.1): Robolectric shadows of the
 * library classes' methods that the app calls. Play services reports itself available; a
 * GoogleApiClient connects and calls back onConnected on its looper; the fused location provider
 * hands its listeners the fixes that the device's LocationManager reports; geofences and activity
 * updates are kept with the PendingIntent the app handed in, and the device's fixes trigger their
 * transitions and results, sent through that PendingIntent with the extras GeofencingEvent.fromIntent
 * and ActivityRecognitionResult read; the advertising id is made from the device's ANDROID_ID. A
 * test names the shadows it needs in @Config(shadows = ...); StartAppRun names them all. Requests
 * of an earlier test's device (another LocationManager) are dropped.
 */
package stubs.server;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public final class ShadowPlayServices {
    private ShadowPlayServices() {
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** GoogleApiClient as GoogleApiClient.Builder.build() makes it. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class ApiClient {
        private Context context;
        private Handler handler;
        private List<GoogleApiClient.ConnectionCallbacks> callbacks;
        private volatile boolean connecting, connected;

        @Implementation
        @SuppressWarnings("unchecked")
        protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
                                       GoogleApiAvailability availability, Api.AbstractClientBuilder signIn,
                                       Map apis, List callbacks, List failedListeners, Map clients,
                                       int autoManageId, int signInMode, ArrayList connectionless, boolean unused) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Implementation
        protected synchronized void connect() {
            if (connecting || connected) {
                return;
            }
            connecting = true;
            handler.post(() -> {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (GoogleApiClient.ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                        c.onConnected(null);
                    }
                }
            });
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void disconnect() {
            connecting = connected = false;
        }

        @Implementation
        protected Context getContext() {
            return context;
        }
    }

    /** LocationServices.FusedLocationApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
    public static class FusedLocation {
        // the app asks from several threads
        private final Map<LocationListener, android.location.LocationListener> listening = new ConcurrentHashMap<>();

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener) {
            checkPermission(client.getContext());
            removeLocationUpdates(client, listener);
            android.location.LocationListener device = listener::onLocationChanged;
            listening.put(listener, device);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            listen(client.getContext(), request.getFastestInterval(), request.getSmallestDisplacement(), device, looper);
            // the fused provider starts with the fix the device already has
            Location last = lastKnown(device(client.getContext()));
            if (last != null) {
                new Handler(looper).post(() -> {
                    if (listening.get(listener) == device) {
                        listener.onLocationChanged(last);
                    }
                });
            }
            return success();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener device = listening.remove(listener);
            if (device != null) {
                device(client.getContext()).removeUpdates(device);
            }
            return success();
        }

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            return lastKnown(device(client.getContext()));
        }
    }

    /** LocationServices.SettingsApi: satisfied while the device has a location provider on. */
    @Implements(className = "com.google.android.gms.internal.location.zzbk", isInAndroidSdk = false)
    public static class LocationSettings {
        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                              LocationSettingsRequest request) {
            return PendingResults.immediatePendingResult(new LocationSettingsResult(settings(client.getContext())));
        }
    }

    /** LocationServices.getSettingsClient(...): the same check, as a Task. */
    @Implements(value = SettingsClient.class, isInAndroidSdk = false)
    public static class LocationSettingsTask {
        @RealObject
        private SettingsClient real;

        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            Status status = settings(real.getApplicationContext());
            if (!status.isSuccess()) {
                return Tasks.forException(new ApiException(status));
            }
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(status));
            return Tasks.forResult(response);
        }
    }

    static Status settings(Context context) {
        return new Status(providers(device(context)).isEmpty()
                ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE : LocationSettingsStatusCodes.SUCCESS);
    }

    /** The circular region a Geofence.Builder built (ParcelableGeofence). */
    @Implements(className = "com.google.android.gms.internal.location.zzbh", isInAndroidSdk = false)
    public static class Region {
        @RealObject
        private Object real;
        private int transitions;
        private double latitude, longitude;
        private float radius;

        @Implementation
        protected void __constructor__(String id, int transitions, short type, double latitude, double longitude,
                                       float radius, long expiration, int responsiveness, int dwellMs) {
            this.transitions = transitions;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(String.class, id),
                    ClassParameter.from(int.class, transitions), ClassParameter.from(short.class, type),
                    ClassParameter.from(double.class, latitude), ClassParameter.from(double.class, longitude),
                    ClassParameter.from(float.class, radius), ClassParameter.from(long.class, expiration),
                    ClassParameter.from(int.class, responsiveness), ClassParameter.from(int.class, dwellMs));
        }

        boolean contains(Location fix) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, fix.getLatitude(), fix.getLongitude(), metres);
            return metres[0] <= radius;
        }
    }

    /** LocationServices.GeofencingApi (with Region): ENTER and EXIT as the device's fixes cross the regions. */
    @Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
    public static class Geofencing {
        private final Map<String, Object[]> fences = new LinkedHashMap<>(); // id: geofence, PendingIntent, inside
        private LocationManager device;
        private Context context;

        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            context = client.getContext();
            checkPermission(context);
            if (device != device(context)) {
                fences.clear();
                device = device(context);
                listen(context, 0, 0, this::moved, Looper.getMainLooper());
            }
            Location here = lastKnown(device);
            List<Geofence> entered = new ArrayList<>();
            for (Geofence g : request.getGeofences()) {
                Region region = Shadow.extract(g);
                boolean inside = here != null && region.contains(here);
                fences.put(g.getRequestId(), new Object[]{g, intent, inside});
                if (inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                        && (region.transitions & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(g);
                }
            }
            send(intent, Geofence.GEOFENCE_TRANSITION_ENTER, entered, here);
            return success();
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
            fences.keySet().removeAll(ids);
            return success();
        }

        private void moved(Location fix) {
            Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>(), exited = new LinkedHashMap<>();
            for (Object[] f : fences.values()) {
                Region region = Shadow.extract(f[0]);
                boolean inside = region.contains(fix);
                if (inside != (Boolean) f[2]) {
                    f[2] = inside;
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((region.transitions & transition) != 0) {
                        (inside ? entered : exited).computeIfAbsent((PendingIntent) f[1], k -> new ArrayList<>()).add((Geofence) f[0]);
                    }
                }
            }
            entered.forEach((intent, list) -> send(intent, Geofence.GEOFENCE_TRANSITION_ENTER, list, fix));
            exited.forEach((intent, list) -> send(intent, Geofence.GEOFENCE_TRANSITION_EXIT, list, fix));
        }

        private void send(PendingIntent intent, int transition, List<Geofence> triggering, Location fix) {
            if (triggering.isEmpty()) {
                return;
            }
            ArrayList<byte[]> list = new ArrayList<>();
            for (Geofence g : triggering) {
                list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) g));
            }
            fire(context, intent, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
        }
    }

    /**
     * ActivityRecognition.ActivityRecognitionApi: at most once per requested interval, a device fix
     * gives the activity its speed suggests (from the fix, or from the way since the last fix).
     */
    @Implements(className = "com.google.android.gms.internal.location.zze", isInAndroidSdk = false)
    public static class ActivityRecognition {
        private final Map<PendingIntent, long[]> requests = new LinkedHashMap<>(); // interval, last sent
        private LocationManager device;
        private Context context;
        private Location previous;

        @Implementation
        protected PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMs, PendingIntent intent) {
            context = client.getContext();
            if (device != device(context)) {
                requests.clear();
                previous = null;
                device = device(context);
                listen(context, 0, 0, this::moved, Looper.getMainLooper());
            }
            requests.put(intent, new long[]{intervalMs, Long.MIN_VALUE / 2});
            return success();
        }

        @Implementation
        protected PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
            requests.remove(intent);
            return success();
        }

        private void moved(Location fix) {
            float speed = fix.hasSpeed() ? fix.getSpeed() : previous == null ? 0f : fix.distanceTo(previous) * 1e9f
                    / Math.max(1L, fix.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos());
            previous = fix;
            int type = speed < 0.5f ? DetectedActivity.STILL : speed < 2.5f ? DetectedActivity.ON_FOOT
                    : speed < 7f ? DetectedActivity.ON_BICYCLE : DetectedActivity.IN_VEHICLE;
            long now = SystemClock.elapsedRealtime();
            ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, 100),
                    System.currentTimeMillis(), now);
            for (Map.Entry<PendingIntent, long[]> r : new ArrayList<>(requests.entrySet())) {
                if (now - r.getValue()[1] >= r.getValue()[0]) {
                    r.getValue()[1] = now;
                    fire(context, r.getKey(), new Intent()
                            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
                }
            }
        }
    }

    /** The advertising id of the device, made from its ANDROID_ID; ad tracking is not limited. */
    @Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
    public static class AdvertisingId {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return new AdvertisingIdClient.Info(
                    UUID.nameUUIDFromBytes(("adid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString(), false);
        }
    }

    static PendingResult<Status> success() {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    static LocationManager device(Context context) {
        return context.getApplicationContext().getSystemService(LocationManager.class);
    }

    /** The device's enabled providers; the passive one repeats the others' fixes. */
    static List<String> providers(LocationManager device) {
        List<String> on = new ArrayList<>(device.getProviders(true));
        on.remove(LocationManager.PASSIVE_PROVIDER);
        return on;
    }

    static void listen(Context context, long minTimeMs, float minMetres, android.location.LocationListener l, Looper looper) {
        LocationManager device = device(context);
        for (String provider : providers(device)) {
            device.requestLocationUpdates(provider, minTimeMs, minMetres, l, looper);
        }
    }

    static Location lastKnown(LocationManager device) {
        Location last = null;
        for (String provider : providers(device)) {
            Location l = device.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                last = l;
            }
        }
        return last;
    }

    /** Play services refuses location requests of an app without the location permission. */
    static void checkPermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
    }

    static void fire(Context context, PendingIntent intent, Intent extras) {
        try {
            intent.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            // the app cancelled it: nothing to tell
        }
    }
}
