package com.sollevel.auth.fhis2;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sollevel.auth.AuthNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.solnenex.activity.ConfigGroup;
import auth.AuthNotifications;
import fhis.cache.Fhis2DbHelper;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@Config(application = Application.class)
public class FHIS2AuthenticatorTest {

    private Application app;
    private AuthNotifications notifications;
    private FHIS2Authenticator authenticator;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fhis2DbHelper.instance = null;
        notifications = AuthNotifications.subscribe(app);
        authenticator = new FHIS2Authenticator(app);
        authenticator.setAccumulator(new Accumulator("ConnectionFlow"));
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
    }

    /** The scripted login blob of an SSID as the provisioned fhis21.sqlite holds it. */
    private void provisionBlob(String ssid, long blobId, String blob) {
        app.getDatabasePath("fhis21.sqlite").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fhis21.sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS fhis_v2_config (ssid TEXT, blob_id INTEGER, blob_val BLOB)");
        ContentValues row = new ContentValues();
        row.put("ssid", StringUtils.asciiToHex(ssid));
        row.put("blob_id", blobId);
        row.put("blob_val", blob.getBytes(StandardCharsets.UTF_8));
        db.insert("fhis_v2_config", null, row);
        db.close();
    }

    /** The login the engine starts for an FHIS2 network whose blob ids are not known (by SSID). */
    private void login(String ssid) {
        ConfigGroup group = new ConfigGroup(ssid);
        group.configs.addAll(Fhis2DbHelper.getInstance(app).createConfigBySSID(ssid));
        authenticator.login(group);
    }

    @Test
    public void scriptedActionsLogInAndTheAmIOnCheckConfirmsIt() throws Exception {
        provisionBlob("Fhis2Hotspot", 7, "[{\"actions\":[{\"pg\":1,\"pgActions\":[{\"action\":"
                + "\"window.location.href='" + StubServer.BASE + "/portal/fhis/accept?user=user%40portal';\"}]}]}]");
        login("Fhis2Hotspot");

        Intent started = null;
        long launch = System.currentTimeMillis() + 10000;
        while (started == null) {
            assertTrue("action activity not started", System.currentTimeMillis() < launch);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(FHIS2ActionActivity.class.getName(), started.getComponent().getClassName());
        FHIS2ActionActivity activity = Robolectric.buildActivity(FHIS2ActionActivity.class, started).setup().get();
        PortalBrowser browser = new PortalBrowser(activity.webView);

        long end = System.currentTimeMillis() + 60000;
        while (notifications.received.isEmpty()) {
            assertTrue("no FHIS2 result within 60 s", System.currentTimeMillis() < end);
            browser.step();
            Thread.sleep(20);
        }
        AuthNotification result = notifications.next();
        assertTrue(result instanceof FHIS2AuthNotification);
        assertEquals(27051, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void networkWithoutConfigAndNoCurationFails() throws Exception {
        provisionBlob("Fhis2Hotspot", 7, "[{\"actions\":[]}]");
        login("UnknownHotspot");

        assertEquals(27001, notifications.next().responseCode);
    }
}
