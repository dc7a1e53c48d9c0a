package wifi.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionManager;

/** The link machine's held disconnect, as the engine is told of it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiStateMachineTest {

    /**
     * The engine's side: records what it is told. Link events come on the Wi-Fi receiver's own
     * thread, so the OS may report the next one while the engine is being told of the last.
     */
    static class Engine extends ConnectionManager {
        final List<WifiLinkEvent> told = new CopyOnWriteArrayList<>();
        WifiStateMachine link;
        WifiLinkEvent meanwhile;

        Engine(Context context) {
            super(context);
        }

        @Override
        public void onWifiNotification(WifiLinkEvent event) {
            told.add(event);
            WifiLinkEvent next = meanwhile;
            meanwhile = null;
            if (next != null) link.onWifiLinkNotification(next);
        }

        int disconnects() {
            int n = 0;
            for (WifiLinkEvent event : told) if (event instanceof LinkDisconnectedEvent) n++;
            return n;
        }
    }

    @Test
    public void aHeldDisconnectIsReportedOnceWhenAnotherNetworkJoinsAsItIsDelivered() {
        Context context = RuntimeEnvironment.getApplication();
        Engine engine = new Engine(context);
        WifiStateMachine link = new WifiStateMachine(context, engine);
        engine.link = link;
        link.start();
        WiFiNetwork a = new WiFiNetwork("StubA", "00:11:22:33:44:01", "[ESS]", -50, 2437, "Open");
        WiFiNetwork b = new WiFiNetwork("StubB", "00:11:22:33:44:02", "[ESS]", -50, 2437, "Open");

        link.onWifiLinkNotification(new LinkConnectingEvent(a));
        shadowOf(link.getLooper()).idle();
        // the disconnect is held for 2 s; when it is reported, the OS is already joining network B
        link.onWifiLinkNotification(new LinkDisconnectedEvent(a));
        engine.meanwhile = new LinkConnectingEvent(b);
        shadowOf(link.getLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(link.getLooper()).idle();

        assertEquals(1, engine.disconnects());
        link.shutdown();
    }
}
