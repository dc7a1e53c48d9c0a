package app.auth.flt1;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import inflight.policy.AuthServicePolicy;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class Flt1AuthenticatorTest {

    private AuthNotifications notifications;
    private Flt1Authenticator authenticator;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        notifications = AuthNotifications.subscribe(context);
        authenticator = new Flt1Authenticator(context);
        authenticator.setAccumulator(new Accumulator("Flt1LoginInfo"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    private static AuthServicePolicy.Api api(String path) {
        AuthServicePolicy.Api api = new AuthServicePolicy.Api();
        api.url = StubServer.BASE + path;
        return api;
    }

    @Test
    public void postsJsonLoginAndPollsUntilActive() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new Flt1AuthRequest(api("/portal/flt1/login"), api("/portal/flt1/state")));

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FLT1AuthNotification);
        assertEquals(26050, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void activationErrorForRejectedAccountFails() throws Exception {
        authenticator.setUserCreds("user@portal", "wrong", false);
        authenticator.login(new Flt1AuthRequest(api("/portal/flt1/login"), api("/portal/flt1/state/")));

        assertEquals(26005, notifications.next().responseCode);
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void missingActivationStateApiFailsWithoutPolling() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new Flt1AuthRequest(api("/portal/flt1/login"), null));

        assertEquals(26004, notifications.next().responseCode);
    }
}
