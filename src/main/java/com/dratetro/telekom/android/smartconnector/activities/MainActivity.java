/*
 * Hosts the app's drawer navigation, where each drawer item maps to a Section that is shown as a
 * fragment replacing R.id.fragment. onCreate builds the drawer, its menu and the contract header,
 * then shows the section named by the launching intent. If GTC_CONFIRMED is not yet set, that
 * first screen waits behind a non-cancelable acceptance dialog. Drawer selections push the chosen
 * menu id onto backStack and call showFragment with a fragment back-stack entry. Back presses run
 * the default handling and then pop backStack to re-check the previous item, while
 * onPrepareOptionsMenu relabels and enables items according to SolleVel.isActivated.
 */
package com.dratetro.telekom.android.smartconnector.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dratetro.telekom.android.smartconnector.Account;
import com.dratetro.telekom.android.smartconnector.App;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.telekom.premiumwifi.R;

import app.diagnostics.PermissionType;
import app.diagnostics.PrefKey;
import app.account.ui.AccountFragment;
import app.account.ui.NetworksFragment;
import app.account.ui.QuestionnaireFragment;
import app.account.ui.SpeedTestFragment;
import app.account.ui.WebFragment;
import app.captcha.ui.PersistentSnackbar;
import app.captcha.ui.ShapeBackgroundDrawer;
import common.android.view.util.ViewInsets;
import lib.menu.xml.MenuXmlInflater;

import java.io.IOException;
import java.util.Locale;
import java.util.Stack;

