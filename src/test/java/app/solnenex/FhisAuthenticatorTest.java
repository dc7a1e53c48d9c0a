package app.solnenex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FHISWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicyManager;
import fhis.cache.FhisConfigEntry;
import fhis.cache.FhisDbHelper;
import stubs.server.PortalServices;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        provision(ssid, config);
    }

    private void provision(String ssid, String config) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("fhis.sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS fhis_config (ssid TEXT, level INTEGER, config TEXT)");
        db.execSQL("INSERT INTO fhis_config (ssid, level, config) VALUES (?, ?, ?)", new Object[]{ssid, 1, config});
        db.close();
    }

    /** A script action (run in the web view) that opens {@code url}, or does nothing when it is null. */
    private static String scriptAction(String id, String url, String response) {
        return "{\"id\":\"" + id + "\",\"actionType\":\"js\",\"action\":\""
                + (url == null ? "" : "window.location.href='" + url + "';") + "\""
                + (response == null ? "" : ",\"response\":" + response) + "}";
    }

    private void provisionScript(String ssid, String... actions) {
        provision(ssid, "{\"footprints\":[{\"regex\":\"fhis-login\",\"actionid\":\"terms\"}],\"actions\":["
                + String.join(",", actions) + "]}");
    }

    /** The web-view activity the login started, brought up as the system does. */
    private FHISWebViewActivity startedWebView() throws InterruptedException {
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null) {
            assertTrue("web view not started", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf((Application) context).getNextStartedActivity();
        }
        return Robolectric.buildActivity(FHISWebViewActivity.class, started).setup().get();
    }

    private static final Pattern NAVIGATION = Pattern.compile("location\\.href='([^']*)'");

    /**
     * Stands in for the WebView, which under Robolectric loads no page and runs no script: reports
     * each page the activity loads as finished (the activity fetches its content itself) and opens
     * the page a script it evaluates navigates to, until the activity finishes.
     */
    private static void browse(FHISWebViewActivity activity) {
        ShadowWebView web = shadowOf(activity.webView);
        for (int page = 0; page < 10 && !FHISWebViewActivity.isFinished(activity); page++) {
            web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
            Matcher navigation = NAVIGATION.matcher(String.valueOf(web.getLastEvaluatedJavascript()));
            if (navigation.find()) {
                activity.webView.loadUrl(navigation.group(1));
            }
        }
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
        CMPolicyManager.instance = null;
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

    @Test
    public void scriptActionsRunInTheWebViewUntilAmIOnConfirmsTheLogin() throws Exception {
        String welcome = "{\"type\":\"content\",\"regex\":\"Welcome\",\"success\":\"done\"";
        // "terms" brings the form back (no Welcome), so its failure action "login" runs; "done" ends
        provisionScript("FhisHotspot",
                scriptAction("terms", StubServer.BASE + "/portal/fhis/sniff?terms=on", welcome + ",\"failure\":\"login\"}"),
                scriptAction("login", StubServer.BASE + "/portal/fhis/accept?user=user%40portal", welcome + "}"),
                scriptAction("done", null, null));
        login("FhisHotspot");
        browse(startedWebView());

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FHISAuthNotification);
        assertEquals(22000, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    /** Answers a certificate error as the WebView's handler does, remembering the answer. */
    private static class Answer extends SslErrorHandler {
        String given;

        @Override
        public void proceed() {
            given = "proceed";
        }

        @Override
        public void cancel() {
            given = "cancel";
        }
    }

    @Test
    public void certificateErrorsFollowTheNetworksPolicy() throws Exception {
        provisionScript("FhisHotspot", scriptAction("terms", null, null));
        GlobalPolicyManager errors = CMPolicyManager.getInstance().errorPolicy;
        errors.ruleMap.put("FhisHotspot", Collections.singletonList(
                errors.new TrustEntry(GlobalPolicyManager.TrustStatus.EXPIRED, true)));
        login("FhisHotspot");
        FHISWebViewActivity activity = startedWebView();
        Answer expired = new Answer();
        Answer untrusted = new Answer();
        ShadowWebView web = shadowOf(activity.webView);
        web.getWebViewClient().onReceivedSslError(activity.webView, expired, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null));
        assertFalse(FHISWebViewActivity.isFinished(activity));
        web.getWebViewClient().onReceivedSslError(activity.webView, untrusted, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null));

        assertEquals("proceed", expired.given);
        assertEquals("cancel", untrusted.given);
        // the Am-I-On check that follows retries on the walled portal before it gives up
        long end = System.currentTimeMillis() + 30000;
        while (notifications.received.isEmpty()) {
            assertTrue("no FHIS result within 30 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(22012, notifications.next().responseCode);
    }
}
