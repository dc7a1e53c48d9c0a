package auth.flt2;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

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
@Config(application = Application.class)
public class FLT2AuthenticatorTest {

    private Application app;
    private AuthNotifications notifications;
    private FLT2Authenticator authenticator;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = AuthNotifications.subscribe(app);
        authenticator = new FLT2Authenticator(app);
        authenticator.setAccumulator(new Accumulator("FLT2LoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    private void login(String password) {
        authenticator.setUserCreds("user@portal", password, false);
        ArrayList<AmIOnEntry> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnEntry(StubServer.BASE + "/portal/amion", PortalServices.ONLINE_TEXT, "test"));
        authenticator.login(new GisLoginInfo("Flt2Hotspot", null, "Flt2Hotspot", null, null, amIOn));
    }

    /** Waits for the captcha launch and answers it as the captcha screen does. */
    private void answerCaptcha(OnCaptchaResultCallback.CaptchaOutcome outcome) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ("com.renberen.LAUNCH_CAPTCHA".equals(broadcast.getAction())) {
                    assertEquals("Flt2Hotspot", broadcast.getStringExtra("ssid"));
                    Intent captcha = broadcast.getParcelableExtra(Intent.EXTRA_INTENT);
                    OnCaptchaResultCallback callback = captcha.getParcelableExtra(CaptchaActivity.captchaResultExtra);
                    callback.onCaptchaResult(outcome);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("captcha not launched");
    }

    @Test
    public void solvedCaptchaLeadsToGisLogin() throws Exception {
        login("secret");
        answerCaptcha(OnCaptchaResultCallback.CaptchaOutcome.SUCCESS);

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FLT2AuthNotification);
        assertEquals(17050, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void failedCaptchaReportsCaptchaFailureWithoutLogin() throws Exception {
        login("secret");
        answerCaptcha(OnCaptchaResultCallback.CaptchaOutcome.FAILED);

        FLT2AuthNotification result = (FLT2AuthNotification) notifications.next();
        assertEquals(FLT2AuthContract.EC_CAPTCHA_FAILED, result.responseCode);
        assertTrue(result.postAuthAmIOn);
        assertFalse(PortalServices.isOnline());
    }

    @Test
    public void rejectedPasswordAfterCaptchaGivesTheRejectCode() throws Exception {
        login("wrong");
        answerCaptcha(OnCaptchaResultCallback.CaptchaOutcome.SUCCESS);

        assertEquals(17100, notifications.next().responseCode);
    }
}
