package app.demeter;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.GZIPInputStream;

import app.config.Config;
import app.device.state.AppUtils;
import stubs.server.ReportingServices;
import stubs.server.StubServer;
import telemetry.records.DeviceRecord;
import telemetry.records.HeartBeatRecord;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class DemeterUploadTest {
    private Context context;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // The record writer singleton of an earlier test holds that test's context and folders.
        app.sqm.SqmDataCollector.instance = null;
    }

    private File queue() {
        return AppUtils.getSubDirectory(context, DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);
    }

    private static String decode(String encoded) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private String heartbeat(int battery) {
        DeviceRecord.DeviceRecordBuilder device = RecordUtils.createRecord(0);
        device.osName = "Android";
        device.appName = "app";
        HeartBeatRecord.HeartBeatRecordBuilder hb = RecordUtils.createRecord(37);
        hb.timestamp = 1700000000000L;
        hb.deviceInfo = device.build();
        hb.batteryLevel = battery;
        return new HeartBeatRecord(hb).toEncoded(DemeterManager.TYPE_HEARTBEAT);
    }

    @Test
    public void queuedRecordsAreUploadedAndDeletedOnSuccess() throws Exception {
        String path = "/sqm/quality";
        Config.getInstance(context).settings.sqmConnectionQualityUrl = StubServer.BASE + path;
        DemeterRecorder recorder = new DemeterRecorder(true, context);
        recorder.createRecordFile(context, DemeterManager.TYPE_HEARTBEAT, heartbeat(80));
        recorder.createRecordFile(context, DemeterManager.TYPE_HEARTBEAT, heartbeat(20));
        assertEquals(2, queue().list().length);

        new DemeterUploader(context).uploadRecords(DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);

        assertEquals(0, queue().list().length);
        List<String> got = ReportingServices.received(path);
        assertEquals(2, got.size());
        // the queue's files are uploaded in the order the file system lists them
        java.util.Set<Integer> levels = new java.util.HashSet<>();
        for (String body : got) {
            String payload = body.replaceAll("(?s).*<payload>(.*)</payload>.*", "$1");
            JSONObject hb = new JSONObject(decode(payload)).getJSONObject("hb");
            levels.add(hb.getInt("bl"));
            assertEquals("Android", hb.getJSONObject("dv").getString("os"));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(80, 20)), levels);
    }

    @Test
    public void failedUploadKeepsTheRecords() {
        Config.getInstance(context).settings.sqmConnectionQualityUrl = StubServer.BASE + "/nothing-here";
        new DemeterRecorder(true, context).createRecordFile(context, DemeterManager.TYPE_HEARTBEAT, heartbeat(50));

        new DemeterUploader(context).uploadRecords(DemeterConstants.RECORD_DIR, DemeterConstants.RECORD_SUBDIR);

        assertEquals(1, queue().list().length);
    }

    @Test
    public void recordsAreNotStoredWhenSavingIsOff() {
        new DemeterRecorder(false, context).createRecordFile(context, DemeterManager.TYPE_HEARTBEAT, heartbeat(50));
        assertTrue(queue().list().length == 0);
    }
}
