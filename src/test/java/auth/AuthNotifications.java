package auth;

import android.content.Context;
import android.os.Looper;

import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.EventCenter;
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
        EventCenter.getInstance().initialize(context);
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

    private int taken;
}
