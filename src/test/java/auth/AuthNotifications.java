package auth;

import android.content.Context;
import android.os.Looper;

import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.events.EventCenter;
import app.sqm2.ClientUtil;
import app.receiver.EventListener;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: records the AuthNotifications the authenticators broadcast through the event center,
 * and resets the stand-in portal to its walled garden.
 */
public class AuthNotifications extends EventListener<OMAuthenticatorEvent> {

    public final List<AuthNotification> received = new CopyOnWriteArrayList<>();

    public static AuthNotifications subscribe(Context context) throws IOException {
        StubServer.start();
        HttpURLConnection reset = (HttpURLConnection) new URL(StubServer.BASE + "/portal/reset").openConnection();
        try (InputStream in = reset.getInputStream()) {
            in.readAllBytes();
        }
        // the state SolleVel.initialize leaves behind when the SDK starts
        ClientUtil.appContext = context;
        // a bus without the receivers earlier tests left on the shared one
        app.events.FreshEventBus.start(context);
        AuthNotifications recorder = new AuthNotifications();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, recorder);
        return recorder;
    }

    @Override
    public void onEvent(OMAuthenticatorEvent event) {
        received.add(event.notification);
    }

    /** Runs the main looper until the next notification arrives, or fails after 30 s. */
    public AuthNotification next() throws InterruptedException {
        int seen = taken;
        long end = System.currentTimeMillis() + 30000;
        while (received.size() <= seen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no AuthNotification within 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        taken = seen + 1;
        return received.get(seen);
    }

    /** Runs the main looper until a notification of the given type arrives, passing over others. */
    public <T extends AuthNotification> T next(Class<T> type) throws InterruptedException {
        while (true) {
            AuthNotification n = next();
            if (type.isInstance(n)) {
                return type.cast(n);
            }
        }
    }

    /**
     * Answers the portal's captcha page as the user does: reads the sum it asks for and posts the
     * answer (or a wrong one).
     */
    public static void answerCaptcha(String captchaUrl, boolean correctly) throws IOException {
        String page;
        try (InputStream in = new URL(captchaUrl).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher sum = Pattern.compile("What is (\\d+) \\+ (\\d+)\\?").matcher(page);
        if (!sum.find()) {
            throw new AssertionError("no captcha question on " + captchaUrl);
        }
        int answer = Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)) + (correctly ? 0 : 1);
        HttpURLConnection post = (HttpURLConnection) new URL(captchaUrl).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("answer=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            in.readAllBytes();
        }
    }

    private int taken;

    /** What a login gives while the portal no longer knows the guest the hotspots' scripts log in as. */
    public static <T> T withoutGuest(java.util.concurrent.Callable<T> login) throws Exception {
        String guest = stubs.server.PortalServices.ACCOUNTS.remove("guest@portal");
        try {
            return login.call();
        } finally {
            stubs.server.PortalServices.ACCOUNTS.put("guest@portal", guest);
        }
    }

    /** The Am-I-On response an engine's login request carries, fetched as the engine does (no redirects followed). */
    public static app.net.http.HttpResponse2 amIOn(String url) throws InterruptedException {
        java.util.concurrent.BlockingQueue<app.net.http.HttpResponse2> response = new java.util.concurrent.LinkedBlockingQueue<>();
        new app.net.http.OkHttpClientImpl.ClientBuilder().createUnsafeIpassHttpClient().getAsync(url, "PremiumWifi", null, response::add);
        return response.poll(10, java.util.concurrent.TimeUnit.SECONDS);
    }
}
