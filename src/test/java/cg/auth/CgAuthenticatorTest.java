package cg.auth;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.auth.gis.GisAuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import com.fendatro.smartconnect.SdkTestState;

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
import static org.robolectric.Shadows.shadowOf;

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
        SdkTestState.startProvisioned(context);
        // the phone has joined the captcha gateway's hotspot, whose gateway answers the Am-I-On check
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("StubCG");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(joined);
        gatewayAmIOn = Config.getInstance(context).directoriesConfig.authUrlEntries.get(0);
        notifications = AuthNotifications.subscribe(context);
        authenticator = new CgAuthenticator(context);
        authenticator.setAccumulator(new Accumulator("GisLoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    private void login(String password) throws Exception {
        authenticator.setUserCreds("user@portal", password, false);
        authenticator.login(new GisLoginInfo("StubCG", AuthNotifications.amIOn(gatewayAmIOn.url),
                gatewayAmIOn.expectedResponse, "user@portal", password, null));
    }

    /** Logs in at the captcha gateway and returns the captcha page the app is told to show. */
    private String loginUntilCaptcha(String password) throws Exception {
        login(password);
        CaptchaNotification display = notifications.next(CaptchaNotification.class);
        assertEquals(CaptchaState.DisplayCaptcha, display.captchaState);
        assertTrue(display.captchaUrl.startsWith(StubServer.BASE + "/portal/captcha?id="));
        return display.captchaUrl;
    }

    @Test
    public void solvedCaptchaLeadsToTheWisprLoginWhichRefusesAWrongPassword() throws Exception {
        AuthNotifications.answerCaptcha(loginUntilCaptcha("wrong"), true);
        assertEquals(CaptchaState.CaptchaSuccess, notifications.next(CaptchaNotification.class).captchaState);
        assertEquals(17100, notifications.next(GisAuthNotification.class).responseCode);
        assertFalse(PortalServices.isOnline());

        // the gateway has let the phone past its captcha: the next login goes to the WISPr login
        login("secret");
        assertEquals(17050, notifications.next(GisAuthNotification.class).responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void wrongAnswersUpToTheGatewayRetryLimitAreAGatewayReject() throws Exception {
        String captcha = loginUntilCaptcha("secret");
        for (int i = 0; i < PortalServices.CG_RETRY_LIMIT; i++) {
            AuthNotifications.answerCaptcha(captcha, false);
        }

        assertEquals(CaptchaState.GatewayReject, notifications.next(CaptchaNotification.class).captchaState);
        assertEquals(20003, notifications.next(GisAuthNotification.class).responseCode);
        assertFalse(PortalServices.isOnline());
    }
}