import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoUnit;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer destinations whose ordinals travel in the "Fragment" intent extra, so reordering the
     * constants changes which screen an existing caller opens.
     */
    public enum Section {
        NETWORKS_LIST,
        PREFERENCES,
        SPEEDTEST,
        ACCOUNT_DATA,
        IMPRINT,
        GTC,
        FAQ,
        PRIVACY,
        FEEDBACK,
        ;

        /**
         * Maps an ordinal back to its constant and returns null outside 0..values().length-1; with
         * nine constants, 8 gives FEEDBACK and 9 gives null.
         */
        public static Section forIndex(int index) {
            return index >= 0 && index < values().length? values()[index] : null;
        }
    }

    /**
     * Menu item ids the user has visited, seeded with nav_networks in onCreate;
     * invalidateOptionsMenu pops only while more than one id remains, so peek() there always has a
     * value.
     */
    public final Stack<Integer> backStack = new Stack<>();
    /**
     * Assigned only when the layout has a drawer, so it stays null otherwise and showFragment
     * null-checks it before toggling showDivider.
     */
    public ShapeBackgroundDrawer appBarListener;

    /**
     * Drawer toggle that also drives the contract header, clearing it on close and filling it from
     * the current account on open.
     */
    private static final class NavDrawerToggle extends ActionBarDrawerToggle {
        public final Activity activity;
        public final ContractHeader header;

        public NavDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                               ContractHeader header, int openDrawerContentDescRes,
                               int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
                    closeDrawerContentDescRes);
            this.activity = activity;
            this.header = header;
        }

        /** Called when a drawer has settled in a completely closed state. */
        @Override
        public void onDrawerClosed(View drawerView) {
            // Runs on every close, so the next open starts from the lookup text and an empty arc
            // and the progress animation plays from zero again.
            ContractHeader.resetHeader(header);
            super.onDrawerClosed(drawerView);
        }

        /** Called when a drawer has settled in a completely open state. */
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // The account is read on each open rather than kept, so the header reflects whatever
            // account the App holds at that moment.
            Account account = ((App)activity.getApplication()).getAccount();
            ContractHeader.bindAccount(header, account);
        }
    }

    /**
     * Wraps the drawer header views that show the contract period, as text and as an arc of days
     * elapsed over total days.
     */
    private static final class ContractHeader {

        /**
         * The zone is required because an Instant has no calendar fields, and formatting
         * contractStart as a localized date without one would throw.
         */
        public static final DateTimeFormatter dateFormat = DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault());

        /**
         * Returns the header to its loading state, with the lookup text and zero progress.
         */
        public static void resetHeader(ContractHeader contractHeader) {
            contractHeader.contractDuration.setText(
                    contractHeader.context.getString(R.string.contract_period_lookup));
            contractHeader.progress.setProgress(0f);
        }

        public final ArcProgress progress;
        public final TextView contractDuration;
        public final Context context;

        /**
         * drawerHeaderBg must contain contract_duration and progress, and its layout params must
         * be MarginLayoutParams whenever the inset branch below runs.
         */
        public ContractHeader(Context context, View drawerHeaderBg) {
            this.context = context;
            contractDuration = drawerHeaderBg.findViewById(R.id.contract_duration);
            progress = drawerHeaderBg.findViewById(R.id.progress);
            // Keeps the finished colour's RGB and replaces its alpha with 0x40, about 25% opacity;
            // for example, 0xFF2196F3 becomes 0x402196F3.
            progress.setUnfinishedStrokeColor(progress.getFinishedStrokeColor() & 0xffffff | 0x40000000);
            // The header grows only when the actual top inset exceeds the status_bar_height
            // dimension; for example, an inset of 63 px against 48 px qualifies.
            if (ViewInsets.getTopInset(drawerHeaderBg) -
                    drawerHeaderBg.getResources().getDimensionPixelSize(R.dimen.status_bar_height) > 0) {
                final int statusBarHeight = ViewInsets.getTopInset(drawerHeaderBg);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) drawerHeaderBg.getLayoutParams();
                // The whole inset, not just the excess, is added to both height and top padding,
                // so the content keeps its original height below the inset area; a 63 px inset
                // adds 63 to each.
                layoutParams.height += statusBarHeight;
                drawerHeaderBg.setLayoutParams(layoutParams);
                drawerHeaderBg.setPadding(drawerHeaderBg.getPaddingStart(),
                        drawerHeaderBg.getPaddingTop() + statusBarHeight,
                        drawerHeaderBg.getPaddingEnd(),
                        drawerHeaderBg.getPaddingBottom());
            }
        }

        /**
         * An error message on the account takes precedence, and otherwise both validity bounds are
         * needed to draw the period.
         */
        public final void displayAccount(Account account) {
            if (account.getErrorMessage() != null) {
                contractDuration.setText(account.getErrorMessage());
            } else {
                final org.threeten.bp.Instant now = org.threeten.bp.Instant.now();
                final org.threeten.bp.Instant contractStart = account.getValidFrom();
                final org.threeten.bp.Instant contractEnd = account.getValidTo();
                if (
                        contractStart != null &&
                        contractEnd != null
                ) {
                    // DAYS.between truncates to whole days, so a 30-day contract that is 12.5 days
                    // in gives a max of 30 and progress of 12. daysElapsed is negative before the
                    // start and exceeds durationDays after the end.
                    int durationDays = (int) ChronoUnit.DAYS.between(contractStart, contractEnd);
                    int daysElapsed = (int) ChronoUnit.DAYS.between(contractStart, now);
                    String sDateStart = dateFormat.format(contractStart);
                    String sDateEnd = dateFormat.format(contractEnd);

                    contractDuration.setText(context.getString(R.string.from_to, sDateStart, sDateEnd));
                    progress.setMax(durationDays);
                    // Animates the arc from 0 to daysElapsed over 1000 ms. The name "progress"
                    // lets ObjectAnimator find ArcProgress's setProgress(float) setter.
                    final ObjectAnimator progressAnimator =
                            ObjectAnimator.ofFloat(progress, "progress", 0, daysElapsed);
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                } else {
                    contractDuration.setText(R.string.error_account_invalid);
                }
            }
        }

        /**
         * Static entry point used by the toggle when the drawer opens and by onCreate when there
         * is no drawer.
         */
        public static void bindAccount(ContractHeader contractHeader, Account account) {
            contractHeader.displayAccount(account);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are PermissionType ordinals; code 0 and any value out of range stay
        // UNKNOWN and fall through to the default handling.
        PermissionType pt = PermissionType.UNKNOWN;
        if (requestCode > 0 && requestCode < PermissionType.values().length) {
            pt = PermissionType.values()[requestCode];
        }

        switch (pt) {
            case LOCATION_PROVIDER_ACTIVATION: {
                // Only a refused activation is handled: the dialog explains why the location
                // provider is needed, and OK retries through NetworksFragment.
                if (resultCode != RESULT_OK) {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);
                    builder.setMessage(R.string.msg_reason_location_provider);
                    builder.setCancelable(true);

                    builder.setPositiveButton(android.R.string.ok,
                            (dialog, id) -> {
                                NetworksFragment.activateLocationProvider(this);
                            }
                    );
                    builder.setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> dialog.dismiss());

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Section initialFragment;
        // Seeds the id history so nav_networks is the entry left when back navigation has popped
        // everything else.
        backStack.push(R.id.nav_networks);

        if (getResources().getBoolean(R.bool.force_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final NavigationView foregroundView = findViewById(R.id.navigation_drawer_container);
        // Turns off the overscroll effect on each direct child of the drawer container, as the
        // loop at the nav view does below.
        for (int i = 0, n = foregroundView.getChildCount(); i < n; ++i) {
            foregroundView.getChildAt(i).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        MenuXmlInflater navMenuInflater = new MenuXmlInflater(this, getMenuInflater());
        Menu menu = navigationView.getMenu();
        // Clearing first stops this inflation from duplicating any items the menu already holds.
        menu.clear();
        navMenuInflater.menuInflater.inflate(R.menu.activity_navigation_menu, menu);
        // Parse the menu XML again and apply the parsed state to the inflated menu.
        MenuXmlInflater.MenuState menuState = navMenuInflater.new MenuState(0, 0, 0);
        XmlResourceParser parser = null;
        try {
            parser = navMenuInflater.context.getResources().getLayout(R.menu.activity_navigation_menu);
            navMenuInflater.parseMenu(parser, Xml.asAttributeSet(parser), menuState);
        } catch (XmlPullParserException e) {
            throw new InflateException("Error inflating menu XML", e);
        } catch (IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
            // Because this sits in finally, the parsed state is applied even when parsing throws,
            // before the InflateException leaves onCreate.
            navMenuInflater.applyToMenu(menu, menuState, navMenuInflater.options);
        }


        for (int i = 0, n = navigationView.getChildCount(); i < n; ++i) {
            navigationView.getChildAt(i).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Wraps the first header view; the same instance is handed to the toggle or bound directly
        // below.
        final ContractHeader drawerHeader = new ContractHeader(getBaseContext(),
                navigationView.getHeaderView(0));

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Without a drawer_layout view no toggle exists to bind the header on open, so the else
        // branch binds it and prepares the menu immediately.
        if(drawer != null) {
            appBarListener = new ShapeBackgroundDrawer(this);
            AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            appBarLayout.addOnOffsetChangedListener(appBarListener);
            final Toolbar toolbar = findViewById(R.id.toolbar);
            // A null outline provider gives the toolbar and app bar no outline and so no elevation
            // shadow; outline providers exist only from API 21.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setOutlineProvider(null);
                appBarLayout.setOutlineProvider(null);
            }
            setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new NavDrawerToggle(this, drawer, toolbar, drawerHeader,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // Sync the toggle indicator with the drawer's current state.
            toggle.syncState();
        }
        else {
            ContractHeader.bindAccount(drawerHeader, ((App)getApplication()).getAccount());
            onPrepareOptionsMenu(navigationView.getMenu());
        }

        Intent intent = getIntent();
        // A missing extra defaults to the networks list, while an out-of-range value makes
        // forIndex return null.
        Section section = Section.forIndex(intent.getIntExtra("Fragment",
                Section.NETWORKS_LIST.ordinal()));
        initialFragment = section;

        final boolean gtcAccepted = PrefKey.GTC_CONFIRMED.getBooleanValue(this);
        // Until the flag is saved, the first fragment is shown only from the dialog's OK button.
        // The dialog cannot be cancelled, so that button is the only way past it.
        if (!gtcAccepted) {
            WebView wv = new WebView(this);
            wv.loadUrl(getString(WebFragment.WebPage.AD_ID.resId));
            final DialogInterface.OnClickListener onClickListener = (dlgI, btnId) -> {
                PrefKey.GTC_CONFIRMED.setValue(this, true);
                showFragment(initialFragment, false);
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setView(wv);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, onClickListener);
            builder.setOnCancelListener(null);
            builder.show();

        } else {
            showFragment(initialFragment, false);
        }

        // "snackbar_resource" carries a string resource id, and -1 marks it as absent.
        if (getIntent() != null && getIntent().getExtras() != null) {
            int bundledResId = getIntent().getExtras().getInt(
                    "snackbar_resource", -1);

            if (bundledResId != -1) {
                String message = getString(bundledResId);
                new PersistentSnackbar(this, message, 0).show();
            }
        }
    }


    /**
     * section must be non-null, because switching on a null enum throws NullPointerException. Each
     * case pairs a fragment with the drawer item to check, and any back-stack entry is named after
     * the section.
     */
    public final void showFragment(Section section, boolean addToBackStack) {
        if(appBarListener != null) {
            // The divider is off by default, and only the networks case turns it back on.
            appBarListener.showDivider = false;
        }
        Fragment fragment;
        final int menuItemId;
        switch(section) {
            case FAQ:
                fragment = WebFragment.newInstance(WebFragment.WebPage.FAQ);
                menuItemId = R.id.nav_faq;
                break;
            case GTC:
                fragment = WebFragment.newInstance(WebFragment.WebPage.GTC);
                menuItemId = R.id.nav_gtc;
                break;
            case ACCOUNT_DATA:
                fragment = AccountFragment.newInstance();
                menuItemId = R.id.nav_my_data;
                break;
            case PRIVACY:
                fragment = WebFragment.newInstance(WebFragment.WebPage.PRIVACY);
                menuItemId = R.id.nav_privacy;
                break;
            case FEEDBACK:
                fragment = QuestionnaireFragment.newInstance(
                        R.array.questionnaire_feedback, R.array.questionnaire_map_qa);
                menuItemId = R.id.nav_send_log;
                break;
            case IMPRINT:
                fragment = WebFragment.newInstance(WebFragment.WebPage.IMPRINT);
                menuItemId = R.id.nav_imprint;
                break;
            case SPEEDTEST:
                fragment = SpeedTestFragment.newInstance();
                menuItemId = R.id.nav_speedtest;
                break;
            // Covers NETWORKS_LIST and also PREFERENCES, which has no case of its own, so both
            // show the networks list with the divider.
            default:
                fragment = new NetworksFragment();
                menuItemId = R.id.nav_networks;
                if(appBarListener != null) {
                    appBarListener.showDivider = true;
                }
                break;
        }

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            tx.addToBackStack(section.name());
        }
        tx.replace(R.id.fragment, fragment);

        final NavigationView navigationView = findViewById(R.id.nav_view);
        // Checks the drawer item right away, while the transaction itself is committed
        // asynchronously by the fragment manager.
        navigationView.setCheckedItem(menuItemId);

        tx.commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer consumes the back press. Otherwise the default handling runs, and
        // invalidateOptionsMenu pops the id history to re-check the previous entry.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Pushed before the id is matched, so ids not listed below are still recorded even though
        // they show nothing.
        backStack.push(item.getItemId());
        final Section section;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        switch (item.getItemId()) {
            case R.id.nav_faq:
                section = Section.FAQ;
                break;
            case R.id.nav_gtc:
                section = Section.GTC;
                break;
            case R.id.nav_imprint:
                section = Section.IMPRINT;
                break;
            case R.id.nav_my_data:
                section = Section.ACCOUNT_DATA;
                break;
            case R.id.nav_networks:
                section = Section.NETWORKS_LIST;
                break;
            case R.id.nav_privacy:
                section = Section.PRIVACY;
                break;
            case R.id.nav_send_log:
                section = Section.FEEDBACK;
                break;
            case R.id.nav_speedtest:
                section = Section.SPEEDTEST;
                break;
            default :
                // Returning true marks the item as selected even though no fragment changes.
                return true;
        }
        showFragment(section, true);
        return true;
    }

    @Override
    public void invalidateOptionsMenu(){
        NavigationView n = findViewById(R.id.nav_view);
        if(backStack.size() >1 ) {
            backStack.pop();
            n.setCheckedItem(backStack.peek());
        }
        super.invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Replaces the passed-in menu with the navigation view's menu, so the drawer items are
        // what get updated whichever menu triggered this.
        final NavigationView navigationView = findViewById(R.id.nav_view);
        menu = navigationView.getMenu();
        boolean isSmartConnectActive;
        // A failed activation check is logged and treated as inactive, which disables the items
        // below.
        try {
            isSmartConnectActive = SolleVel.isActivated();
        } catch (SMCException e) {
            Log.w(MainActivity.class.getCanonicalName(),
                    "Failed to check SmartConnect activation state", e);
            isSmartConnectActive = false;
        }
        menu.findItem(R.id.nav_my_data).setTitle(
                isSmartConnectActive?
                        R.string.navigation_my_data_inflight :
                        R.string.navigation_my_data_activate);
        // These three items are enabled only while SmartConnect is active, and the null check
        // skips any of them the menu does not contain.
        for (int id : new int[] {R.id.nav_networks, R.id.nav_speedtest, R.id.nav_send_log}) {
            final MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setEnabled(isSmartConnectActive);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
