package app.demeter;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.sollevel.events.OMHeartBeatRecordEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import app.device.state.AppUtils;
import app.events.EventCenter;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class DemeterHeartbeatTest {

    @Test
    public void heartbeatJobIsScheduledAndItsEventQueuesAHeartbeatRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        // Singletons of earlier tests hold those tests' contexts and folders.
        app.sqm.SqmDataCollector.instance = null;
        DemeterManager.instance = null;
        DemeterManager manager = DemeterManager.getInstance(context);
        manager.initialize(true);

        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100);
        assertNotNull(job);
        assertEquals(3600000L, job.getMinLatencyMillis());

        File queue = AppUtils.getSubDirectory(context, DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);
        int before = queue.list().length;
        // What HeartbeatRecordService sends when the job runs.
        EventCenter.getInstance().broadcast(new OMHeartBeatRecordEvent());
        for (int i = 0; i < 100 && queue.list().length == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals(before + 1, queue.list().length);

        File newest = null;
        for (File f : queue.listFiles()) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        String content = new String(Files.readAllBytes(newest.toPath()), "UTF-8").trim();
        String payload = content.replaceAll("(?s).*<payload>(.*)</payload>.*", "$1");
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(payload, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        JSONObject hb = new JSONObject(out.toString("UTF-8")).getJSONObject(DemeterManager.TYPE_HEARTBEAT);
        assertEquals(context.getPackageName(), hb.getJSONObject("dv").getString("pn"));
    }
}
