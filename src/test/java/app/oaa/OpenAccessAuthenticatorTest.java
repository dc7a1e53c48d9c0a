package app.oaa;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionStopRequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.Config;
import app.demeter.RecordUtils;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The OAA session auth and stop exchange: these tests send the requests that performAuthRequest and
 * collectSessionStopRecord send, through the authenticators' senders, to the URLs of the profile
 * (the engine's own OAA sessions are in ConnectionManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class OpenAccessAuthenticatorTest {

    private Context context;
    private OpenAccessAuthenticator oaa;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StubServer.start();
        ClientUtil.appContext = context;
        EventCenter.getInstance().initialize(context);
        OpenAccessAuthenticator.instance = null;
        SessionStopAuthenticator.instance = null;
        oaa = OpenAccessAuthenticator.getInstance(context);
    }

    /** The auth request as performAuthRequest sends it (action 100, first attempt). */
    private void authRequest(String sessionId, String nai, String password) {
        String json = new Gson().toJson(new AuthRequestParams(sessionId, "4f6161", "001122334455", "GIS",
                "2026-12-14 10:00:00", nai, password));
        oaa.sender.sendHttpRequestSync(sessionId, Config.getInstance(context).getOaaAuthRequestURL(), json, 100, 0, 1, 20);
    }

    private static boolean holds(String record, String sessionId) {
        return record != null && record.contains(sessionId);
    }

    @Test
    public void acceptedSessionIsStartedAndItsStopRecordClosesIt() {
        authRequest("0Uoaa1", "user@portal", "secret");
        assertTrue(PortalServices.oaaSessionOpen("0Uoaa1"));
        assertTrue(holds(RecordUtils.getOaaSessionStart(context), "0Uoaa1"));

        String stop = new Gson().toJson(new SessionStopRequestParams("0Uoaa1", "4f6161", "001122334455",
                1200L, 3400L, 60L, "GIS", "2026-12-14 10:01:00", "user@portal"));
        oaa.sessionStopAuthenticator.sendStopRequest(stop, "0Uoaa1", 0, 0);
        assertFalse(PortalServices.oaaSessionOpen("0Uoaa1"));
        assertFalse(holds(RecordUtils.getOaaRecord(context), "0Uoaa1"));
    }

    @Test
    public void rejectedAuthStartsNoSession() {
        authRequest("0Uoaa2", "user@portal", "wrong");

        assertFalse(PortalServices.oaaSessionOpen("0Uoaa2"));
        assertFalse(holds(RecordUtils.getOaaSessionStart(context), "0Uoaa2"));
        assertFalse(holds(RecordUtils.getOaaRecord(context), "0Uoaa2"));
    }

    @Test
    public void anAuthAnsweredWithAPageInsteadOfJsonStartsNoSession() {
        // a web page (the portal's landing page) where the OAA server's JSON answer should be
        String json = new Gson().toJson(new AuthRequestParams("0Uoaa3", "4f6161", "001122334455", "GIS",
                "2026-12-14 10:00:00", "user@portal", "secret"));
        assertEquals(200, oaa.sender.sendHttpRequestSync("0Uoaa3", StubServer.BASE + "/portal/landing", json, 100, 0, 1, 20)
                .getResponseCode());

        assertFalse(holds(RecordUtils.getOaaSessionStart(context), "0Uoaa3"));
    }

    @Test
    public void aStopAnsweredWithAPageInsteadOfJsonIsLeftAlone() {
        String stop = new Gson().toJson(new SessionStopRequestParams("0Uoaa4", "4f6161", "001122334455",
                1200L, 3400L, 60L, "GIS", "2026-12-14 10:01:00", "user@portal"));
        assertEquals(200, oaa.sessionStopAuthenticator.sender.sendHttpRequestSync("0Uoaa4",
                StubServer.BASE + "/portal/landing", stop, 101, 0, 0, 20).getResponseCode());
    }
}
