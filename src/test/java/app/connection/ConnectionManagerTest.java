package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.EventCenter;
import app.wlan.types.ConnectionTrigger;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private Context context;
    private ConnectionManager manager;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        ConnectionManager.instance = null;
        manager = ConnectionManager.getInstance(context);
    }

    @Test
    public void connects() throws Exception {
        WiFiNetwork network = new WiFiNetwork("StubOpen", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open");
        assertTrue(manager.initiateConnection(ConnectionTrigger.USER_CONN, network));
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("STATE " + manager.getCurrentState());
    }
}
