package com.dratetro.telekom.android.smartconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.activities.MainActivity;
import com.dratetro.telekom.android.smartconnector.activities.SplashActivity;
import com.dratetro.telekom.android.smartconnector.activities.TutorialActivity;
import com.google.android.material.navigation.NavigationView;
import com.telekom.premiumwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.server.StubServer;

/**
 * The start command: launches the app as the phone does (application, then the manifest's
 * launcher activity) against the stand-in servers, follows it through splash, tutorial and
 * MainActivity, opens each drawer section and saves a picture of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {stubs.server.ShadowDynCredNative.class, stubs.server.ShadowSpapNative.class,
        stubs.server.WebViewCookies.class, stubs.server.ShadowPlayServices.Availability.class,
        stubs.server.ShadowPlayServices.ApiClient.class, stubs.server.ShadowPlayServices.FusedLocation.class,
        stubs.server.ShadowPlayServices.LocationSettings.class, stubs.server.ShadowPlayServices.LocationSettingsTask.class,
        stubs.server.ShadowPlayServices.Region.class,
        stubs.server.ShadowPlayServices.Geofencing.class, stubs.server.ShadowPlayServices.ActivityRecognition.class,
        stubs.server.ShadowPlayServices.AdvertisingId.class, stubs.server.ShadowPhoneGeocoder.class})
public class StartAppRun {

    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        TestWait.freshProcess();
        StubServer.start();
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);

        // The Play store hands the install referrer with the ACA token to the app.
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=start&aca_token=startrun0001");
        app.sendBroadcast(referral);
        idle();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        ComponentName launcher = launch.getComponent();
        assertEquals(SplashActivity.class.getName(), launcher.getClassName());
        ActivityController<SplashActivity> splashController =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = splashController.get();
        idle();
        save(splash, "01-splash");

        // First launch: the tutorial, with its permission steps.
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull("the splash did not open the tutorial", tutorialIntent);
        splashController.pause().stop();
        shadowOf(app).grantPermissions(
                "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        ActivityController<TutorialActivity> tutorialController =
                Robolectric.buildActivity(TutorialActivity.class, tutorialIntent.intent).setup();
        TutorialActivity tutorial = tutorialController.get();
        for (int step = 0; !tutorial.isFinishing() && step < 10; step++) {
            idle();
            save(tutorial, String.format("02-tutorial-step%d", step + 1));
            tutorial.findViewById(R.id.tutorial_next).performClick();
        }
        assertTrue("the tutorial did not finish", tutorial.isFinishing());
        tutorialController.pause().stop().destroy();

        // Back on the splash: the stored token is activated; the SDK activation server refuses.
        shadowOf(splash).receiveResult(tutorialIntent.intent, Activity.RESULT_OK, null);
        idle();
        // the started-activity list still holds the tutorial (and what the tutorial opened)
        while (shadowOf(splash).getNextStartedActivity() != null) {
        }
        splashController.restart().resume();
        Intent main = waitForStartedActivity(splash, 30_000);
        save(splash, "03-splash-activating");
        assertNotNull("the splash did not move on", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the SDK activation server refused: My data with the failure snackbar
        assertEquals(R.string.msg_sdk_activation_failed, main.getIntExtra("snackbar_resource", -1));
        assertEquals(MainActivity.Section.ACCOUNT_DATA.ordinal(), main.getIntExtra("Fragment", -1));

        ActivityController<MainActivity> mainController =
                Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = mainController.get();
        idle();
        Dialog adIdDialog = ShadowDialog.getLatestDialog();
        if (adIdDialog != null && adIdDialog.isShowing()) {
            save(activity, adIdDialog, "04-main-adid-dialog");
            adIdDialog.findViewById(android.R.id.button1).performClick();
            idle();
        }
        // let the snackbar slide in (it stays for a few seconds)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        save(activity, "05-main-first-section");

        // The drawer with the contract header, then each of its sections.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        idle();
        save(activity, "06-drawer");
        drawer.closeDrawer(androidx.core.view.GravityCompat.START, false);
        int[] items = {R.id.nav_networks, R.id.nav_speedtest, R.id.nav_my_data, R.id.nav_faq,
                R.id.nav_gtc, R.id.nav_imprint, R.id.nav_privacy, R.id.nav_send_log};
        String[] names = {"networks", "speedtest", "my-data", "faq", "gtc", "imprint", "privacy", "feedback"};
        for (int i = 0; i < items.length; i++) {
            android.view.MenuItem item = nav.getMenu().findItem(items[i]);
            if (item.isEnabled()) {
                nav.getMenu().performIdentifierAction(items[i], 0);
            } else {
                // Disabled until the SDK is activated; the section itself is opened as the code
                // opens it, so that its screen can be seen.
                activity.onNavigationItemSelected(item);
            }
            settle();
            save(activity, String.format("%02d-section-%s", 7 + i, names[i]));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets work a section hands to background threads (loading its content) come back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs the main looper until the activity starts another one (network replies arrive). */
    private static Intent waitForStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    private void save(Activity activity, String name) throws IOException {
        save(activity, null, name);
    }

    private void save(Activity activity, Dialog dialog, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(decor, canvas, w, h, 0, 0);
        // panels in windows of their own on top of the activity (the persistent snackbar), at the bottom
        for (View panel : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (panel != decor && panel.isAttachedToWindow()
                    && panel.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) panel.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                    && ((WindowManager.LayoutParams) panel.getLayoutParams()).token == decor.getWindowToken()) {
                panel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                int ph = panel.getMeasuredHeight();
                panel.layout(0, 0, w, ph);
                canvas.save();
                canvas.translate(0, h - ph);
                panel.draw(canvas);
                canvas.restore();
            }
        }
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            int dw = w * 9 / 10;
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(dw, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h * 8 / 10, View.MeasureSpec.AT_MOST));
            int dh = dialogDecor.getMeasuredHeight();
            canvas.drawARGB(0x80, 0, 0, 0);
            draw(dialogDecor, canvas, dw, dh, (w - dw) / 2, (h - dh) / 2);
        }
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View view, Canvas canvas, int w, int h, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restore();
    }
}
