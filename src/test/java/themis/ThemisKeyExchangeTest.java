package themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.sollevel.events.OMConnectivityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ProfileBuilder;
import app.events.EventCenter;
import app.wlan.types.ConnectionStatus2;
import stubs.server.ReportingServices;
import stubs.server.StubServer;
import stubs.server.ThemisDnsServer;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ThemisKeyExchangeTest {
    private Context context;
    private ApplicationPrefs prefs;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        ApplicationPrefs.instance = null;
        ThemisKeyExchanger.instance = null;
        app.events.FreshEventBus.start(context);
        prefs = ApplicationPrefs.getInstance(context);
        prefs.setActivatedState(2);
        // the profile's key exchange URL on the stand-in's host
        ProfileBuilder settings = Config.getInstance(context).settings;
        settings.profileUrls.kronosKeyExchangeUrl = settings.kronosPlaceholder + "themis/keyexchange";
        settings.serverConfig.kronosServer = StubServer.BASE + "/";
        settings.overrideConfig = null;
        // as SolleVel.initialize makes it
        ThemisKeyExchanger.getInstance(context);
    }

    @After
    public void tearDown() {
        Config.instance = null;
        ThemisKeyExchanger.instance = null;
    }

    @Test
    public void goingOnlineExchangesKeysWithTheServerOverHttp() throws Exception {
        int exchanges = ReportingServices.received("/themis/keyexchange").size();

        // what the engine broadcasts once the Wi-Fi connection is online
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionStatus2.ONLINE, "wifi"));

        assertTrue("no key stored", TestWait.until(() -> prefs.getThemisKey() != null, 20000));
        ThemisKey key = prefs.getThemisKey();
        assertEquals(exchanges + 1, ReportingServices.received("/themis/keyexchange").size());
        // both sides derived the same shared key for the session id the server gave
        assertEquals(ThemisDnsServer.sessionKey(key.keyId), key.key);
        assertEquals(64, key.key.length());
    }

    @Test
    public void noExchangeBeforeTheTimeToLiveAndNoKeyFromAnAnswerWithoutSession() {
        ThemisKeyExchanger exchanger = ThemisKeyExchanger.getInstance(context);
        int exchanges = ReportingServices.received("/themis/keyexchange").size();
        prefs.setKeyExchangeTtml(System.currentTimeMillis() + 600000L);

        exchanger.performExchange(ThemisKeyExchanger.ExchangeMode.HTTP);

        assertEquals(exchanges, ReportingServices.received("/themis/keyexchange").size());

        // answers without a session id, or that are no JSON, leave key and time-to-live alone
        exchanger.processServerResponse("{\"kx\":\"AA==\",\"ky\":\"AA==\",\"ttml\":5}");
        assertNull(exchanger.parseServerResponse("not json"));
        assertNull(prefs.getThemisKey());
        assertTrue(prefs.getKeyExchangeTtml() > System.currentTimeMillis());
    }
}
