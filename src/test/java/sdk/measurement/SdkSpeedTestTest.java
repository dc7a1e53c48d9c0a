package sdk.measurement;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.account.ui.SpeedTestFragment;
import app.measurement.db.MeasurementEntry;
import app.scan.config.TcpConfiguration;
import app.speedtest.SpeedTestConfigFactory;
import app.speedtest.SpeedTestConfiguration;
import app.speedtest.TestCallback;
import app.speedtest.TestSession;
import app.speedtest.TestType;
import app.speedtest.TransferDirection;
import app.speedtest.sample.JitterSample;
import app.speedtest.sample.SpeedSample;
import app.registration.RegistrationClient;
import com.dratetro.telekom.android.smartconnector.TestWait;
import com.fendatro.smartconnect.SdkTestState;
import measurement.sensor.ContextHolder;
import measurement.sensor.GeoPointCollector;
import stubs.server.FinderServices;
import stubs.server.StubServer;

/** The SDK speed test: a download against the speed-test stand-in, stored in sdk_data.db and uploaded. */
// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class SdkSpeedTestTest {

    @Test
    public void downloadResultIsStoredWithItsContextAndUploaded() throws Exception {
        SdkTestState.reset();
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        List<String> errors = new CopyOnWriteArrayList<>();
        List<JitterSample> finished = new CopyOnWriteArrayList<>();
        SpeedTestManager manager = new SpeedTestManager(context, false, e -> { });

        TestCallback download = new TestCallback() {
            @Override
            public void onProgress(TestSession session, SpeedSample sample) {
            }

            @Override
            public void onFinish(TestSession session, JitterSample result, ErrorInfo error) {
                finished.add(result);
            }

            @Override
            public void onError(TestSession session, ErrorInfo error) {
                errors.add(String.valueOf(error));
            }
        };
        String json = "{\"nme\":\"cfg-down\",\"val\":{"
                + "\"download_host\":\"" + StubServer.BASE + "/speedtest/download?bytes=4000000\","
                + "\"download_measurement_times\":\"100,200,300,400\","
                + "\"download_minimum_thread_count\":\"1\",\"download_maximum_thread_count\":\"1\","
                + "\"download_ui_update_interval\":\"100\",\"download_connection_timeout\":\"5000\"}}";
        List<SpeedTestConfiguration.TestConfig> configs = new ArrayList<>(Collections.singletonList(
                new SpeedTestConfiguration.TransferConfig(download, TransferDirection.download)));
        SpeedTestConfiguration suite = new SpeedTestConfiguration(json, configs, null);
        // The screen's combined callback, as SpeedTestFragment wires it.
        SpeedTestFragment.CombinedTestCallback combined = new SpeedTestFragment().new CombinedTestCallback(
                new ArcProgress(context), new ConstraintLayout(context), new Button(context), new Button(context));
        manager.testListener = combined;
        AtomicInteger count = new AtomicInteger();
        manager.finishListener = (result, uuid) -> manager.handleResult(count, 1, suite, combined, result, uuid);

        manager.startTest(suite, manager.finishListener, 0);

        List<MeasurementEntry> rows = Collections.emptyList();
        for (int i = 0; i < 400 && rows.isEmpty(); i++) {
            // The engine's timers run on the main looper, whose clock only moves when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
            if (!finished.isEmpty()) {
                rows = manager.repository.findMeasurements().blockingFirst();
            }
        }
        assertEquals(1, finished.size());
        assertTrue(finished.get(0).jitter > 0);
        assertEquals(1, rows.size());
        JSONObject stored = new JSONObject(rows.get(0).data);
        // The result names its configuration endpoint and carries the device's uuid.
        assertEquals("config", stored.getJSONArray("endpoints").getJSONObject(0).getString("host"));
        assertEquals(SpeedTestManager.uuid, stored.getString("serverCity"));
        assertTrue(stored.getJSONObject("serverInfo").getJSONObject("tdn").getInt("dur") > 0);
        assertNotNull(stored.getString("serverName"));
        assertTrue(errors.toString(), errors.isEmpty());

        // A stored entry the backend refuses with 400 counts as handled as well.
        MeasurementEntry refused = new MeasurementEntry();
        refused.data = "[\"not a measurement\"]";
        io.reactivex.Completable.fromAction(() -> ((app.measurement.db.MeasurementRepository) manager.repository.database.getDao())
                .insertAdapter.insert(refused)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingAwait();

        // The next client (the speed test screen makes one on every resume) registers with the
        // backend and uploads what is stored, then deletes what was accepted or refused.
        new RegistrationClient(context, "speedtest-app", "speedtest-secret", e -> errors.add(e.message), false);
        assertTrue(TestWait.until(() -> manager.repository.findMeasurements().blockingFirst().isEmpty(), 20000));
        assertTrue(FinderServices.MEASUREMENTS.contains(rows.get(0).data));
        assertFalse(FinderServices.MEASUREMENTS.contains(refused.data));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void uploadUsesTheUploadThreadCounts() {
        String json = "{\"nme\":\"cfg-up\",\"val\":{"
                + "\"download_minimum_thread_count\":\"1\",\"download_maximum_thread_count\":\"1\","
                + "\"upload_minimum_thread_count\":\"2\",\"upload_maximum_thread_count\":\"3\"}}";
        TcpConfiguration upload = (TcpConfiguration) new SpeedTestConfigFactory(json, TestType.tcpUpload, null).getConfiguration();
        assertEquals(2, upload.minThreads);
        assertEquals(3, upload.maxThreads);
    }

    @Test
    public void aLocationUpdateBuildsItsRecordWithoutFailing() {
        GeoPointCollector collector = new GeoPointCollector(new ContextHolder(RuntimeEnvironment.getApplication()));
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        collector.locationListener.onLocationChanged(location);
    }
}
