package app.provision;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.controller.SMCController;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.service.ClientProvisioning;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;

import app.config.ApplicationPrefs;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import app.device.events.WifiIntentHelper;
import app.events.EventCenter;
import app.network.NetworkServiceTest;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import stubs.server.PortalServices;
import stubs.server.ReportingServices;
import stubs.server.ShadowDynCredNative;
import stubs.server.ShadowSpapNative;
import stubs.server.StubServer;

import static com.fendatro.smartconnect.SdkTestState.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Provisioning from the activated start: the stand-in's profile for a PIN, what runs on it, the daily update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    /** The provisioning result ClientProvisioning broadcasts for a provisioning URL. */
    private int provision(String uri) throws InterruptedException {
        shadowOf(context).clearBroadcastIntents();
        Robolectric.buildService(ClientProvisioning.class).create().get().onHandleWork(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        until("provisioning result", () -> result() != null);
        return result();
    }

    private Integer result() {
        for (Intent i : shadowOf(context).getBroadcastIntents()) {
            if (ClientProvisioning.resultAction.equals(i.getAction())) {
                return i.getIntExtra(ClientProvisioning.extraResult, -1);
            }
        }
        return null;
    }

    private void scan(WifiManager wifi, String ssid, String bssid) {
        shadowOf(wifi).setScanResults(Collections.singletonList(NetworkServiceTest.ap(ssid, bssid, "[ESS]", -45)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** A directory network seen in scans for its dwell time: auto-connect joins it, and so does the OS. */
    private ConnectionManager autoJoin() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ConnectionManager engine = ConnectionManager.getInstance(context);
        long end = System.currentTimeMillis() + 20000;
        while (engine.getCurrentState() == engine.disconnectedState && System.currentTimeMillis() < end) {
            scan(wifi, "Telekom_GIS", "00:11:22:33:44:d1");
            for (int i = 0; i < 10; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                if (WifiIntentHelper.instance != null) shadowOf(WifiIntentHelper.instance.thread.getLooper()).idle();
                Thread.sleep(100);
            }
        }
        SdkTestState.osJoins(context, "Telekom_GIS", "00:11:22:33:44:d1");
        return engine;
    }

    @Test
    public void theDeliveredProfileLoadsAndAutoConnectLogsInToADirectoryNetworkByItsProtocol() throws Exception {
        SdkTestState.startActivated(context);
        new CredentialManager(context).setDefaultCredentials(new SMCCredential("", "user@portal", "secret", ""));
        // the finder wants a PIN, the PIN session opens and the profile job arrives with its zip
        assertEquals(0, provision("smartconnect://provision?pid=2000&pin=5678&test=N"));
        app.config.Config config = app.config.Config.getInstance(context);
        assertEquals("2000", config.getProfileID());
        assertTrue(new File(context.getDir("Profile", 0), "Engine.xml").exists());
        until("client record", () -> ReportingServices.received("/sqm/client").stream()
                .anyMatch(r -> r.contains("<id>2000</id><version>1</version>")));
        until("activation confirmation", () -> ReportingServices.received("/sqm/activation").stream()
                .anyMatch(r -> r.contains("<profileId>2000</profileId>")));

        // with the account set, auto-connect joins the directory network
        new java.net.URL(StubServer.BASE + "/portal/reset").openStream().close();
        ConnectionManager engine = autoJoin();
        until("connected", () -> engine.getCurrentState() == engine.wifiConnectedState);
        assertEquals(ConnectionTrigger.AUTO_CONN, engine.getConnectMode());
        // the directory's access type chose the WISPr login at the stand-in portal
        assertTrue(PortalServices.isOnline());
        // the preference profile's POI handler, and the hourly re-test after the QoE check passed
        assertNotNull(SolleVel.sSMCConnectionManager.mSMCNetworkProcessor.mSMCPOIHandler);
        until("QoE re-test", () -> SMCController.sPendingMessage.contains(SMCController.START_MINI_SPEED_TEST));
    }

    @Test
    public void credentialsSetAfterAnAuthFailureAreUsedByTheNextAutoConnect() throws Exception {
        SdkTestState.startProvisioned(context);
        CredentialManager credentials = new CredentialManager(context);
        credentials.setDefaultCredentials(new SMCCredential("", "user@portal", "wrong", ""));
        new java.net.URL(StubServer.BASE + "/portal/reset").openStream().close();
        ConnectionManager engine = autoJoin();
        until("auth failed", () -> SolleVel.sSMCConnectionManager.mSMCNetworkProcessor.mHasAuthFailed);

        // the corrected account, then the OS leaves the network: the next auto-connect logs in with it
        credentials.setDefaultCredentials(new SMCCredential("", "user@portal", "secret", ""));
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
        until("left", () -> engine.getCurrentState() == engine.disconnectedState);
        autoJoin();
        until("connected", () -> engine.getCurrentState() == engine.wifiConnectedState);
        assertTrue(PortalServices.isOnline());
    }

    /** The provisioned SDK (its iSEEL check found no account yet) on a Wi-Fi connection. */
    private void provisionedAndConnected() throws InterruptedException {
        SdkTestState.startProvisioned(context);
        until("iSEEL check of the profile", () -> iseelLogged("initiation completed:OnProfileUpdate"));
        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(ConnectionEventType.CONNECTED,
                new PendingRequest(NetworkTransport.WIFI), null, 0, null, "Telekom_GIS", "s1", null));
    }

    private static boolean iseelLogged(String regex) {
        return ShadowLog.getLogsForTag("OM.ISEELAccessHelper").stream().anyMatch(l -> l.msg.matches("(?s).*" + regex + ".*"));
    }

    @Test
    @Config(shadows = {ShadowDynCredNative.class, ShadowSpapNative.class})
    public void newCredentialsAreCheckedForIseelOnTheAccountChangeAndTheKeysBecomeValid() throws Exception {
        provisionedAndConnected();
        new CredentialManager(context).setDefaultCredentials(new SMCCredential("", "guest@portal", "guest", "portal"));

        until("checked on the account change", () -> iseelLogged("status code:200 .*type:OnAccountChange"));
        until("keys valid", () -> UserPrefs.getInstance(context).isISEELKeysValid());
    }

    @Test
    @Config(shadows = {ShadowDynCredNative.class, ShadowSpapNative.class})
    public void aFailedIseelCheckOfNewCredentialsMarksTheKeysInvalidAndARecheckPending() throws Exception {
        provisionedAndConnected();
        UserPrefs.getInstance(context).getEditor().putBoolean("iseel_keys_valid", true).commit();
        // an account the iSEEL check does not know: it cannot check the keys against it
        new CredentialManager(context).setDefaultCredentials(new SMCCredential("", "nobody@portal", "guest", "portal"));

        until("keys invalid, recheck pending", () -> !UserPrefs.getInstance(context).isISEELKeysValid()
                && auth.IseelAccessHelper.instance.recheckPending);
    }

    @Test
    public void aWrongPinIsRefusedAndTheDailyUpdateAsksTheProfilesUpdateUrl() throws Exception {
        SdkTestState.startActivated(context);
        ProvisionManager manager = SolleVel.sProvisionManager;
        assertEquals(33, provision("smartconnect://provision?pid=2000&pin=0000&test=Y"));
        assertEquals(ProvisionManager.ProvisionResult.INVALID_PIN, manager.provisionResult);

        SdkTestState.startProvisioned(context);
        ProvisionManager provisioned = SolleVel.sProvisionManager;
        // a day later the periodic check asks the update URL of the profile; its version is current. It
        // goes with a client id the profile was not provisioned with, as when the first provisioning
        // went out with the placeholder id while the dialer id was in flight: the update needs no PIN.
        ApplicationPrefs.setClientID(context, "D0123456789");
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        prefs.setLastUpdate(System.currentTimeMillis() - ProvisionManager.UPDATE_INTERVAL_MS - 1000);
        provisioned.checkPeriodicUpdate();
        until("update answered", () -> provisioned.provisionResult == ProvisionManager.ProvisionResult.PROFILE_UP_TO_DATE);
        assertTrue(prefs.getLastUpdate() > System.currentTimeMillis() - 60000);
        assertEquals(0, provisioned.lastRetryTime);
    }

    @Test
    public void aCertificateInsertIntoADatabaseWithoutItsTableReturnsFalse() {
        // a version-1 cert.db whose table was never made, as when its onCreate failed
        android.database.sqlite.SQLiteDatabase file = context.openOrCreateDatabase(app.cert.CertDatabase.dbName, 0, null);
        file.setVersion(1);
        file.close();
        app.cert.CertDatabase db = new app.cert.CertDatabase(context, app.cert.CertDbSchemaVersion.VERSION_1);
        assertFalse(db.insert(app.cert.CertDbVersionFactory.create(app.cert.CertDbSchemaVersion.VERSION_1, -1L, "issuer", "subject", "user", new byte[] {1})));
    }
}
