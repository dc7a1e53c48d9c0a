package app.themis.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.cytaren.themis.dns.JniHelper;
import com.dratetro.telekom.android.smartconnector.TestWait;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.ConnectionStatus2;
import cellular.CellularNetworkHolder;
import stubs.server.ShadowThemisNative;
import stubs.server.StubServer;
import stubs.server.ThemisDnsServer;
import themis.NetworkEntry;
import themis.ResponseBatch;
import themis.ThemisApResponse;
import themis.ThemisHandler;
import themis.ThemisKey;
import themis.ThemisKeyExchanger;

/**
 * The Themis DNS path: the key exchange and the find-AP queries go through dnsjava to the DNS
 * stand-in, which the phone's network names as its DNS server; the Themis native library is played
 * by its stand-in.
 */
@org.robolectric.annotation.Config(application = Application.class, shadows = ShadowThemisNative.class)
@RunWith(RobolectricTestRunner.class)
public class ThemisDnsQueryTest {
    private Context context;
    private ApplicationPrefs prefs;
    private ThemisHandler handler;
    private final BlockingQueue<OMThemisFindAPResponseEvent> answers = new ArrayBlockingQueue<>(5);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        ApplicationPrefs.instance = null;
        ThemisKeyExchanger.instance = null;
        ConnectionManager.instance = null;
        app.events.FreshEventBus.start(context);
        prefs = ApplicationPrefs.getInstance(context);
        prefs.setActivatedState(2);
        JniHelper.libraryLoaded = true;
        // the SDK is up, and the Wi-Fi network's DNS server is the stand-in
        SolleVel.sContext = context;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        ThemisKeyExchanger.getInstance(context);
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new EventListener<OMThemisFindAPResponseEvent>() {
            @Override
            public void onEvent(OMThemisFindAPResponseEvent event) {
                answers.add(event);
            }
        });
    }

    @After
    public void tearDown() {
        if (handler != null) {
            handler.uninitialize();
        }
        JniHelper.libraryLoaded = false;
        SolleVel.sContext = null;
        Config.instance = null;
        ThemisKeyExchanger.instance = null;
        ConnectionManager.instance = null;
    }

    private static NetworkEntry ap(String ssid, String bssid) {
        NetworkEntry e = new NetworkEntry();
        e.name = ssid;
        e.attributes.add(bssid);
        return e;
    }

    private ResponseBatch batch(NetworkEntry... aps) {
        ResponseBatch batch = new ResponseBatch();
        ArrayList<NetworkEntry> list = new ArrayList<>();
        for (NetworkEntry e : aps) {
            list.add(e);
        }
        batch.setPendingAPRequestList(list);
        batch.pendingCnRequests = new ArrayList<CellularNetworkHolder>();
        return batch;
    }

    private OMThemisFindAPResponseEvent answer() throws InterruptedException {
        assertTrue("no find-AP answer", TestWait.until(() -> !answers.isEmpty(), 20000));
        return answers.poll();
    }

    @Test
    public void associatingExchangesKeysOverDnsAndTheFindApQueryIsAnsweredOverDns() throws Exception {
        // what the engine broadcasts once the Wi-Fi link is up
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionStatus2.CONNECTED, "wifi"));
        assertTrue("no DNS key exchange", TestWait.until(() -> prefs.getThemisKey() != null, 20000));
        ThemisKey key = prefs.getThemisKey();
        assertEquals(ThemisDnsServer.sessionKey(key.keyId), key.key);

        handler = new ThemisHandler(context);
        int queries = ThemisDnsServer.queries().size();
        ResponseBatch batch = batch(ap("Telekom_FON", "aa:bb:cc:00:00:01"), ap("CoffeeShop", "aa:bb:cc:00:00:02"));
        assertTrue(handler.queryDns(handler.dnsAssessor, batch, handler.dnsAssessor.probeManager));

        OMThemisFindAPResponseEvent event = answer();
        assertEquals(200, event.getResponseCode());
        assertTrue(ThemisDnsServer.queries().size() > queries);
        assertEquals(2, event.apList.size());
        ThemisApResponse known = event.apList.get(0);
        assertEquals("Telekom_FON", known.label);
        assertEquals(ThemisApResponse.ProbeType.DNS, known.probeType);
        assertEquals("aa:bb:cc:00:00:01", known.capabilities.get(0));
        assertEquals("GIS", known.networks.get(0).type);
        assertEquals(90, known.networks.get(0).predictedSuccess);
        assertEquals("CoffeeShop", event.apList.get(1).label);
        assertTrue(event.apList.get(1).networks.isEmpty());
    }

    @Test
    public void aBatchTooLongForOneNameIsSplitAndCellularNetworksGoWithTheFirstQuery() {
        prefs.setThemisKey(new ThemisKey("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF", "0102030405060708"));
        handler = new ThemisHandler(context);
        ArrayList<NetworkEntry> aps = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            aps.add(ap("AP_" + i, "aa:bb:cc:00:00:0" + i));
        }
        ArrayList<CellularNetworkHolder> cells = new ArrayList<>();
        cells.add(new CellularNetworkHolder(new cellular.CellularNetwork(262, 1, 4711, 1234, 0, 0, 0)));

        java.util.List<APQueryRunner.QueryRequest> queries = handler.dnsAssessor.buildPreparedQueries(aps, cells, "127.0.0.1", "1000.V1", "dialer", null);

        assertTrue(queries.size() > 1);
        ArrayList<NetworkEntry> sent = new ArrayList<>();
        for (APQueryRunner.QueryRequest q : queries) {
            assertTrue(q.query.query, q.query.query.length() <= ThemisDnsHandler.MAX_QUERY_LENGTH);
            assertEquals(q == queries.get(0) ? 1 : 0, q.cellularNetworks.size());
            sent.addAll(q.requestedNetworks);
        }
        assertEquals(aps, sent);
        assertEquals(1, cells.size());
    }

    @Test
    public void answersThatDoNotMatchTheQueryFailAndIgnoreMarksThemUnusable() {
        handler = new ThemisHandler(context);
        APQueryResponseProcessor processor = handler.dnsAssessor.probeManager;
        ArrayList<NetworkEntry> two = new ArrayList<>();
        two.add(ap("Telekom_FON", "aa:bb:cc:00:00:01"));
        two.add(ap("CoffeeShop", "aa:bb:cc:00:00:02"));
        ResponseBatch rb = new ResponseBatch();

        assertFalse(processor.handleSuccessResponse(two, new ArrayList<CellularNetworkHolder>(), "{\"networks\":[{}]}", rb));
        assertFalse(processor.handleSuccessResponse(two, new ArrayList<CellularNetworkHolder>(), "not json", rb));
        assertFalse(rb.hasSuccessfulResponses());

        assertTrue(processor.handleSuccessResponse(two, new ArrayList<CellularNetworkHolder>(),
                "{\"act\":\"ignore\",\"ttml\":-10,\"networks\":[{\"as\":[{\"t\":\"GIS\",\"pb\":1}]},{}]}", rb));
        assertTrue(rb.hasSuccessfulResponses());
        assertEquals(app.cellular.policy.UsePolicy.doNotUse, rb.kronosState);
        assertEquals(600, processor.responseTtlSeconds);
    }

    @Test
    public void aKeyTheServerDoesNotKnowIsRenewedAndTheRequestsFail() throws Exception {
        prefs.setThemisKey(new ThemisKey("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF", "0102030405060708"));
        handler = new ThemisHandler(context);
        int queries = ThemisDnsServer.queries().size();

        assertTrue(handler.queryDns(handler.dnsAssessor, batch(ap("Telekom_FON", "aa:bb:cc:00:00:01")),
                handler.dnsAssessor.probeManager));

        OMThemisFindAPResponseEvent event = answer();
        assertEquals(-1, event.getResponseCode());
        assertNull(event.apList);
        assertEquals("Telekom_FON", event.getNetworkRequestList().get(0).name);
        assertEquals(queries + 1, ThemisDnsServer.queries().size());
        assertNull("bad-crypto answer keeps the key", prefs.getThemisKey());
    }
}
