package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scan.config.TcpConfiguration;
import app.speedtest.SpeedTestConfigFactory;
import app.speedtest.TestType;
import app.speedtest.listener.SpeedTestListener;
import stubs.server.StubServer;

/** The speed test engine against the speed test server stand-in. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class ScanManagerTest {

    static class Result implements SpeedTestListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        volatile List<BandwidthSample> samples;
        volatile double speed;
        volatile ScanManager.TestType type;
        volatile Integer threads;
        volatile ScanManager.CompletionState state;
        volatile Throwable error;

        @Override
        public void onDataUpdate(BandwidthSample sample, double bitsRate, ScanManager.TestType testType, Integer percentageDone) {
        }

        @Override
        public void onUiProgress(int p) {
            progress.add(p);
        }

        @Override
        public void onComplete(List<BandwidthSample> s, double bitsRate, ScanManager.TestType testType, Integer currentThreads, ScanManager.CompletionState completionState) {
            samples = s;
            speed = bitsRate;
            type = testType;
            threads = currentThreads;
            state = completionState;
            done.countDown();
        }

        @Override
        public void onError(Throwable t) {
            error = t;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // the engine reads Robolectric's clock, its timers run on real time: keep the two
            // close while waiting
            for (int i = 0; i < 1500; i++) {
                if (done.await(20, TimeUnit.MILLISECONDS)) {
                    return this;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
            throw new AssertionError("speed test did not end");
        }
    }

    static TcpConfiguration config(String path, int min, int max, long pretest, int[] times, Result listener) {
        TcpConfiguration.Builder b = new TcpConfiguration.Builder(StubServer.BASE + path);
        b.minThreads = min;
        b.maxThreads = max;
        b.pretestTimeout = pretest;
        b.connectionTimeout = 5000;
        b.measurementTimes = times;
        b.uiUpdateInterval = 50;
        b.totalSize = 350;
        b.timeLimit = Long.MAX_VALUE;
        b.listener = listener;
        return b.build();
    }

    @Before
    public void setUp() {
        StubServer.start();
    }

    @Test
    public void flashUploadSendsUntilTheTimeIsUp() throws Exception {
        Result r = new Result();
        new ScanManager().startFlashUpload(null, config("/speedtest/upload", 2, 2, 0, new int[]{350}, r));
        r.await();
        assertEquals(null, r.error);
        assertEquals(ScanManager.CompletionState.FINISHED, r.state);
        assertEquals(ScanManager.TestType.UPLOAD, r.type);
        long bytes = 0;
        for (BandwidthSample s : r.samples) {
            bytes = Math.max(bytes, s.size);
        }
        assertTrue(bytes > 0);
    }

    @Test
    public void flashStepsOfTheServerSettingsFollowItsDuration() {
        String json = "{\"nme\":\"cfg-flash\",\"val\":{\"flash_test_duration_limit\":\"300\"}}";
        TcpConfiguration config = (TcpConfiguration) new SpeedTestConfigFactory(json, TestType.flashDownload, null).getConfiguration();
        // startFlashDownload measures at these steps; the transfer stops after the last one
        assertArrayEquals(new int[]{100, 200, 300}, new ScanManager().buildStepSizes(config.totalSize));
    }

    @Test
    public void downloadProbesThreadCountsBeforeTheRealTest() throws Exception {
        Result r = new Result();
        new ScanManager().startDownload(null, config("/speedtest/download?bytes=60000000", 1, 2, 600, new int[]{200, 400}, r));
        r.await();
        assertEquals(null, r.error);
        assertEquals(ScanManager.CompletionState.FINISHED, r.state);
        int threads = r.threads;
        assertTrue(threads == 1 || threads == 2);
        // one sample per measurement time
        assertEquals(2, r.samples.size());
    }

    @Test
    public void errorReachesListenerOnlyWhenEveryThreadFailed() throws Exception {
        Result r = new Result();
        // nothing listens on port 9 of the loopback address
        TcpConfiguration.Builder b = new TcpConfiguration.Builder("http://127.0.0.1:9/none");
        b.minThreads = 2;
        b.maxThreads = 2;
        b.connectionTimeout = 2000;
        b.measurementTimes = new int[]{300};
        b.uiUpdateInterval = 50;
        b.totalSize = 350;
        b.timeLimit = Long.MAX_VALUE;
        b.listener = r;
        new ScanManager().startFlashDownload(null, b.build());
        r.await();
        assertNotNull(r.error);
        assertEquals(null, r.state);
    }

    @Test
    public void stepSizesAndPingAverageRules() {
        assertEquals("[100, 200, 300]", java.util.Arrays.toString(new ScanManager().buildStepSizes(350)));
        assertEquals(0, new ScanManager().buildStepSizes(100).length);
        List<PingSample> pings = new ArrayList<>();
        pings.add(new PingSample(0, 10, 10, 64));
        pings.add(app.ping.PingTester.failure);
        pings.add(new PingSample(0, 11, 11, 64));
        assertEquals(11, app.ping.PingTester.getPingAverage(pings, 2));
        assertEquals(-1, app.ping.PingTester.getPingAverage(pings, 3));
    }
}
