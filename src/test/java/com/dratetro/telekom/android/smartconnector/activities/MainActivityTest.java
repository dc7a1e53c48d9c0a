package com.dratetro.telekom.android.smartconnector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.Account;
import com.dratetro.telekom.android.smartconnector.App;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.telekom.premiumwifi.R;

import com.dratetro.telekom.android.smartconnector.TestWait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

import app.account.ui.AccountDataFragment;
import app.account.ui.WebFragment;
import app.diagnostics.PrefKey;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @org.junit.Before
    public void freshProcess() {
        TestWait.freshProcess();
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    private MainActivity start(Intent extras) {
        Intent intent = new Intent(app, MainActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void firstRunAsksAboutTheAdIdThenOpensTheRequestedSectionWithTheSnackbar() {
        Intent extras = new Intent()
                .putExtra("Fragment", MainActivity.Section.ACCOUNT_DATA.ordinal())
                .putExtra("snackbar_resource", R.string.msg_sdk_activation_failed);
        MainActivity activity = start(extras);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, current(activity));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefKey.GTC_CONFIRMED.getBooleanValue(app));
        assertTrue(current(activity) instanceof AccountDataFragment);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_my_data).isChecked());
        assertNotNull(findInWindows(activity, app.getString(R.string.msg_sdk_activation_failed)));

        // the next start asks no more
        start(new Intent().putExtra("Fragment", MainActivity.Section.ACCOUNT_DATA.ordinal()));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerHeaderShowsTheContractPeriod() {
        PrefKey.GTC_CONFIRMED.setValue(app, true);
        Instant from = Instant.now().minus(10, ChronoUnit.DAYS);
        Account account = new Account(app);
        account.validFrom = from;
        account.validTo = from.plus(30, ChronoUnit.DAYS);
        app.setAccount(account);
        MainActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        ArcProgress arc = header.findViewById(R.id.progress);
        assertEquals(30, arc.getMax());
        assertEquals(10f, arc.getProgress(), 0.01f);
        String period = ((TextView) header.findViewById(R.id.contract_duration)).getText().toString();
        assertTrue(period, period.contains("–"));

        // a contract error is shown instead of the dates; closing resets the header
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.contract_period_lookup),
                ((TextView) header.findViewById(R.id.contract_duration)).getText().toString());
        app.getAccount().setErrorMessage(app.getString(R.string.error_account_no_network));
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_account_no_network),
                ((TextView) header.findViewById(R.id.contract_duration)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirSectionsAndWebPages() {
        PrefKey.GTC_CONFIRMED.setValue(app, true);
        MainActivity activity = start(null);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // without SDK activation only the pages and My data ("Activate") can be chosen
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.nav_networks).isEnabled());
        assertFalse(menu.findItem(R.id.nav_speedtest).isEnabled());
        assertFalse(menu.findItem(R.id.nav_send_log).isEnabled());
        assertEquals(app.getString(R.string.navigation_my_data_activate), menu.findItem(R.id.nav_my_data).getTitle().toString());

        int[] ids = {R.id.nav_faq, R.id.nav_gtc, R.id.nav_imprint, R.id.nav_privacy};
        int[] urls = {R.string.uri_local_faq, R.string.uri_local_gtc, R.string.uri_local_imprint, R.string.uri_local_privacy};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(menu.performIdentifierAction(ids[i], 0));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = current(activity);
            assertTrue(page instanceof WebFragment);
            android.webkit.WebView web = page.getView().findViewById(R.id.web_view);
            assertEquals(app.getString(urls[i]), shadowOf(web).getLastLoadedUrl());
            assertTrue(menu.findItem(ids[i]).isChecked());
        }
        menu.performIdentifierAction(R.id.nav_my_data, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof AccountDataFragment);

        // back goes to the previous page and its drawer item
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof WebFragment);
        assertTrue(menu.findItem(R.id.nav_privacy).isChecked());
    }

    /** Looks in every window of the activity (the snackbar has its own). */
    public static View findInWindows(android.app.Activity activity, String text) {
        org.robolectric.shadows.ShadowWindowManagerImpl wm =
                org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            View found = findText(root, text);
            if (found != null)
                return found;
        }
        return findText(activity.getWindow().getDecorView(), text);
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
