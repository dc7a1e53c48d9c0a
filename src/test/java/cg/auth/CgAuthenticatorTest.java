package cg.auth;

import android.app.Application;
import android.content.Context;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.gis.GisAuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.Config;
import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import gis.auth.GisLoginInfo;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@org.robolectric.annotation.Config(application = Application.class)
public class CgAuthenticatorTest {

    private AuthNotifications notifications;
    private CgAuthenticator authenticator;
    /** The profile's Am-I-On entry, which the login after the captcha starts from. */
    private AmIOnEntry gatewayAmIOn;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        notifications = AuthNotifications.subscribe(context);
        authenticator = new CgAuthenticator(context);
        authenticator.setAccumulator(new Accumulator("GisLoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
        gatewayAmIOn = new AmIOnEntry(StubServer.BASE + "/portal/cg/amion", PortalServices.ONLINE_TEXT, "test");
        Config.getInstance(context).directoriesConfig.authUrlEntries.add(0, gatewayAmIOn);
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
        Config.getInstance(RuntimeEnvironment.getApplication()).directoriesConfig.authUrlEntries.remove(gatewayAmIOn);
    }

    /** Logs in at the captcha gateway and returns the captcha page the app is told to show. */
    private String loginUntilCaptcha() throws Exception {
        authenticator.setUserCreds("user@portal", "secret", false);
        authenticator.login(new GisLoginInfo("CgHotspot", AuthNotifications.amIOn(gatewayAmIOn.url),
                gatewayAmIOn.expectedResponse, "user@portal", "secret", null));
        CaptchaNotification display = notifications.next(CaptchaNotification.class);
        assertEquals(CaptchaState.DisplayCaptcha, display.captchaState);
        assertTrue(display.captchaUrl.startsWith(StubServer.BASE + "/portal/captcha?id="));
        return display.captchaUrl;
    }

    @Test
    public void solvedCaptchaLeadsToTheWisprLogin() throws Exception {
        AuthNotifications.answerCaptcha(loginUntilCaptcha(), true);

        assertEquals(CaptchaState.CaptchaSuccess, notifications.next(CaptchaNotification.class).captchaState);
        AuthNotification result = notifications.next(GisAuthNotification.class);
        assertEquals(17050, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void wrongAnswersUpToTheGatewayRetryLimitAreAGatewayReject() throws Exception {
        String captcha = loginUntilCaptcha();
        for (int i = 0; i < PortalServices.CG_RETRY_LIMIT; i++) {
            AuthNotifications.answerCaptcha(captcha, false);
        }

        assertEquals(CaptchaState.GatewayReject, notifications.next(CaptchaNotification.class).captchaState);
        assertEquals(20003, notifications.next(GisAuthNotification.class).responseCode);
        assertFalse(PortalServices.isOnline());
    }
}
