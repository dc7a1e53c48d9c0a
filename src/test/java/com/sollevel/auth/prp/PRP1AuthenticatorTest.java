package com.sollevel.auth.prp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fendatro.smartconnect.SdkTestState;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis2.PortalBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.config.NetworkRecord;
import app.diagnostics.accumulator.Accumulator;
import app.wifi.db.WifiNetworkHelper;
import auth.AuthNotifications;
import auth.prelogin.PreLoginMessage;
import stubs.server.PortalServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class PRP1AuthenticatorTest {

    private Application app;
    private AuthNotifications notifications;
    private PRP1Authenticator authenticator;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the activated SDK with the delivered profile, whose directory gives StubPRP its PRP parameters
        SdkTestState.startProvisioned(app);
        notifications = AuthNotifications.subscribe(app);
        authenticator = new PRP1Authenticator(app);
        authenticator.setAccumulator(new Accumulator("ConnectionFlow"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    /**
     * The login the engine starts for StubPRP with its directory record's PRP parameters: the required
     * one's actions run in the login activity, the portal serving its pages, until the result comes.
     */
    private AuthNotification login() throws Exception {
        return login(WifiNetworkHelper.getInstance(app).select("StubPRP", "1").get(0).getPRPAuthConfigs());
    }

    private AuthNotification login(List<NetworkRecord.PrpAuthConfig> configs) throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new PreLoginMessage("StubPRP", configs));

        PRP1LoginActivity activity = startedActivity(null);
        if ("lookup".equals(activity.getIntent().getStringExtra("action"))) {
            // the lookup reads the first page for the configs' patterns; the login then brings the activity back
            activity = startedActivity(new PortalBrowser(activity.webView));
        }
        assertEquals("login", activity.getIntent().getStringExtra("action"));
        PortalBrowser browser = new PortalBrowser(activity.webView);

        long end = System.currentTimeMillis() + 60000;
        while (notifications.received.isEmpty()) {
            assertTrue("no PRP result within 60 s", System.currentTimeMillis() < end);
            browser.step();
            Thread.sleep(20);
        }
        AuthNotification result = notifications.next();
        assertTrue(result instanceof PRPAuthNotification);
        return result;
    }

    /** The login activity the authenticator starts next, brought up as the system does, while the browser serves the pages. */
    private PRP1LoginActivity startedActivity(PortalBrowser browser) throws Exception {
        Intent started = null;
        long launch = System.currentTimeMillis() + 10000;
        while (started == null) {
            assertTrue("login activity not started", System.currentTimeMillis() < launch);
            if (browser != null) {
                browser.step();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        return Robolectric.buildActivity(PRP1LoginActivity.class, started).setup().get();
    }

    @Test
    public void requiredConfigRunsInTheLoginActivityUntilTheNetworkIsOnline() throws Exception {
        assertEquals(28051, login().responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void theResultIsReportedOnce() throws Exception {
        assertEquals(28051, login().responseCode);

        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, notifications.received.size());
    }

    @Test
    public void aConfigMatchedOnTheFirstPageLogsInThroughTheLookupActivity() throws Exception {
        List<NetworkRecord.PrpAuthConfig> configs =
                WifiNetworkHelper.getInstance(app).select("StubPRP", "1").get(0).getPRPAuthConfigs();
        // a pattern config, found in the portal's landing page, with the same actions as the required one
        configs.add(0, new NetworkRecord.PrpAuthConfig(configs.get(0).name, "regex", "Please log in", false));

        assertEquals(28051, login(configs).responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void aLoginThePortalRefusesFailsWhenItsShownPageTimesOut() throws Exception {
        // the portal no longer knows the guest the PRP actions log in as; the page shown waits 1 s, not 300
        authenticator.setStateTimeout(authenticator.webviewDisplayState, 1);
        assertEquals(28012, AuthNotifications.withoutGuest(this::login).responseCode);
        assertFalse(PortalServices.isOnline());
    }
}
