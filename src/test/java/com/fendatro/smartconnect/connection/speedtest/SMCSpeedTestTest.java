package com.fendatro.smartconnect.connection.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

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

import java.io.File;
import java.io.FileWriter;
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

    /** A quality parameter: score 10 on the good side of the threshold, else 1. */
    private static String grades(String type, String threshold) {
        boolean higherIsBetter = threshold.contains("MEGABITS");
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades>"
                + "<Grade MinThreshold=\"" + threshold + "\" Score=\"" + (higherIsBetter ? 10 : 1) + "\"/>"
                + "<Grade MinThreshold=\"0\" Unit=\"ms\" Score=\"" + (higherIsBetter ? 1 : 10) + "\"/></Grades></Param>";
    }

    @Test
    public void speedTestMeasuresLatencyDownloadAndUploadAndReportsTheQuality() throws Exception {
        SdkTestState.reset();
        SdkTestState.startStubServer();
        Application context = RuntimeEnvironment.getApplication();
        // the speed test servers of the connections profiler a downloaded profile carries
        File file = new File(app.config.Config.getInstance(context).makeConfigPath(app.config.Config.ConfigRoot.Profile,
                app.config.Config.ConfigKind.None, "ConnectionsProfiler.XML"));
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ConnectionsProfiler><ProfilerProperties><Quality><Params>"
                    + grades("Download", "10\" Unit=\"MEGABITSPERSECOND") + grades("Upload", "10\" Unit=\"MEGABITSPERSECOND")
                    + grades("Latency", "500\" Unit=\"ms") + grades("PacketLoss", "50\" Unit=\"PERCENT")
                    + "</Params><Range><Value Type=\"Excellent\" MinScore=\"9\"/><Value Type=\"Poor\" MinScore=\"0\"/></Range>"
                    + "</Quality><SpeedTestConfig>"
                    + "<Providers><HTTP><DownloadServers><Server URL=\"" + StubServer.BASE + "/speedtest\"/></DownloadServers>"
                    + "<UploadServers><Server URL=\"" + StubServer.BASE + "/speedtest/upload\"/></UploadServers>"
                    + "<MiniTest MaxDownloadTime=\"00:00:01\" MaxUploadTime=\"00:00:01\">download?bytes=1000000</MiniTest>"
                    + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>");
        }
        app.config.Config.instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("sdk-key-1", context, null, false);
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
