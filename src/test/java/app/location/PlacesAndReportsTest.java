package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.common.MapScreenState;
import app.hotspot.HotspotSdk;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.server.StubServer;

/** Google Places, the map key and problem reports through the finder's requests and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class PlacesAndReportsTest {
    Context context;
    final List<Integer> results = new ArrayList<>();
    Handler resultHandler;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        HotspotSdk.initialized = false;
        HotspotSdk.initialize("sdk-key-7", "EU", context, "Partner");
        MapScreenState.googleApiKey = null;
        MapScreenState.placeResult = null;
        resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
    }

    @org.junit.After
    public void tearDown() {
        HotspotSdk.apiClient.quit();
    }

    /** Runs the request as the map screen does and waits for its result message. */
    void run(HotspotRequest request) throws InterruptedException {
        int before = results.size();
        request.showProgress = false;
        request.search();
        for (int i = 0; i < 200 && results.size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("no result message", before + 1, results.size());
        assertEquals(request.getMessageType(), (int) results.get(before));
    }

    @Test
    public void mapKeyThenNearbyDetailsAndPhoto() throws Exception {
        run(new GoogleApiKeyRequest(context, resultHandler, "1"));
        assertTrue(MapScreenState.googleApiKey.startsWith("map-"));

        run(new NearbySearchRequest(context, resultHandler, "50.7374", "7.0982", "Hotel"));
        assertEquals("OK", MapScreenState.placeResult.status);
        assertEquals("ref-BON-11", MapScreenState.placeResult.detailReference);

        run(new PlaceDetailRequest(context, resultHandler, "ref-BON-11"));
        HotspotGPRecord place = MapScreenState.placeResult;
        assertEquals("12 Hauptstrasse, Bonn", place.formattedAddress);
        assertEquals("+49 228 000011", place.phone);
        assertEquals("false", place.openNow);
        assertEquals("9:00am", place.openHours.get("1").openTime);
        assertEquals("6:30pm", place.openHours.get("1").closeTime);
        assertTrue(place.photoReferences.containsKey("photo-BON-11"));

        PhotoRequest photo = new PhotoRequest(context, resultHandler, "100", "200", "photo-BON-11");
        photo.createHttpClient();
        run(photo);
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(HotspotUrls.encodeUrl(photo.getUrlString())).build()).execute()) {
            byte[] png = r.body().bytes();
            assertEquals("image/png", r.header("Content-Type"));
            assertEquals('P', png[1]);
            // IHDR: width 200, height 100
            assertEquals(200, ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff));
            assertEquals(100, png[23] & 0xff);
        }
    }

    @Test
    public void placesWithoutMapKeyAreDenied() throws Exception {
        run(new NearbySearchRequest(context, resultHandler, "50.7374", "7.0982", "Hotel"));
        assertEquals("REQUEST_DENIED", MapScreenState.placeResult.status);
        assertNull(MapScreenState.placeResult.detailReference);
    }

    @Test
    public void detailTimesAreShownOnATwelveHourClock() {
        HotspotGPResponseParser parser = new HotspotGPResponseParser(context);
        assertEquals("12:00am", parser.formatTime("0000"));
        assertEquals("11:00am", parser.formatTime("1100"));
        assertEquals("12:30pm", parser.formatTime("1230"));
        assertEquals("5:45pm", parser.formatTime("1745"));
        assertNull(parser.formatTime("x"));
    }

    static JSONObject report(String uuid) throws Exception {
        JSONObject o = new JSONObject();
        o.put("UUID", uuid);
        o.put("UID", "BON-12");
        o.put("Feedback", "login page does not load");
        return o;
    }

    @Test
    public void reportsAreQueuedOfflineAndSentLater() throws Exception {
        HotspotFeedbackReporter reporter = new HotspotFeedbackReporter(context);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();

        // offline: both reports stay on disk
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONArray batch = new JSONArray().put(report("u-1")).put(report("u-2"));
        Object queued = reporter.new SubmitFeedbackTask().execute(batch.toString(), "true").get(10, TimeUnit.SECONDS);
        assertEquals(Boolean.FALSE, queued);
        assertEquals(2, new JSONArray(reporter.readFromDisk()).length());

        // online again: the stored reports go out and leave the disk
        shadowOf(cm).setActiveNetworkInfo(online);
        Object sent = reporter.new SubmitFeedbackTask().execute(reporter.readFromDisk(), "false").get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, sent);
        assertEquals(0, new JSONArray(reporter.readFromDisk()).length());
        assertTrue(reporter.successFul);
    }

    @Test
    public void retriedOfflineReportReplacesItsStoredCopy() throws Exception {
        HotspotFeedbackReporter reporter = new HotspotFeedbackReporter(context);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(reporter.submitReport(report("u-9"), "u-9", true));
        assertFalse(reporter.submitReport(report("u-9"), "u-9", false));
        JSONArray stored = new JSONArray(reporter.readFromDisk());
        assertEquals(1, stored.length());
        assertFalse(stored.getJSONObject(0).getBoolean("InProcess"));
        assertEquals(-1, reporter.indexOfUuid("u-x"));
    }
}
