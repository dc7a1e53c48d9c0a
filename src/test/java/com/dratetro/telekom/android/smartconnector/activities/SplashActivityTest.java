package com.dratetro.telekom.android.smartconnector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.telekom.premiumwifi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.PrefKey;
import stubs.server.StubServer;

import static com.dratetro.telekom.android.smartconnector.activities.SplashActivity.ActivationStatus.*;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestWait.freshProcess();
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void cleanDeviceOnFirstLaunchShowsTheSplashAndOpensTheTutorial() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        assertFalse("root check flagged a clean device", splash.isDeviceCompromised());
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(splash.findViewById(R.id.fullscreen_content));
        Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRootedDeviceGetsOnlyTheWarningAndSurvivesRegainingFocus() {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        assertNull(splash.findViewById(R.id.fullscreen_content));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        splash.onWindowFocusChanged(true);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void withoutAnyTokenTheAppOpensMyDataWithTheFailureSnackbar() throws Exception {
        PrefKey.TUTORIAL_SHOWN.setValue(app, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        Intent main = waitForNext(splash);
        assertMain(main, R.string.msg_sdk_activation_failed);
        assertEquals(MainActivity.Section.ACCOUNT_DATA.ordinal(), main.getIntExtra("Fragment", -1));
    }

    @Test
    public void referrerTokenIsStoredValidatedAndActivationRefusedOpensMyData() throws Exception {
        PrefKey.TUTORIAL_SHOWN.setValue(app, true);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=play&aca_token=splash0001"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("splash0001", PrefKey.ACA_TOKEN.getStringValue(app));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        Intent main = waitForNext(splash);
        // keys and device validation came from the server, the SDK activation server refused
        assertNotNull(PrefKey.SDK_KEY_IPASS_SMARTCONNECT.getStringValue(app));
        assertEquals(REPLY_POSITIVE, splash.serverStatus);
        assertEquals(REPLY_NEGATIVE, splash.sdkStatus);
        assertMain(main, R.string.msg_sdk_activation_failed);
        assertTrue(TestWait.until(() -> PrefKey.JW_TOKEN.getStringValue(app) != null
                && PrefKey.INFLIGHT_USER.getStringValue(app) != null, 5000));
    }

    @Test
    public void nextScreenFollowsTheRepliesInOrder() {
        PrefKey.TUTORIAL_SHOWN.setValue(app, true);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launchIntent()).create();
        SplashActivity splash = c.get();

        // a pending reply holds the splash
        splash.sdkStatus = REPLY_POSITIVE;
        splash.serverStatus = PENDING;
        splash.openNextScreen();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // fresh activation: success snackbar
        splash.serverStatus = NO_REPLY;
        splash.openNextScreen();
        assertMain(shadowOf(splash).getNextStartedActivity(), R.string.msg_sdk_activation_success);

        // already activated: no snackbar
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).create().get();
        splash.sdkStatus = UNNECESSARY;
        splash.serverStatus = REPLY_POSITIVE;
        splash.openNextScreen();
        assertEquals(-1, shadowOf(splash).getNextStartedActivity().getIntExtra("snackbar_resource", -1));

        // outdated app: the upgrade text, once; then the failure branch
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).create().get();
        splash.sdkStatus = UNNECESSARY;
        splash.serverStatus = REPLY_NEGATIVE;
        splash.openNextScreen();
        assertEquals(app.getString(R.string.upgrade_required_caption), ((TextView) splash.findViewById(R.id.caption)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // server error with an activated SDK: the no-response screen stays
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).create().get();
        splash.sdkStatus = UNNECESSARY;
        splash.serverStatus = REPLY_ERROR;
        splash.openNextScreen();
        assertEquals(app.getString(R.string.error_activation_noresponse_text), ((TextView) splash.findViewById(R.id.text)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static Intent waitForNext(SplashActivity splash) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestWait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20_000);
        assertNotNull("the splash did not move on", next[0]);
        return next[0];
    }

    private static void assertMain(Intent intent, int snackbar) {
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(snackbar, intent.getIntExtra("snackbar_resource", -1));
    }
}
