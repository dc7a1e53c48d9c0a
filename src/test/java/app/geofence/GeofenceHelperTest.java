package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.osplugin.location.geofence.GeofenceReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.events.EventCenter;
import app.permission.PermissionManager;
import app.provision.CredentialManager;
import app.receiver.EventListener;
import com.dratetro.telekom.android.smartconnector.TestWait;
import e.l.v.location.GooglePlayLocationService;
import e.l.v.location.LocationHelper;
import stubs.server.ShadowPlayServices;

/** Stored geofences picked up around a location fix, and geofence transitions handled. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class GeofenceHelperTest {

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    static void location(String lat, String lng) {
        EventCenter.getInstance().broadcast(new OMLocationEvent(lat, lng, "gps", System.currentTimeMillis(), 10f, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With location granted, the POI geofence events the app's bus carries. */
    private static List<OMPoiGeofenceEvent> poiEvents(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionManager.instance = null;
        EventCenter.getInstance().initialize(app);
        List<OMPoiGeofenceEvent> poiEvents = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, new EventListener<OMPoiGeofenceEvent>() {
            @Override
            public void onEvent(OMPoiGeofenceEvent e) {
                poiEvents.add(e);
            }
        });
        return poiEvents;
    }

    @Test
    public void nearbyGeofencesAreTakenUpAndTransitionsBroadcastTheirPois() {
        Application app = RuntimeEnvironment.getApplication();
        List<OMPoiGeofenceEvent> poiEvents = poiEvents(app);

        GeofenceHelper helper = new GeofenceHelper(app);
        GeofenceRegion near = new GeofenceRegion("1001", 50.7374, 7.0982);
        near.pois.add(new GeofencePoi("Telekom", true, 5));
        near.pois.add(new GeofencePoi("Cafe_Open", false, 2));
        GeofenceRegion far = new GeofenceRegion("1002", 52.52, 13.405);
        far.pois.add(new GeofencePoi("Berlin_Hbf", false, 2));
        assertTrue(helper.database.insertGeofence(near) >= 0);
        assertTrue(helper.database.insertGeofence(far) >= 0);
        // the same id twice is refused
        assertEquals(-1, helper.database.insertGeofence(near));

        // Play services calls this once the client is connected
        helper.onConnected(null);
        location("50.7380", "7.0990");
        assertEquals(1, helper.geofences.size());
        assertEquals("1001", helper.geofences.get(0).id);
        List<GeofenceRegion> registered = helper.geofences;

        // a move of less than 5 km keeps the registered set
        location("50.7470", "7.0990");
        assertSame(registered, helper.geofences);

        new GeofenceReceiver().onEnteredGeofences(new String[]{"1001"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("1001"), helper.activeGeofenceIds);
        assertEquals(1, poiEvents.size());
        assertEquals(GeofenceTransition.ENTRY, poiEvents.get(0).transition);
        List<String> names = new ArrayList<>();
        for (GeofencePoi p : poiEvents.get(0).pois) {
            names.add(p.name);
        }
        Collections.sort(names);
        assertEquals("[Cafe_Open, Telekom]", names.toString());

        new GeofenceReceiver().onExitedGeofences(new String[]{"1001"});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.activeGeofenceIds.isEmpty());
        assertEquals(GeofenceTransition.EXIT, poiEvents.get(1).transition);

        // far away: the Berlin geofence replaces the Bonn one
        location("52.5210", "13.4060");
        assertEquals("1002", helper.geofences.get(0).id);
    }

    @Test
    public void aNetworkSeenInsideTwoGeofencesAddsItsWeightToBoth() {
        GeofenceDatabase database = new GeofenceDatabase(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"2001", "2002"}) {
            GeofenceRegion region = new GeofenceRegion(id, 50.7374, 7.0982);
            region.pois.add(new GeofencePoi("Telekom", true, 5));
            assertTrue(database.insertGeofence(region) >= 0);
        }

        // the secured network is seen again while both geofences are entered
        assertEquals(2, database.updateWeights(new GeofencePoi("Telekom", true, 5), new String[]{"2001", "2002"}));
        assertEquals(10, database.getPoisByIds(new String[]{"2001"}).get(0).weight);
        assertEquals(10, database.getPoisByIds(new String[]{"2002"}).get(0).weight);
    }

    @Test
    @Config(shadows = {ShadowPlayServices.Availability.class, ShadowPlayServices.ApiClient.class,
            ShadowPlayServices.FusedLocation.class, ShadowPlayServices.Geofencing.class, ShadowPlayServices.Region.class})
    public void aUserConnectToADirectoryHotspotRegistersAGeofenceWhoseEnterIntentGivesItsPoi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationHelper.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the phone has a fix in Bonn
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.7374);
        fix.setLongitude(7.0982);
        shadowOf(lm).simulateLocation(fix);

        // the SDK's start (DeviceInitializer): location requests go to the helper, which asks for a fix
        SdkTestState.startProvisioned(app);
        List<OMPoiGeofenceEvent> poiEvents = poiEvents(app);
        new CredentialManager(app).setDefaultCredentials(new SMCCredential("", "user@portal", "secret", ""));
        GeofenceHelper helper = ((GooglePlayLocationService) LocationHelper.instance.service).fallbackHelper;
        assertTrue(TestWait.until(() -> helper.lastLocation != null, 10000));

        // the user connects to the profile's directory hotspot: a geofence around the phone, and Play services reports it entered
        SMCWiFiNetwork hotspot = new SMCWiFiNetwork();
        hotspot.setSsid("Telekom_GIS");
        assertTrue(SolleVel.getConnectionManager().connect(hotspot));
        SdkTestState.osJoins(app, "Telekom_GIS", "00:11:22:33:44:d1");
        SdkTestState.until("geofence", () -> helper.geofences.size() == 1);
        Intent enter = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceReceiver.class.getName(), enter.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceReceiver.class, enter).create().get().onHandleIntent(enter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton(helper.geofences.get(0).id), helper.activeGeofenceIds);
        assertEquals(GeofenceTransition.ENTRY, poiEvents.get(0).transition);
        assertEquals("Telekom_GIS", poiEvents.get(0).pois.get(0).name);
        assertEquals(2, poiEvents.get(0).pois.get(0).weight);
    }
}
