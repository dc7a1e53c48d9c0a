package e.l.v.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.sollevel.events.OMLocationEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.events.EventCenter;
import app.permission.PermissionManager;
import app.receiver.EventListener;

/** Location tracking through LocationHelper on Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class LocationHelperTest {
    Application app;
    LocationManager locationManager;
    final List<OMLocationEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = app.getSystemService(LocationManager.class);
        // singletons of an earlier test hold that test's application
        LocationHelper.instance = null;
        PermissionManager.instance = null;
        EventCenter.getInstance().initialize(app);
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new EventListener<OMLocationEvent>() {
            @Override
            public void onEvent(OMLocationEvent e) {
                events.add(e);
            }
        });
    }

    Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(12f);
        l.setAltitude(60);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    void deliver(Location l) {
        shadowOf(locationManager).simulateLocation(l);
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monoRegisterBroadcastsOneFixAsOMLocationEvent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = LocationHelper.getInstance(app);
        assertTrue(helper.service instanceof LegacyLocationService);

        helper.register(true, true);
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        deliver(fix(50.7374123, 7.0982987));

        assertEquals(1, events.size());
        OMLocationEvent e = events.get(0);
        assertEquals("50.73741", e.latitude);
        assertEquals("7.0983", e.longitude);
        assertEquals(LocationManager.GPS_PROVIDER, e.provider);
        assertEquals(12f, e.getAccuracy(), 0f);
        assertEquals(60, e.getAltitude(), 0);

        // mono mode stops the updates after the first fix
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        deliver(fix(52.52, 13.405));
        assertEquals(1, events.size());
    }

    @Test
    public void recentFixIsResentUnlessForced() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = LocationHelper.getInstance(app);
        helper.register(false, true);
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        deliver(fix(48.1351, 11.582));
        assertEquals(1, events.size());
        long fixTime = events.get(0).fixTimeMillis;

        // a fix younger than two minutes goes out again as it is, with its own fix time
        helper.register(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertEquals("48.1351", events.get(1).latitude);
        assertEquals(fixTime, events.get(1).fixTimeMillis);

        // always mode keeps listening; updates are asked for at most every 30 minutes
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        deliver(fix(48.2, 11.6));
        assertEquals(3, events.size());
        assertEquals("48.2", events.get(2).latitude);

        helper.unregister();
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        deliver(fix(48.3, 11.7));
        assertEquals(3, events.size());
        assertEquals("48.3", locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude() + "");
        assertEquals(48.3, helper.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withoutPermissionNothingIsRequested() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = LocationHelper.getInstance(app);
        assertNull(helper.fallbackListener);
        helper.register(true, true);
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        assertNotNull(helper.fallbackListener);
        deliver(fix(50.0, 7.0));
        assertTrue(events.isEmpty());
    }

    @Test
    public void aLaterGrantRequestsTheLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper helper = LocationHelper.getInstance(app);
        helper.register(true, true);
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();

        // the user grants it; the host app hands the answer on as SolleVel.onRequestPermissionsResult does
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionManager.getInstance(app).onRequestPermissionsResult(100,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(LocationHelper.handlerThread.getLooper()).idle();
        deliver(fix(50.0, 7.0));
        assertEquals(1, events.size());
        assertEquals("50.0", events.get(0).latitude);
    }
}
