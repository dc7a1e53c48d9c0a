package com.sollevel.auth.fhis2;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fendatro.smartconnect.SdkTestState;
import com.sollevel.auth.AuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.diagnostics.accumulator.Accumulator;
import app.solnenex.activity.ConfigGroup;
import app.wifi.db.WifiNetworkHelper;
import auth.AuthNotifications;
import fhis.cache.Fhis2DbHelper;
import stubs.server.PortalServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class FHIS2AuthenticatorTest {

    private Application app;
    private AuthNotifications notifications;
    private FHIS2Authenticator authenticator;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the activated SDK with the delivered profile: its FHIS directory and fhis21 database list StubFHIS2
        SdkTestState.startProvisioned(app);
        notifications = AuthNotifications.subscribe(app);
        authenticator = new FHIS2Authenticator(app);
        authenticator.setAccumulator(new Accumulator("ConnectionFlow"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    /** The login the engine starts for an FHIS2 network whose blob ids are not known (by SSID). */
    private void login(String ssid) {
        ConfigGroup group = new ConfigGroup(ssid);
        group.configs.addAll(Fhis2DbHelper.getInstance(app).createConfigBySSID(ssid));
        authenticator.login(group);
    }

    /** Logs in to StubFHIS2, the action activity's pages served by the portal, until the result comes. */
    private AuthNotification scriptedLogin() throws Exception {
        login("StubFHIS2");
        Intent started = null;
        long launch = System.currentTimeMillis() + 10000;
        while (started == null) {
            assertTrue("action activity not started", System.currentTimeMillis() < launch);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(FHIS2ActionActivity.class.getName(), started.getComponent().getClassName());
        FHIS2ActionActivity activity = Robolectric.buildActivity(FHIS2ActionActivity.class, started).setup().get();
        PortalBrowser browser = new PortalBrowser(activity.webView);

        long end = System.currentTimeMillis() + 60000;
        while (notifications.received.isEmpty()) {
            assertTrue("no FHIS2 result within 60 s", System.currentTimeMillis() < end);
            browser.step();
            Thread.sleep(20);
        }
        return notifications.next();
    }

    @Test
    public void scriptedActionsLogInAndTheAmIOnCheckConfirmsIt() throws Exception {
        // the directory gives StubFHIS2 an FHIS2 record, whose blobs the engine looks up by SSID
        assertTrue(WifiNetworkHelper.getInstance(app).select("StubFHIS2", "1").get(0).blobIds.dirty);
        AuthNotification result = scriptedLogin();
        assertTrue(result instanceof FHIS2AuthNotification);
        assertEquals(27051, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void aLoginThePortalRefusesFails() throws Exception {
        // the portal no longer knows the guest the FHIS2 script logs in as
        assertEquals(27101, AuthNotifications.withoutGuest(this::scriptedLogin).responseCode);
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void networkWithoutConfigAndNoCurationFails() throws Exception {
        login("UnknownHotspot");

        assertEquals(27001, notifications.next().responseCode);
    }
}
