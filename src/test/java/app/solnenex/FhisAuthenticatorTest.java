package app.solnenex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.diagnostics.accumulator.Accumulator;
import auth.AuthNotifications;
import com.fendatro.smartconnect.SdkTestState;
import connection.policy.CMPolicyManager;
import connection.policy.GlobalPolicyManager;
import fhis.cache.FhisConfigEntry;
import stubs.server.PortalServices;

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
        // the activated SDK with the delivered profile, whose FHIS database holds the configs of StubFHIS and StubFHISWeb
        SdkTestState.startProvisioned(context);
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

    /** The login the engine starts for the network the phone has joined, with the profile's Am-I-On list. */
    private void login(String ssid) {
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("\"" + ssid + "\"");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(joined);
        FhisConfigEntry network = new FhisConfigEntry();
        network.key = ssid;
        network.value = "00:11:22:33:44:55";
        authenticator.login(new FhisLoginRequest(network, app.config.Config.getInstance(context).getAmIOnList()));
    }

    @Test
    public void runsTheConfiguredActionAndConfirmsWithAmIOn() throws Exception {
        login("StubFHIS");

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FHISAuthNotification);
        assertEquals(22000, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void networkWithoutConfigFailsTheLookup() throws Exception {
        // an FHIS2 network: fhis.sqlite holds no FHIS config for it
        login("StubFHIS2");

        assertEquals(22002, notifications.next().responseCode);
    }

    @Test
    public void refusedActionRequestFailsTheLogin() throws Exception {
        assertEquals(17001, refused("StubFHIS"));
    }

    /** The result of a login the portal refuses: it no longer knows the guest the FHIS configs log in as. */
    private int refused(String ssid) throws Exception {
        int code = AuthNotifications.withoutGuest(() -> {
            login(ssid);
            if (ssid.endsWith("Web")) {
                browse(startedWebView());
            }
            return result();
        });
        assertFalse(PortalServices.isOnline());
        return code;
    }

    @Test
    public void scriptActionsRunInTheWebViewUntilAmIOnConfirmsTheLogin() throws Exception {
        login("StubFHISWeb");
        browse(startedWebView());

        AuthNotification result = notifications.next();
        assertTrue(result instanceof FHISAuthNotification);
        assertEquals(22000, result.responseCode);
        assertTrue(PortalServices.isOnline());
    }

    @Test
    public void theWebViewStaysOpenForItsPageAndFinishesThreeSecondsAfterResuming() throws Exception {
        login("StubFHISWeb");
        FHISWebViewActivity activity = startedWebView();

        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWebViewFinishedAfterResumingReportsItsStatusAtOnce() throws Exception {
        login("StubFHISWeb");
        startedWebView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        long finishedAt = SystemClock.uptimeMillis();

        assertEquals(22005, result());
        // the Am-I-On check follows at once, not on the web view's 5 minute timeout
        assertTrue(SystemClock.uptimeMillis() - finishedAt < 60000);
    }

    @Test
    public void aRefusedScriptLoginFails() throws Exception {
        assertEquals(22005, refused("StubFHISWeb"));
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
        GlobalPolicyManager errors = CMPolicyManager.getInstance().errorPolicy;
        errors.ruleMap.put("StubFHISWeb", Collections.singletonList(
                errors.new TrustEntry(GlobalPolicyManager.TrustStatus.EXPIRED, true)));
        login("StubFHISWeb");
        FHISWebViewActivity activity = startedWebView();
        Answer expired = new Answer();
        Answer untrusted = new Answer();
        ShadowWebView web = shadowOf(activity.webView);
        web.getWebViewClient().onReceivedSslError(activity.webView, expired, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null));
        assertFalse(FHISWebViewActivity.isFinished(activity));
        web.getWebViewClient().onReceivedSslError(activity.webView, untrusted, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null));

        assertEquals("proceed", expired.given);
        assertEquals("cancel", untrusted.given);
        assertEquals(22012, result());
    }

    /** The login's result: the Am-I-On check after a failed web login retries on the walled portal before it gives up. */
    private int result() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (notifications.received.isEmpty()) {
            assertTrue("no FHIS result within 30 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        return notifications.next().responseCode;
    }
}
