package raltalia;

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
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import com.fendatro.smartconnect.SdkTestState;

import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import gis.auth.GisLoginInfo;
import stubs.server.PortalServices;
import stubs.server.WebViewCookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class, shadows = WebViewCookies.class)
public class GCAuthenticatorTest {

    private AuthNotifications notifications;
    private GCAuthenticator authenticator;
    /** The profile's Am-I-On entry. */
    private AmIOnEntry amIOn;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkTestState.startProvisioned(context);
        // the phone has joined the captcha hotspot, whose gateway answers the Am-I-On check
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("StubGC");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(joined);
        amIOn = app.config.Config.getInstance(context).directoriesConfig.authUrlEntries.get(0);
        notifications = AuthNotifications.subscribe(context);
        authenticator = new GCAuthenticator(context);
        authenticator.setAccumulator(new Accumulator("GisLoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    /** Logs in (the form POST) and solves the captcha the gateway then asks for. */
    private void loginThroughCaptcha(String password) throws Exception {
        authenticator.setUserCreds("user@portal", password, false);
        authenticator.login(new GisLoginInfo("StubGC", AuthNotifications.amIOn(amIOn.url),
                amIOn.expectedResponse, "user@portal", password, null));
        CaptchaNotification display = notifications.next(CaptchaNotification.class);
        assertEquals(CaptchaState.DisplayCaptcha, display.captchaState);
        AuthNotifications.answerCaptcha(display.captchaUrl, true);
        assertEquals(CaptchaState.CaptchaSuccess, notifications.next(CaptchaNotification.class).captchaState);
    }

    @Test
    public void captchaAfterTheFormPostThenPollsTheLoginResult() throws Exception {
        loginThroughCaptcha("secret");

        assertEquals(17050, notifications.next(GisAuthNotification.class).responseCode);
        assertTrue(PortalServices.isOnline());

        authenticator.logoff(authenticator.logoffUrl);
        assertEquals(150, notifications.next().getStatus());
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void rejectedPasswordAfterTheCaptchaFailsTheLogin() throws Exception {
        loginThroughCaptcha("wrong");

        GisAuthNotification result = notifications.next(GisAuthNotification.class);
        assertEquals(17100, result.responseCode);
        assertFalse(PortalServices.isOnline());
    }
}
