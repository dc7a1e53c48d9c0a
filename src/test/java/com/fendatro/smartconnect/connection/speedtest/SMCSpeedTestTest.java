package com.fendatro.smartconnect.connection.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.EventCenter;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import com.fendatro.smartconnect.controller.SMCController;
import com.sollevel.events.OMConnectionProgressEvent;
import stubs.server.StubServer;
import wifi.network.WiFiNetwork;

/** The SMC speed test (latency, download, upload) against the speed-test stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SMCSpeedTestTest {

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    @Test
    public void speedTestMeasuresLatencyDownloadAndUploadAndReportsTheQuality() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the delivered profile's connections profiler names the speed-test servers and the grades
        SdkTestState.startProvisioned(context);
        List<SMCSpeedTestStats> results = new CopyOnWriteArrayList<>();
        SolleVel.getConnectionManager().registerConnectionQualityListener(new SMCConnectionManager.ISMCConnectionQualityListener() {
            @Override
            public void onConnectionQualityUpdate(SMCLatencyTestStats stats) {
            }

            @Override
            public void onConnectionQualityUpdate(SMCSpeedTestStats stats) {
                results.add(stats);
            }
        }, null);

        // provisioned: the connection manager has made its controller; a managed Wi-Fi network connects
        SMCController controller = SMCController.getInstance(context, SolleVel.sSMCConnectionManager);
        app.network.ActiveNetworkInfo active = new app.network.ActiveNetworkInfo();
        active.network = new WiFiNetwork("Telekom_Managed", "02:00:00:00:00:01", "[ESS]", -50, 2412, "OPEN");
        active.network.managedQoE = true;
        active.connectionMode = ConnectionTrigger.AUTO_CONN;
        app.network.NetworkService.getInstance(context).networkCollection.activeNetwork = active;
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionEventType.CONNECTED,
                active.network, ConnectionTrigger.AUTO_CONN, 0, null, "Telekom_Managed", "02:00:00:00:00:01", null));
        // 10 pings a second apart (about 9 s), then 1 s of download and of upload
        assertTrue(TestWait.until(() -> !results.isEmpty(), 30000));
        SMCSpeedTestStats stats = results.get(0);
        assertEquals(SMCSpeedTest.CONNECTION_TEST_COMPLETED, stats.getState());
        assertEquals(StubServer.BASE + "/speedtest", stats.getLatencyServer().toString());
        assertEquals(10, stats.getPacketsRx());
        assertTrue(stats.getLatency() > 0);
        assertTrue(stats.getTotalDownloadBytes() > SMCSpeedTest.MIN_DOWNLOAD_BYTES);
        assertTrue(stats.getAverageDownloadRate() > 0);
        assertTrue(stats.getAverageUploadRate() > 0);
        // on the loopback every measure scores 10 against the profile's grades
        assertEquals(SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT, stats.getSpeedQuality());
        assertFalse(controller.mIsSpeedTestGoingOn);
    }
}
