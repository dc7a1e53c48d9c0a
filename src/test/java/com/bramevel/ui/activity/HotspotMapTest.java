package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.telekom.premiumwifi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.MapScreenState;
import app.hotspot.Hotspot2;
import app.hotspot.HotspotSdk;
import app.location.SaveLocationNameDialog;
import e.i.e.fragment.OfflineFragment;
import app.location.SavedLocationMenuListener;
import com.fendatro.smartconnect.SdkTestState;
import stubs.server.ShadowPhoneGeocoder;
import stubs.server.ShadowPlayServices;

/**
 * The hotspot map as the Networks list opens it: hotspots from the finder on the map and in the
 * list, the detail sheet of a tapped marker, a place searched by name, a problem report sent, and an
 * offline area saved, renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.Availability.class, ShadowPlayServices.ApiClient.class, ShadowPlayServices.FusedLocation.class, ShadowPhoneGeocoder.class})
public class HotspotMapTest {

    static final double BONN_LAT = 50.7374, BONN_LNG = 7.0982;

    Application app;
    ActivityController<MapsActivity> controller;
    MapsActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        // waits while another test process holds the port
        SdkTestState.startStubServer();
        app = RuntimeEnvironment.getApplication();
        // the state the app reaches after activation: the hotspot SDK is started
        HotspotSdk.initialized = false;
        // the Places key and result of an earlier test: a fresh process has neither
        MapScreenState.googleApiKey = null;
        MapScreenState.placeResult = null;
        HotspotSdk.initialize("sdk-key-7", "EU", app, "Partner");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        HotspotSdk.apiClient.quit();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /** With the phone's fix in Bonn, opens the map as NetworkViewHolder does. */
    void openMapAtBonn() {
        openMapAt(BONN_LAT, BONN_LNG);
        waitFor("hotspot markers", () -> hotspotMarkers().size() > 0 && activity.slidingFragment.adapter.getItemCount() > 0);
    }

    void openMapAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        controller = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        activity = controller.get();
    }

    /** Markers with neither a hotspot nor the current location: the clusters'. */
    List<Marker> clusterMarkers() {
        List<Marker> markers = activity.map.getMarkers();
        markers.removeIf(m -> m.getTag() != null || "Current Location".equals(m.getTitle()));
        return markers;
    }

    List<Marker> hotspotMarkers() {
        List<Marker> markers = activity.map.getMarkers();
        markers.removeIf(m -> !(m.getTag() instanceof Hotspot2));
        return markers;
    }

    void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the marker of the given hotspot on the map view. */
    void tapMarker(Marker marker) {
        MapView mapView = (MapView) activity.mapFragment.getView();
        Point p = activity.map.getProjection().toScreenLocation(marker.getPosition());
        tap(mapView, p.x, p.y);
    }

    @Test
    public void hotspotsFromTheFinderShowOnTheMapAndInTheListAndATapOpensTheSheet() {
        openMapAtBonn();
        // every marker and list row is a hotspot of the directory inside the visible area
        List<Marker> markers = hotspotMarkers();
        for (Marker m : markers) {
            assertTrue(activity.map.getProjection().getVisibleRegion().latLngBounds.contains(m.getPosition()));
        }
        Hotspot2 first = activity.slidingFragment.adapter.hotspots.get(0);
        assertTrue(first.ssid.startsWith("Telekom_Bonn_"));
        assertEquals(markers.size() + " hotspots", activity.slidingFragment.countText.getText().toString());

        Marker marker = markers.get(0);
        Hotspot2 hotspot = (Hotspot2) marker.getTag();
        tapMarker(marker);

        assertEquals(4, activity.bottomSheet.getState());
        View header = activity.bottomSheet.getHeaderLayout();
        assertEquals(hotspot.siteName, ((TextView) header.findViewById(R.id.txtHeaderSiteName)).getText().toString());
        assertEquals("Network: " + hotspot.ssid, ((TextView) header.findViewById(R.id.txtHeaderSsid)).getText().toString());
        assertEquals(hotspot.uid, activity.selectedId);

        // the header toggles the sheet to its anchored state; back steps it down again
        header.performClick();
        assertEquals(6, activity.bottomSheet.getState());
        // the photo parallax now shows above the sheet and is laid out before the next tap
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertEquals(4, activity.bottomSheet.getState());

        // the app's first Places search fetches the Places key; then a marker's detail (its name
        // and address searched) has the place's phone and website
        waitFor("the Places key", () -> MapScreenState.googleApiKey != null);
        tapMarker(activity.selectedMarker);
        View content = activity.bottomSheet.getContentLayout();
        String phone = String.format("+49 228 %06d", Integer.parseInt(hotspot.uid.substring(4)));
        waitFor("the place's phone", () -> phone.equals(((TextView) content.findViewById(R.id.call)).getText().toString()));
        assertEquals(activity.getString(R.string.ls_weblink), ((TextView) content.findViewById(R.id.visitWebsite)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aBusyAreaShowsClusterMarkersWithTheirCountsAndTapsZoomInToTheHotspots() {
        // Munich: more than 10 hotspots in view, so the finder answers with clusters
        openMapAt(48.138, 11.58);
        waitFor("cluster markers", () -> clusterMarkers().size() > 1 && activity.slidingFragment.adapter.getItemCount() > 0);
        assertTrue(hotspotMarkers().isEmpty());
        int counted = 0;
        for (Marker m : clusterMarkers()) {
            assertTrue(activity.map.getProjection().getVisibleRegion().latLngBounds.contains(m.getPosition()));
            counted += Integer.parseInt(m.getTitle());
        }
        // the counts add up to the hotspots the list shows for the same area
        assertEquals(activity.slidingFragment.adapter.getItemCount(), counted);

        // each tap on a cluster zooms in one level, until the hotspots' own markers show
        while (hotspotMarkers().isEmpty()) {
            Marker cluster = clusterMarkers().get(0);
            float zoom = activity.map.getCameraPosition().zoom;
            tapMarker(cluster);
            assertEquals(zoom + 1, activity.map.getCameraPosition().zoom, 1e-6);
            waitFor("the zoomed-in markers", () -> !activity.map.getMarkers().contains(cluster));
        }
        assertTrue(clusterMarkers().isEmpty());
    }

    @Test
    public void aSearchedStreetOrCityMovesTheMapThereAndAnUnknownNameShowsTheMessage() {
        openMapAtBonn();
        // a name finds the first place of the directory whose address holds it; its hotspots follow
        for (String[] search : new String[][]{{"Berlin", "Berlin", "52.50", "13.385"}, {"Hauptstrasse, Bonn", "Bonn", "50.7174", "7.0782"}}) {
            activity.searchView.setQuery(search[0], true);
            waitFor(search[1] + " hotspots", () -> hotspotMarkers().size() > 0 && hotspotMarkers().stream()
                    .allMatch(m -> ((Hotspot2) m.getTag()).ssid.startsWith("Telekom_" + search[1])));
            assertEquals(Double.parseDouble(search[2]), activity.map.getCameraPosition().target.latitude, 1e-6);
            assertEquals(Double.parseDouble(search[3]), activity.map.getCameraPosition().target.longitude, 1e-6);
            assertEquals(View.GONE, activity.progressBar.getVisibility());
        }
        activity.searchView.setQuery("Atlantis Nowhere", true);
        waitFor("the not-found toast", () -> activity.getString(R.string.ls_geocoding_retry_message).equals(ShadowToast.getTextOfLatestToast()));
        // an empty field sends nothing: no new toast, the camera stays
        activity.searchView.setQuery("", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(50.7174, activity.map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void openingAnotherLocationCancelsThePhotoDownloadsOfTheLastOne() {
        openMapAtBonn();
        tapMarker(hotspotMarkers().get(0));
        waitFor("the Places key", () -> MapScreenState.googleApiKey != null);
        tapMarker(activity.selectedMarker);
        waitFor("the photo downloads", () -> !activity.photoTasks.isEmpty());
        List<MapsActivity.PhotoTask> downloads = new ArrayList<>(activity.photoTasks);

        tapMarker(hotspotMarkers().stream().filter(m -> m != activity.selectedMarker).findFirst().get());
        for (MapsActivity.PhotoTask task : downloads) {
            assertTrue(task.isCancelled());
        }
    }

    @Test
    public void aProblemReportForTheSelectedHotspotIsSent() {
        openMapAtBonn();
        Marker marker = hotspotMarkers().get(0);
        Hotspot2 hotspot = (Hotspot2) marker.getTag();
        tapMarker(marker);
        activity.bottomSheet.getContentLayout().findViewById(R.id.report).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportProblemActivity.class.getName(), started.getComponent().getClassName());
        ReportProblemActivity report = Robolectric.buildActivity(ReportProblemActivity.class, started).setup().get();
        assertEquals(hotspot.uid, report.odetectItem.uid);

        Button submit = report.findViewById(R.id.submit);
        assertFalse("nothing ticked or typed yet", submit.isEnabled());
        ((CheckBox) report.findViewById(R.id.check2)).performClick();
        assertTrue(submit.isEnabled());
        ((EditText) report.findViewById(R.id.feedback)).setText("No signal\nat the door");
        submit.performClick();

        assertTrue(report.isFinishing());
        waitFor("the thank-you toast", () -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOfflineAreaIsSavedThenRenamedAndDeleted() {
        openMapAtBonn();
        activity.findViewById(R.id.download_pins).performClick();
        Dialog pins = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, pins.findViewById(R.id.txtSaveLocations).getVisibility());
        pins.findViewById(R.id.txtSaveLocations).performClick();
        waitFor("the name dialog", () -> activity.getFragmentManager().findFragmentByTag("MapsActivity") != null);

        SaveLocationNameDialog name = (SaveLocationNameDialog) activity.getFragmentManager().findFragmentByTag("MapsActivity");
        name.nameEditText.setText("Bonn centre");
        name.okButton.performClick();
        waitFor("the saved toast", () -> "Bonn centre was saved for offline use.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, HotspotSdk.apiClient.getSavedOfflineLocations().size());

        // the download dialog's "manage" entry opens the saved locations
        activity.findViewById(R.id.download_pins).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtManageLocations).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("manage", started.getStringExtra("mode"));
        SavedLocationsActivity saved = Robolectric.buildActivity(SavedLocationsActivity.class, started).setup().get();
        ListView list = saved.findViewById(R.id.listSavedLocation);
        assertEquals(1, list.getAdapter().getCount());

        // the row's options menu: rename, then delete
        View row = list.getAdapter().getView(0, null, list);
        PopupMenu menu = new PopupMenu(saved, row);
        menu.getMenuInflater().inflate(R.menu.popup, menu.getMenu());
        SavedLocationMenuListener options = new SavedLocationMenuListener(saved, saved.adapter.locations.get(0), saved.adapter, 0);
        assertTrue(options.onMenuItemClick(menu.getMenu().findItem(R.id.menu_edit)));
        shadowOf(Looper.getMainLooper()).idle();
        SaveLocationNameDialog rename = (SaveLocationNameDialog) saved.getFragmentManager().findFragmentByTag("SavedLocationsActivity");
        rename.nameEditText.setText("Bonn Mitte");
        rename.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bonn Mitte", HotspotSdk.apiClient.getSavedOfflineLocations().get(0).name);
        assertEquals("Bonn Mitte", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtViewLocationName)).getText().toString());

        assertTrue(options.onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete)));
        assertEquals(0, saved.adapter.getCount());
        assertTrue(HotspotSdk.apiClient.getSavedOfflineLocations().isEmpty());
    }

    /** The phone's geocoder, telling whether its point lookup ran on the main thread. */
    @Implements(Geocoder.class)
    public static class ThreadNotingGeocoder extends ShadowPhoneGeocoder {
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            return super.getFromLocation(latitude, longitude, maxResults);
        }
    }

    @Test
    @Config(shadows = ThreadNotingGeocoder.class)
    public void theAreaToSaveIsNamedWithoutGeocodingOnTheMainThread() {
        openMapAtBonn();
        activity.findViewById(R.id.download_pins).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSaveLocations).performClick();
        waitFor("the name dialog", () -> activity.getFragmentManager().findFragmentByTag("MapsActivity") instanceof SaveLocationNameDialog);
        assertFalse(ThreadNotingGeocoder.onMainThread);
    }

    @Test
    public void withoutPinsTheDownloadDialogOffersNoSaveAndNoManage() {
        controller = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        activity = controller.get();
        waitFor("the map", () -> activity.map != null);
        activity.findViewById(R.id.download_pins).performClick();
        Dialog pins = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, pins.findViewById(R.id.txtSaveLocations).getVisibility());
        assertEquals(View.GONE, pins.findViewById(R.id.img_save_offline_locations).getVisibility());
        // nothing saved yet: "manage" is greyed out and opens nothing
        pins.findViewById(R.id.txtManageLocations).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheMapEndsItsGeocodingThread() throws InterruptedException {
        controller = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        activity = controller.get();
        controller.pause().stop().destroy();
        controller = null;
        activity.handlerThread.join(5000);
        assertFalse(activity.handlerThread.isAlive());
    }

    @Test
    public void offlineTheMapGivesWayToAMessageAndAnEmptyList() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer) instanceof OfflineFragment);
        assertEquals("No map available ", activity.offlineFragment.messageView.getText().toString());
        assertEquals(0, activity.slidingFragment.adapter.getItemCount());
        assertFalse(activity.currentLocationButton.isClickable());
    }

    @Test
    public void aReportForAHotspotWithoutUidCarriesASnapshot() throws Exception {
        Intent intent = new Intent(app, ReportProblemActivity.class);
        intent.putExtra("LSHOTSPOT", "{\"SSID\":\"Cafe\",\"SiteName\":\"Cafe Bonn\",\"Latitude\":50.7,\"Longitude\":7.1}");
        ReportProblemActivity report = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
        assertEquals("Tell Partner what is wrong with this hotspot.", ((TextView) report.findViewById(R.id.description)).getText().toString());
        ((EditText) report.findViewById(R.id.feedback)).setText(" too\nslow \n");
        assertTrue("typed text alone enables submit", report.findViewById(R.id.submit).isEnabled());
        ((CheckBox) report.findViewById(R.id.check1)).performClick();
        ((CheckBox) report.findViewById(R.id.check4)).performClick();

        JSONObject sent = new JSONArray(report.buildReportJson()).getJSONObject(0);
        assertEquals(" ", sent.getString("UID"));
        assertEquals("Cafe", sent.getJSONObject("Snapshot").getString("SSID"));
        assertEquals("Cafe Bonn", sent.getJSONObject("Snapshot").getString("SiteName"));
        assertEquals("[\"no_hotspot_here\",\"wrong_network_name\"]", sent.getJSONArray("ProblemType").toString());
        assertEquals("too.slow .", sent.getString("Feedback"));
        assertEquals("Android", sent.getString("Platform"));
    }

    @Test
    public void aTickedProblemIsStillReportedAfterARotation() throws Exception {
        Intent intent = new Intent(app, ReportProblemActivity.class);
        intent.putExtra("LSHOTSPOT", "{\"SSID\":\"Cafe\",\"SiteName\":\"Cafe Bonn\",\"Latitude\":50.7,\"Longitude\":7.1}");
        ActivityController<ReportProblemActivity> report = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup();
        ((CheckBox) report.get().findViewById(R.id.check2)).performClick();
        report.recreate();
        assertTrue(report.get().findViewById(R.id.submit).isEnabled());
        JSONObject sent = new JSONArray(report.get().buildReportJson()).getJSONObject(0);
        assertEquals("[\"hotspot_not_working\"]", sent.getJSONArray("ProblemType").toString());
    }
}
