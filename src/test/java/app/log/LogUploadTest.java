package app.log;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.ISMCLogUploader;
import com.fendatro.smartconnect.log.SMCLogInfo;
import com.sollevel.events.OMForceCollectLogsEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.config.Config;
import app.connection.ConnectionManager;
import net.zallalio.MdsNetwork;
import app.config.ProfileBuilder;
import app.config.ServerConfigParser;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.wifi.db.LogDatabase;
import stubs.server.ReportingServices;
import stubs.server.StubServer;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // Singletons of earlier tests hold those tests' contexts, files and databases.
        JsonLogUploader.instance = null;
        JsonLogCollector.instance = null;
        app.sqm.SqmDataCollector.instance = null;
        app.config.ApplicationPrefs.instance = null;
        java.lang.reflect.Field db = LogDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        EventCenter.getInstance().initialize(context);
        // The SDK start opens the file log that log collection copies.
        Logger2.createInstance(context, true);
        // The connection engine runs once the SDK has started; the device is online over mobile
        // data, which background uploads may use.
        ConnectionManager.getInstance(context).mdsNetwork = new MdsNetwork(context, "mobile");
        // Free internal storage, which log collection checks before writing.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ProfileBuilder settings = Config.getInstance(context).settings;
        settings.profileUrls.logServiceUrl = settings.logAnalysisPlaceholder + "logs/ticket";
        if (settings.serverConfig == null) {
            settings.serverConfig = new ServerConfigParser();
        }
        settings.serverConfig.logServiceServer = StubServer.BASE + "/";
        settings.overrideConfig = null;
    }

    private static class Result implements ISMCLogUploadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<SMCLogInfo> info = new AtomicReference<>();
        volatile int status = -1;

        @Override
        public void onUploadStatus(int status, SMCLogInfo logInfo) {
            this.status = status;
            info.set(logInfo);
            done.countDown();
        }

        @Override
        public void allowOverCellular(ISMCLogUploader uploader) {
        }
    }

    @Test
    public void forcedActivationLogsAreZippedTicketedAndUploaded() throws Exception {
        new JsonLogManager(context);
        int uploadsBefore = ReportingServices.received("/logs/upload").size();
        Result result = new Result();

        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(result, "activation", "DEVICE_NOT_FOUND"));
        for (int i = 0; i < 200 && result.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result.done.await(25, TimeUnit.MILLISECONDS);
        }

        assertEquals(0, result.done.getCount());
        assertEquals(3, result.status);
        assertTrue(result.info.get().getTicketId(), result.info.get().getTicketId().startsWith("T"));
        assertEquals(uploadsBefore + 1, ReportingServices.received("/logs/upload").size());
        // The row and the zip are removed once the zip is delivered.
        assertEquals(0, LogDatabase.getInstance(context).getAllActivationData().size());
        File send = AppUtils.getSubDirectory(context, "JsonLogs", "send");
        String[] left = send.list((dir, name) -> name.endsWith(".zip"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void connectionStatsWithoutDhcpInfoGoIntoTheTicketLogs() throws Exception {
        // a connection that failed before it got an address has no DHCPInfo
        Accumulator stats = new Accumulator("ConnectionStats");
        stats.addChild(new LeafAccumulator("baseSessionId", "b-1"));
        stats.addChild(new LeafAccumulator("ssid", "Cafe"));

        JsonLogCollector.getInstance(context).prepareTicketLogs(stats, "t-1");

        File folder = new File(AppUtils.getSubDirectory(context, "JsonLogs", "temp"), "accumulator");
        File[] written = folder.listFiles((dir, name) -> name.endsWith("-t-1-b-1.json"));
        assertEquals(1, written.length);
        assertTrue(new String(Files.readAllBytes(written[0].toPath()), "UTF-8").contains("Cafe"));
    }
}
