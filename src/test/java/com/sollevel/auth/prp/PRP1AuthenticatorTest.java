package com.sollevel.auth.prp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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

import java.util.Collections;

import app.config.NetworkRecord;
import app.diagnostics.accumulator.Accumulator;
import app.resources2.StringResIds;
import auth.AuthNotifications;
import auth.prelogin.PreLoginMessage;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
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
        notifications = AuthNotifications.subscribe(app);
        authenticator = new PRP1Authenticator(app);
        authenticator.setAccumulator(new Accumulator("ConnectionFlow"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    @Test
    public void requiredConfigRunsInTheLoginActivityUntilTheNetworkIsOnline() throws Exception {
        // page 1 (the portal): accept the terms; page 2 (welcome): open the Am-I-On page, which now answers
        String blob = "[{\"actions\":[{\"pg\":1,\"pgActions\":[{\"action\":\"window.location.href='" + StubServer.BASE
                + "/portal/fhis/accept?user=user%40portal';\"}]},{\"pg\":2,\"pgActions\":[{\"action\":"
                + "\"window.location.href='" + app.getString(StringResIds.am_i_on_url) + "';\"}]}]}]";
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new PreLoginMessage("PrpHotspot",
                Collections.singletonList(new NetworkRecord.PrpAuthConfig(blob, "required", "prp", true))));

        Intent started = null;
        long launch = System.currentTimeMillis() + 10000;
        while (started == null) {
            assertTrue("login activity not started", System.currentTimeMillis() < launch);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("login", started.getStringExtra("action"));
        PRP1LoginActivity activity = Robolectric.buildActivity(PRP1LoginActivity.class, started).setup().get();
        PortalBrowser browser = new PortalBrowser(activity.webView);

        long end = System.currentTimeMillis() + 60000;
        while (notifications.received.isEmpty()) {
            assertTrue("no PRP result within 60 s", System.currentTimeMillis() < end);
            browser.step();
            Thread.sleep(20);
        }
        AuthNotification result = notifications.next();
        assertTrue(result instanceof PRPAuthNotification);
        assertEquals(28051, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }
}
