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
import inflight.policy.ServiceCategory;
import stubs.server.PortalServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class Flt1AuthenticatorTest {

    private AuthNotifications notifications;
    private Flt1Authenticator authenticator;
    /** The FLT1 service of the delivered connection policy. */
    private AuthServicePolicy flt1;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.fendatro.smartconnect.SdkTestState.startProvisioned(context);
        flt1 = connection.policy.CMPolicyManager.getInstance().connectionConfig.getAuthServices("StubFLT1").get(0);
        notifications = AuthNotifications.subscribe(context);
        authenticator = new Flt1Authenticator(context);
        authenticator.setAccumulator(new Accumulator("Flt1LoginInfo"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    @Test
    public void postsJsonLoginAndPollsUntilActive() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new Flt1AuthRequest(flt1.getApi(ServiceCategory.ActivateDevice),
                flt1.getApi(ServiceCategory.ActivationState)));

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FLT1AuthNotification);
        assertEquals(26050, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void activationErrorForRejectedAccountFails() throws Exception {
        authenticator.setUserCreds("user@portal", "wrong", false);
        authenticator.login(new Flt1AuthRequest(flt1.getApi(ServiceCategory.ActivateDevice),
                flt1.getApi(ServiceCategory.ActivationState)));

        assertEquals(26005, notifications.next().responseCode);
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void missingActivationStateApiFailsWithoutPolling() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new Flt1AuthRequest(flt1.getApi(ServiceCategory.ActivateDevice), null));

        assertEquals(26004, notifications.next().responseCode);
    }
}
