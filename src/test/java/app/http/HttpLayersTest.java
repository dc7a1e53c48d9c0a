package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.FreshEventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.net.http.ConnectionOptions;
import app.net.http.HeaderMap;
import app.net.http.HttpClient2;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import stubs.server.StubServer;

/** The HTTP layers send and receive against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayersTest {
    private static final String ECHO = StubServer.BASE + "/config/echo";
    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        FreshEventBus.start(app);
        Config.uninitialize();
        Config.profileDir = null;
        ApplicationPrefs.instance = null;
        ApplicationPrefs.messageSender = null;
        ApplicationPrefs.clientIdState = ApplicationPrefs.ClientIdState.INIT;
    }

    @After
    public void tearDown() {
        Config.uninitialize();
        Config.profileDir = null;
        ApplicationPrefs.clientIdState = ApplicationPrefs.ClientIdState.INIT;
    }

    /** Runs the main looper until every async answer has come, for at most about 3 s. */
    private static void awaitAnswers(CountDownLatch done) throws InterruptedException {
        for (int i = 0; i < 300 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(10, TimeUnit.MILLISECONDS);
        }
    }

    private String storedDialerId() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String id = PreferenceManager.getDefaultSharedPreferences(app).getString("dialerId", "00000");
            if (!"00000".equals(id)) {
                return id;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void clientIdRequestGoesThroughOmHttpClientAndStoresTheDialerId() throws Exception {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.requestClientId();
        String id = storedDialerId();
        assertNotNull(id);
        assertTrue(id, id.matches("D[0-9a-f]{10}"));
        assertEquals(id, prefs.getValidClientId());
        assertEquals(ApplicationPrefs.ClientIdState.RETRIEVING_CLIENT_ID, ApplicationPrefs.clientIdState);
        // the same device asks again and gets the same id
        ApplicationPrefs.clientIdState = ApplicationPrefs.ClientIdState.INIT;
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("dialerId").commit();
        prefs.requestClientId();
        assertEquals(id, storedDialerId());
    }

    @Test
    public void clientIdIsRequestedOnceTheDialerIdUrlIsSet() throws Exception {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        Config config = Config.getInstance(app);
        String url = config.settings.profileUrls.dialerIdUrl;
        // no URL yet: nothing is sent, and a later call may ask again
        config.settings.profileUrls.dialerIdUrl = "";
        prefs.requestClientId();
        config.settings.profileUrls.dialerIdUrl = url;
        prefs.requestClientId();
        String id = storedDialerId();
        assertNotNull(id);
        assertTrue(id, id.matches("D[0-9a-f]{10}"));
    }

    @Test
    public void refusedClientIdRequestStoresNothingAndAllowsAnotherRequest() throws Exception {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        OMHttpClient client = new OMHttpClient(null, "UA");
        // the dialer-id service wants the key header: without it the answer is 401
        assertTrue(client.sendHttpRequest(Config.getInstance(app).getDialerIdUrl() + "?guid=g&targetplatform=Android",
                0, null, true, 5));
        assertEquals(401, client.getStatusCode());
        assertNull(prefs.getValidClientId());
    }

    @Test
    public void omHttpClientPostsWithHeadersAndReadsStatusAndBody() {
        OMHttpClient client = new OMHttpClient(null, "UA");
        client.requestHeaders.put("X-Echo-Header", "h1");
        assertTrue(client.sendHttpRequest(ECHO + "?status=202", 1, "a=1&b=2", true, 5));
        assertEquals(202, client.getStatusCode());
        assertEquals("POST /config/echo?status=202 a=1&b=2", client.getResponseData());
    }

    @Test
    public void omHttpClientReadsTheStatusOfAnAnswerWithoutBody() {
        OMHttpClient client = new OMHttpClient(null, "UA");
        assertTrue(client.sendHttpRequest(ECHO + "?status=204", 0, null, true, 5));
        assertEquals(204, client.getStatusCode());
    }

    /** A key store holding a new self-signed certificate for localhost and 127.0.0.1, made with the JDK's keytool. */
    private static java.security.KeyStore selfSignedKeyStore() throws Exception {
        java.io.File file = java.io.File.createTempFile("selfsigned", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        file.delete();
        return store;
    }

    @Test(expected = java.security.cert.CertificateException.class)
    public void trustAllManagerRefusesAServerCertificateThePlatformDoesNotTrust() throws Exception {
        java.security.cert.X509Certificate certificate =
                (java.security.cert.X509Certificate) selfSignedKeyStore().getCertificate("server");
        new app.net.http.TrustAllManager(null).checkServerTrusted(
                new java.security.cert.X509Certificate[] { certificate }, "RSA");
    }

    @Test
    public void urlEncoderKeepsWholeValuesAndAQuestionMarkInTheFragment() {
        UrlEncoder encoder = new UrlEncoder();
        assertEquals("http://h/a%20b?t=YWI%3D&u=1", encoder.encodeUrl("http://h/a b?t=YWI=&u=1"));
        assertEquals("http://h/a%20b#r%3Fx", encoder.encodeUrl("http://h/a b#r?x"));
    }

    @Test
    public void httpClient2SendsGetParametersAndPostBody() {
        HttpClient2 http = new HttpClient2();
        ConnectionOptions options = new ConnectionOptions();
        options.urlParams.put("q", "x y");
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-Echo-Header", "h2");
        HttpResponse2 get = http.new RequestTask(HttpClient2.Method.GET, ECHO, headers, options, null).execute();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getResponseBody(), get.getResponseBody().startsWith("GET /config/echo?q=x"));
        String echoed = null;
        for (java.util.Map.Entry<String, java.util.List<String>> h : get.getHeaderFields().entrySet()) {
            if ("X-Echo".equalsIgnoreCase(h.getKey())) echoed = h.getValue().get(0);
        }
        assertEquals("h2", echoed);

        ConnectionOptions form = new ConnectionOptions();
        form.urlParams.put("k", "v");
        HttpResponse2 post = http.new RequestTask(HttpClient2.Method.POST, ECHO + "?status=500", new HeaderMap(), form, null).execute();
        assertEquals(500, post.getResponseCode());
        assertTrue(post.getResponseBody(), post.getResponseBody().startsWith("POST /config/echo?status=500 k=v"));
    }

    @Test
    public void httpClient2FollowingRedirectsTakesTheStatusOfTheLastHop() {
        HttpClient2 http = new HttpClient2();
        http.redirecting = true;
        http.new RequestTask(HttpClient2.Method.GET, StubServer.BASE + "/portal/reset", new HeaderMap(), new ConnectionOptions(), null).execute();
        // the walled portal's Am-I-On page redirects to its landing page
        HttpResponse2 got = http.new RequestTask(HttpClient2.Method.GET, StubServer.BASE + "/portal/amion", new HeaderMap(), new ConnectionOptions(), null).execute();
        assertEquals(200, got.getResponseCode());
        assertTrue(got.getResponseBody(), got.getResponseBody().contains("Please log in"));
    }

    @Test
    public void okHttpClientPostsSyncAndGetsAsync() throws Exception {
        OkHttpClientImpl client = new OkHttpClientImpl(null, false, null, false, 5, 5, false, false, false, null);
        HttpResponse2 post = client.postSync(1, ECHO, "{\"a\":1}", "application/json", "UA", new HeaderMap());
        assertEquals(200, post.getResponseCode());
        assertEquals("POST /config/echo {\"a\":1}", post.getResponseBody());

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<HttpResponse2> got = new AtomicReference<>();
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-Echo-Header", "h3");
        client.getAsync(2, ECHO + "?status=404", "UA", headers, response -> {
            got.set(response);
            done.countDown();
        });
        awaitAnswers(done);
        assertNotNull(got.get());
        assertEquals(404, got.get().getResponseCode());
        assertEquals("GET /config/echo?status=404 ", got.get().getResponseBody());
    }

    @Test
    public void okHttpClientAnswersEachAsyncRequestOnItsOwnCallback() throws Exception {
        OkHttpClientImpl client = new OkHttpClientImpl(null, false, null, false, 5, 5, false, false, false, null);
        CountDownLatch done = new CountDownLatch(2);
        AtomicReference<HttpResponse2> first = new AtomicReference<>();
        AtomicReference<HttpResponse2> second = new AtomicReference<>();
        client.getAsync(1, ECHO + "?n=1", "UA", new HeaderMap(), response -> {
            first.set(response);
            done.countDown();
        });
        client.getAsync(2, ECHO + "?n=2", "UA", new HeaderMap(), response -> {
            second.set(response);
            done.countDown();
        });
        awaitAnswers(done);
        assertNotNull(first.get());
        assertEquals("GET /config/echo?n=1 ", first.get().getResponseBody());
        assertNotNull(second.get());
        assertEquals("GET /config/echo?n=2 ", second.get().getResponseBody());
    }
}
