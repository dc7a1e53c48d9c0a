package app.account.ui;

import app.network.NetworkServiceTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramevel.ui.activity.MapsActivity;
import com.dratetro.telekom.android.smartconnector.App;
import com.dratetro.telekom.android.smartconnector.TestWait;
import com.dratetro.telekom.android.smartconnector.activities.MainActivity;
import com.dratetro.telekom.android.smartconnector.activities.MainActivityTest;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.google.android.material.textfield.TextInputLayout;
import com.telekom.premiumwifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.diagnostics.PrefKey;
import app.device.events.DeviceInitializer;
import app.events.FreshEventBus;
import app.permission.PermissionManager;
import app.wifi.ui.list.WifiListAdapter;

@RunWith(RobolectricTestRunner.class)
public class NetworksFragmentTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // a fresh process: no SDK singletons from earlier tests
        SdkTestState.reset();
        TestWait.freshProcess();
        FreshEventBus.start(app);
        // singletons SdkTestState leaves: they keep the Context and WifiManager of the test that made them
        PermissionManager.instance = null;
        DeviceInitializer.wifiManager = null;
        DeviceInitializer.connectivityManager = null;
        DeviceInitializer.locationManager = null;
        SdkTestState.startStubServer();
        PrefKey.GTC_CONFIRMED.setValue(app, true);
        // an activated SDK, as a finished activation leaves it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("smc-test-key", app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                NetworkServiceTest.ap("Telekom", "02:00:00:00:00:01", "[ESS]", -70),
                NetworkServiceTest.ap("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50),
                NetworkServiceTest.ap("alpha", "02:00:00:00:00:03", "[ESS]", -80)));
    }

    @After
    public void tearDown() {
        // the SDK keeps its state in static fields: leave it not activated for the next tests
        if (SolleVel.sApplicationPref != null)
            SolleVel.sApplicationPref.activatedState = 0;
    }

    private NetworksFragment openNetworks() {
        activity = networksScreen().get();
        return (NetworksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The main screen, set up on the networks list. */
    private ActivityController<MainActivity> networksScreen() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("Fragment", MainActivity.Section.NETWORKS_LIST.ordinal());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The SSIDs of the scanned rows, in list order. */
    private static List<String> scanned(NetworksFragment f) {
        List<String> ssids = new ArrayList<>();
        List<SMCWiFiNetwork> items = f.networkAdapter.buildItems();
        for (int i = 3; i < items.size(); i++)
            ssids.add(items.get(i).getSsid());
        return ssids;
    }

    /** The row of the network list that shows the given text. */
    private static View row(NetworksFragment f, String text) {
        return row((RecyclerView) f.getView().findViewById(R.id.list), text);
    }

    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainActivityTest.findText(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void scannedNetworksAreListedSortedByNameOnRequestAndTheFinderRowOpensTheMap() throws Exception {
        NetworksFragment f = openNetworks();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue("the scan did not reach the list: " + scanned(f),
                TestWait.until(() -> scanned(f).containsAll(Arrays.asList("Telekom", "Home", "alpha")), 15_000));

        // the sort sheet: "by name" orders the rows without regard to case
        View header = row(f, app.getString(R.string.wifi_list_scanned_header));
        header.findViewById(R.id.sorting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView options = sheet.getDialog().findViewById(R.id.list);
        row(options, app.getString(R.string.wifi_list_sorting_by_name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("alpha", "Home", "Telekom"), scanned(f));

        // the hotspot finder row opens the map
        row(f, app.getString(R.string.wifi_list_hotspotfinder)).findViewById(R.id.caption).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
    }

    @Test
    public void connectionStatusesShowTheirRowsAndDialogs() throws Exception {
        NetworksFragment f = openNetworks();
        WifiListAdapter adapter = f.networkAdapter;
        SMCWiFiNetwork home = new SMCWiFiNetwork();
        home.setSsid("Home");

        // connecting, then a key is needed: the password dialog opens once
        adapter.onConnectionStatusChanged(101, 0, home, 0, 0, null);
        assertEquals(app.getString(R.string.wifi_connecting), adapter.buildItems().get(0).getSsid());
        adapter.onConnectionStatusChanged(113, 0, home, 0, 0, null);
        adapter.onConnectionStatusChanged(113, 0, home, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<androidx.fragment.app.Fragment> dialogs = new ArrayList<>();
        for (androidx.fragment.app.Fragment d : activity.getSupportFragmentManager().getFragments())
            if (d instanceof PasswordDialogFragment)
                dialogs.add(d);
        assertEquals(1, dialogs.size());
        android.app.Dialog passwordDialog = ((PasswordDialogFragment) dialogs.get(0)).getDialog();
        TextView message = passwordDialog.findViewById(R.id.text);
        assertEquals(app.getString(R.string.network_password_required_paramd, "Home"), message.getText().toString());
        TextInputLayout key = passwordDialog.findViewById(R.id.passwd);
        key.getEditText().setText("secret-key");
        ((AlertDialog) passwordDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("secret-key", home.getWifiKey());
        // a wrong key brings the prompt back marked wrong; once cancelled, another network's prompt opens
        adapter.onConnectionStatusChanged(114, 0, home, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        PasswordDialogFragment prompt = (PasswordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment");
        key = prompt.getDialog().findViewById(R.id.passwd);
        assertEquals(app.getString(R.string.network_hint_password_wrong), String.valueOf(key.getError()));
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SMCWiFiNetwork work = new SMCWiFiNetwork();
        work.setSsid("Work");
        adapter.onConnectionStatusChanged(113, 0, work, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(work, ((PasswordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment")).network);

        // terms and conditions of a hotspot: accept or decline, nothing else closes the dialog
        home.mTncMessage = "Accept the hotspot's terms?";
        adapter.onConnectionStatusChanged(126, 0, home, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tnc = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tnc);
        assertEquals(app.getString(R.string.accept), tnc.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.decline), tnc.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tnc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // limited connection, then disconnected
        adapter.onConnectionStatusChanged(107, 0, home, 0, 0, null);
        assertEquals(app.getString(R.string.wifi_connected_limited, "Home"), adapter.buildItems().get(0).getSsid());
        adapter.onConnectionStatusChanged(110, 0, home, 0, 0, null);
        assertEquals(app.getString(R.string.wifi_disconnected), adapter.buildItems().get(0).getSsid());
    }

    @Test
    public void anOpenPasswordPromptClosesWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = networksScreen();
        NetworksFragment f = (NetworksFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
        SMCWiFiNetwork home = new SMCWiFiNetwork();
        home.setSsid("Home");
        f.networkAdapter.onConnectionStatusChanged(113, 0, home, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment"));

        // as on a rotation: the prompt lost its network, so it closes, and the new screen can ask again
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment"));
        f = (NetworksFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
        f.networkAdapter.onConnectionStatusChanged(113, 0, home, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        PasswordDialogFragment prompt = (PasswordDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment");
        TextView message = prompt.getDialog().findViewById(R.id.text);
        assertEquals(app.getString(R.string.network_password_required_paramd, "Home"), message.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void theFirstPromptForASecuredNetworkAsksForItsKeyWithoutAnError() throws Exception {
        NetworksFragment f = openNetworks();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(TestWait.until(() -> scanned(f).contains("Home"), 15_000));
        for (SMCWiFiNetwork item : f.networkAdapter.buildItems())
            if (item != null && "Home".equals(item.getSsid()))
                f.onNetworkClicked(item);
        assertTrue(TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment") != null, 15_000));
        PasswordDialogFragment prompt = (PasswordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment");
        TextInputLayout key = prompt.getDialog().findViewById(R.id.passwd);
        assertNull(key.getError());
    }

    @Test
    public void theScreenLeavesItsListenersWithTheSdkOnlyWhileItIsShown() {
        ActivityController<MainActivity> controller = networksScreen();
        NetworksFragment f = (NetworksFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
        SMCConnectionManager manager = SolleVel.sSMCConnectionManager;
        assertTrue(manager.mNetworksListeners.containsKey(f.networkAdapter));
        controller.pause().stop();
        assertFalse(manager.mNetworksListeners.containsKey(f.networkAdapter));
        controller.restart().resume();
        assertTrue(manager.mNetworksListeners.containsKey(f.networkAdapter));
        controller.pause().stop().destroy();
        assertFalse(manager.mConnectionStatusListeners.containsKey(f.networkAdapter));
        assertFalse(manager.mConnectionStatusListeners.containsKey(f.vpnStatus));
    }

    @Test
    public void theAutoConnectTileTogglesTheSdkSettingAndTellsSo() throws Exception {
        NetworksFragment f = openNetworks();
        View tile = f.getView().findViewById(R.id.autoconnect);
        boolean before = SolleVel.sSMCConnectionManager.isAutoConnectEnabled();
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, SolleVel.sSMCConnectionManager.isAutoConnectEnabled());
        TextView text = tile.findViewById(R.id.autoconnect_text);
        assertEquals(app.getString(before ? R.string.autoconnect_state_off : R.string.autoconnect_state_on),
                text.getText().toString());
        // the tile takes no tap until 750 ms have passed
        tile.performClick();
        assertEquals(!before, SolleVel.sSMCConnectionManager.isAutoConnectEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, SolleVel.sSMCConnectionManager.isAutoConnectEnabled());
    }
}
