package hotspot.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotCluster;
import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import app.hotspot.HotspotSdk;
import app.model.OfflineLocation;
import hotspot.search.model.HotspotCategory;
import hotspot.search.model.HotspotSearchStatus;
import hotspot.search.model.LocationFilter;
import stubs.server.StubServer;

/** Online and offline hotspot search through HotspotSdk's finder, against the directory stand-in. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class HotspotFinderTest {

    /** Records every status; done once a final status arrives. */
    static class Recorder implements HotspotResponseListener {
        final List<HotspotSearchStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        volatile HotspotResponse response;
        volatile int code = -1;

        @Override
        public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse hotspotResponse, int resultCount) {
            statuses.add(status);
            if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS || status == HotspotSearchStatus.HOTSPOT_SEARCH_FAILED
                    || status == HotspotSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                response = hotspotResponse;
                code = resultCount;
                done.countDown();
            }
        }

        Recorder await() throws InterruptedException {
            assertTrue("no final status, got " + statuses, done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    HotspotFinder finder;

    @Before
    public void setUp() {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // every test builds its own finder on this test's application
        HotspotSdk.initialized = false;
        HotspotSdk.initialize("sdk-key-7", "EU", context, "Partner");
        finder = HotspotSdk.apiClient;
    }

    @After
    public void tearDown() {
        finder.quit();
    }

    @Test
    public void boundSearchReturnsNearestHotspotsOfTheBox() throws Exception {
        Recorder r = new Recorder();
        finder.initiateBoundSearch(50.7214, 7.0832, 50.7534, 7.1132, r, 5);
        r.await();

        assertEquals(HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS, r.statuses.get(r.statuses.size() - 1));
        assertEquals(HotspotSearchStatus.LOCATION_FOUND, r.statuses.get(0));
        assertTrue(r.statuses.contains(HotspotSearchStatus.PROCESSING_RESPONSE));
        List<Hotspot2> hotspots = r.response.getHotspots();
        assertEquals(5, hotspots.size());
        assertEquals("Telekom_Bonn_12", hotspots.get(0).ssid);
        for (int i = 1; i < hotspots.size(); i++) {
            assertEquals("Bonn", hotspots.get(i).city);
            assertTrue(hotspots.get(i).distance >= hotspots.get(i - 1).distance);
        }
    }

    @Test
    public void boundSearchLimitAndRadiusRules() throws Exception {
        // limit 0 means the 5000 maximum; the radius is half the box diagonal (about 1.29 miles)
        Recorder r = new Recorder();
        finder.initiateBoundSearch(50.7214, 7.0832, 50.7534, 7.1132, r, 0);
        r.await();
        List<Hotspot2> all = r.response.getHotspots();
        assertEquals(15, all.size());
        for (Hotspot2 h : all) {
            assertTrue(h.distance <= 1.3);
        }
        // equal corners give distance 0, which falls back to a 30 mile radius: all of Bonn
        Recorder point = new Recorder();
        finder.initiateBoundSearch(50.7374, 7.0982, 50.7374, 7.0982, point, 100);
        point.await();
        assertEquals(25, point.response.getHotspots().size());
    }

    @Test
    public void boundSearchesQueuedTogetherEachSearchTheirOwnBox() throws Exception {
        Recorder bonn = new Recorder();
        Recorder berlin = new Recorder();
        // both are queued before the finder's thread takes up the first box's centre
        synchronized (HotspotFinder.queueLock) {
            finder.initiateBoundSearch(50.7214, 7.0832, 50.7534, 7.1132, bonn, 5);
            finder.initiateBoundSearch(52.50, 13.38, 52.54, 13.42, berlin, 5);
        }
        bonn.await();
        berlin.await();

        assertEquals("Bonn", bonn.response.getHotspots().get(0).city);
        assertEquals("Berlin", berlin.response.getHotspots().get(0).city);
    }

    @Test
    public void clusterSearchGroupsLargeBoxesAndListsSmallOnes() throws Exception {
        Recorder big = new Recorder();
        finder.performClusterQuery(50.77, 7.14, 50.70, 7.06, big);
        big.await();
        assertEquals(HotspotResponse.ResponseType.CLUSTER, big.response.getResponseType());
        int total = 0;
        for (HotspotCluster c : big.response.clusters) {
            assertEquals(c.size, c.hotspots.length);
            total += c.size;
        }
        assertEquals(25, total);

        Recorder small = new Recorder();
        finder.performClusterQuery(50.7375, 7.0990, 50.7272, 7.0880, small);
        small.await();
        assertEquals(HotspotResponse.ResponseType.HOTSPOT, small.response.getResponseType());
        assertEquals(4, small.response.getHotspots().size());
    }

    @Test
    public void badClusterRequestFailsWithHttpErrorCode() throws Exception {
        // north-east corner below the south-west one: the directory answers 400, the finder 104
        Recorder r = new Recorder();
        finder.performClusterQuery(50.70, 7.14, 50.77, 7.06, r);
        r.await();
        assertEquals(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, r.statuses.get(r.statuses.size() - 1));
        assertEquals(104, r.code);
        assertNull(r.response);
    }

    @Test
    public void offlineDownloadThenSearchByTextAndBounds() throws Exception {
        finder.downloadOfflineLocations(50.7214, 7.0832, 50.7534, 7.1132, "Bonn centre", null);
        List<OfflineLocation> saved = waitForSaved(1);
        assertEquals("Bonn centre", saved.get(0).name);
        assertEquals((50.7534 + 50.7214) / 2 + ":" + (7.1132 + 7.0832) / 2, saved.get(0).key);
        assertEquals(15 * 0.00034, saved.get(0).size, 1e-9);

        Recorder text = new Recorder();
        finder.searchOfflineDb("Bonn_12", text);
        text.await();
        assertEquals(HotspotSearchStatus.OFFLINE_SEARCH_SUCCESS, text.statuses.get(0));
        assertEquals(1, text.response.hotspots.length);
        assertEquals("Telekom_Bonn_12", text.response.hotspots[0].ssid);
        assertEquals("EU", text.response.hotspots[0].siteRegion);

        Recorder near = new Recorder();
        finder.performOfflineQueryByLocation(50.7374, 7.0982, 1, 0, null, null, near);
        near.await();
        assertEquals(3, near.response.hotspots.length);

        // the filter narrows the media access type, the category the site type
        Recorder wired = new Recorder();
        finder.performOfflineQueryByLocation(50.7374, 7.0982, 30, 0, null, LocationFilter.ETHERNET, wired);
        wired.await();
        for (Hotspot2 h : wired.response.hotspots) {
            assertEquals("Ethernet", h.mediaAccessType);
        }
        assertEquals(4, wired.response.hotspots.length);
        Recorder hotels = new Recorder();
        finder.performOfflineQueryByLocation(50.7374, 7.0982, 30, 2, HotspotCategory.HOTEL, null, hotels);
        hotels.await();
        assertEquals(2, hotels.response.hotspots.length);
        assertEquals("Hotel", hotels.response.hotspots[0].siteType);
    }

    @Test
    public void sameAreaTwiceIsNotStoredAgain() throws Exception {
        finder.downloadOfflineLocations(50.7214, 7.0832, 50.7534, 7.1132, "first", null);
        waitForSaved(1);
        finder.downloadOfflineLocations(50.7214, 7.0832, 50.7534, 7.1132, "second", null);
        finder.downloadOfflineLocations(52.50, 13.38, 52.54, 13.42, "Berlin", null);
        List<OfflineLocation> saved = waitForSaved(2);
        assertEquals(2, saved.size());
        List<String> names = new ArrayList<>();
        for (OfflineLocation l : saved) {
            names.add(l.name);
        }
        assertTrue(names.contains("first") && names.contains("Berlin"));
    }

    List<OfflineLocation> waitForSaved(int n) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<OfflineLocation> saved = finder.getSavedOfflineLocations();
            if (saved.size() >= n) {
                // the hotspot rows are written right after the location row
                Thread.sleep(300);
                return finder.getSavedOfflineLocations();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("offline area not saved");
    }
}
