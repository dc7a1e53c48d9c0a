package gis.auth;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class GisAuthenticatorTest {

    private AuthNotifications notifications;
    private GisAuthenticator authenticator;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        notifications = AuthNotifications.subscribe(context);
        authenticator = new GisAuthenticator(context);
        authenticator.setAccumulator(new Accumulator("GisLoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    private void login(String user, String password) throws Exception {
        authenticator.setUserCreds(user, password, false);
        authenticator.login(new GisLoginInfo("StubHotspot", AuthNotifications.amIOn(StubServer.BASE + "/portal/amion"),
                PortalServices.ONLINE_TEXT, user, password, null));
    }

    @Test
    public void logsInThroughTheWisprGatewayAndLogsOff() throws Exception {
        login("user@portal", "secret");

        AuthNotification result = notifications.next();
        assertTrue(result instanceof GisAuthNotification);
        assertEquals(17050, result.responseCode);
        assertEquals(StubServer.BASE + "/portal/welcome", ((GisAuthNotification) result).notificationValue);
        assertTrue(PortalServices.isOnline());

        authenticator.logoff(authenticator.logoffUrl);
        assertEquals(150, notifications.next().getStatus());
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void rejectedPasswordGivesTheRejectCodeWithTheCredentials() throws Exception {
        login("user@portal", "wrong");

        GisAuthNotification result = (GisAuthNotification) notifications.next();
        assertEquals(17100, result.responseCode);
        assertTrue(result.performPostAuthAmIOn);
        assertEquals("user@portal", result.captchaDetails.name);
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void pageWithoutGatewayMessageFailsTheLookup() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new GisLoginInfo("StubHotspot", AuthNotifications.amIOn(StubServer.BASE + "/portal/reset"),
                PortalServices.ONLINE_TEXT, "user@portal", "secret", null));

        assertEquals(17103, notifications.next().responseCode);
    }
}
