package app.solnenex;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;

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
import fhis.cache.FhisConfigEntry;
import fhis.cache.FhisDbHelper;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class FhisAuthenticatorTest {

    private Context context;
    private AuthNotifications notifications;
    private FhisAuthenticator authenticator;

    /** The per-SSID FHIS config as the provisioned fhis.sqlite holds it. */
    private void provisionConfig(String ssid, String user) {
        String config = "{\"footprints\":[{\"regex\":\"fhis-login\",\"actionid\":\"accept\"}],"
                + "\"actions\":[{\"id\":\"accept\",\"actionType\":\"url\",\"action\":\""
                + StubServer.BASE + "/portal/fhis/accept?user=" + user + "\",\"method\":\"GET\",\"respregex\":\"Welcome\"}]}";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("fhis.sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS fhis_config (ssid TEXT, level INTEGER, config TEXT)");
        db.execSQL("INSERT INTO fhis_config (ssid, level, config) VALUES (?, ?, ?)", new Object[]{ssid, 1, config});
        db.close();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getDatabasePath("fhis.sqlite").getParentFile().mkdirs();
        FhisDbHelper.instance = null;
        notifications = AuthNotifications.subscribe(context);
        authenticator = new FhisAuthenticator(context);
        authenticator.setAccumulator(new Accumulator("ConnectionFlow"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    private void login(String ssid) {
        FhisConfigEntry network = new FhisConfigEntry();
        network.key = ssid;
        network.value = "00:11:22:33:44:55";
        ArrayList<AmIOnEntry> amIOn = new ArrayList<>();
        amIOn.add(new AmIOnEntry(StubServer.BASE + "/portal/fhis/sniff", PortalServices.ONLINE_TEXT, "test"));
        authenticator.login(new FhisLoginRequest(network, amIOn));
    }

    @Test
    public void runsTheConfiguredActionAndConfirmsWithAmIOn() throws Exception {
        provisionConfig("FhisHotspot", "user%40portal");
        login("FhisHotspot");

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FHISAuthNotification);
        assertEquals(22000, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void networkWithoutConfigFailsTheLookup() throws Exception {
        provisionConfig("FhisHotspot", "user%40portal");
        login("OtherHotspot");

        assertEquals(22002, notifications.next().responseCode);
    }

    @Test
    public void refusedActionRequestFailsTheLogin() throws Exception {
        provisionConfig("FhisHotspot", "nobody");
        login("FhisHotspot");

        assertEquals(17001, notifications.next().responseCode);
        assertFalse(PortalServices.isOnline());
    }
}
