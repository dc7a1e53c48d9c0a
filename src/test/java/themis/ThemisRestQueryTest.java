package themis;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.events.OMThemisFindAPResponseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ProfileBuilder;
import app.events.EventCenter;
import app.receiver.EventListener;
import stubs.server.ReportingServices;
import stubs.server.StubServer;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ThemisRestQueryTest {
    private Context context;
    private final BlockingQueue<OMThemisFindAPResponseEvent> answers = new ArrayBlockingQueue<>(5);

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // The preferences singleton of an earlier test holds that test's stored time-to-live.
        ApplicationPrefs.instance = null;
        // a bus of its own: its listener, which holds at most 5 answers, leaves with the test
        app.events.FreshEventBus.start(context);
        ProfileBuilder settings = Config.getInstance(context).settings;
        settings.profileUrls.kronosRestApQueryApi = settings.kronosPlaceholder + "themis/apquery";
        settings.serverConfig.kronosServer = StubServer.BASE + "/";
        settings.overrideConfig = null;
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new EventListener<OMThemisFindAPResponseEvent>() {
            @Override
            public void onEvent(OMThemisFindAPResponseEvent event) {
                answers.add(event);
            }
        });
    }

    @After
    public void tearDown() {
        // the settings above were changed on the shared Config: later tests start from the profile
        Config.instance = null;
    }

    private static NetworkEntry ap(String ssid, String bssid) {
        NetworkEntry e = new NetworkEntry();
        e.name = ssid;
        e.attributes.add(bssid);
        return e;
    }

    private OMThemisFindAPResponseEvent answer() throws InterruptedException {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        OMThemisFindAPResponseEvent e = answers.poll();
        assertNotNull("no find-AP answer", e);
        return e;
    }

    @Test
    public void restQueryAnswersEachAccessPointAndKnowsOperatorHotspots() throws Exception {
        ThemisHandler handler = new ThemisHandler(context);
        ResponseBatch batch = new ResponseBatch();
        ArrayList<NetworkEntry> aps = new ArrayList<>();
        aps.add(ap("Telekom_FON", "aa:bb:cc:00:00:01"));
        aps.add(ap("CoffeeShop", "aa:bb:cc:00:00:02"));
        batch.setPendingAPRequestList(aps);
        int queries = ReportingServices.received("/themis/apquery").size();

        handler.queryRest(batch, false, false);

        OMThemisFindAPResponseEvent event = answer();
        assertEquals(200, event.getResponseCode());
        assertEquals(queries + 1, ReportingServices.received("/themis/apquery").size());
        assertEquals(2, event.apList.size());
        ThemisApResponse known = event.apList.get(0);
        assertEquals("Telekom_FON", known.label);
        assertEquals(ThemisApResponse.ProbeType.REST, known.probeType);
        assertEquals("aa:bb:cc:00:00:01", known.capabilities.get(0));
        assertEquals(1, known.networks.size());
        assertEquals("GIS", known.networks.get(0).type);
        assertEquals(90, known.networks.get(0).predictedSuccess);
        assertEquals("CoffeeShop", event.apList.get(1).label);
        assertTrue(event.apList.get(1).networks.isEmpty());
    }

    @Test
    public void pendingTimeToLiveSkipsTheServerAndFailsTheRequests() throws Exception {
        ThemisHandler handler = new ThemisHandler(context);
        ApplicationPrefs.getInstance(context).preferences.edit()
                .putLong("ThemisRestAPQueryTtml", System.currentTimeMillis() + 600000L).commit();
        ResponseBatch batch = new ResponseBatch();
        ArrayList<NetworkEntry> aps = new ArrayList<>();
        aps.add(ap("Telekom_FON", "aa:bb:cc:00:00:01"));
        batch.setPendingAPRequestList(aps);
        int queries = ReportingServices.received("/themis/apquery").size();

        handler.queryRest(batch, false, false);

        OMThemisFindAPResponseEvent event = answer();
        assertEquals(-1, event.getResponseCode());
        assertNull(event.apList);
        assertEquals(1, event.getNetworkRequestList().size());
        assertEquals(queries, ReportingServices.received("/themis/apquery").size());
    }

    @Test
    public void cellularThatCannotBeRequestedFailsTheRequests() throws Exception {
        ThemisHandler handler = new ThemisHandler(context);
        // no connectivity service: mobile data cannot be requested while Wi-Fi is associated
        ThemisNetworkHelper.getInstance(context).connectivityManager = null;
        ResponseBatch batch = new ResponseBatch();
        ArrayList<NetworkEntry> aps = new ArrayList<>();
        aps.add(ap("Telekom_FON", "aa:bb:cc:00:00:01"));
        batch.setPendingAPRequestList(aps);
        int queries = ReportingServices.received("/themis/apquery").size();

        try {
            handler.queryRest(batch, true, true);

            OMThemisFindAPResponseEvent event = answer();
            assertEquals(-1, event.getResponseCode());
            assertEquals(1, event.getNetworkRequestList().size());
            assertEquals(queries, ReportingServices.received("/themis/apquery").size());
        } finally {
            ThemisNetworkHelper.instance = null;
        }
    }
}
