package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratetro.telekom.android.smartconnector.App;
import com.dratetro.telekom.android.smartconnector.activities.MainActivity;
import com.github.mikephil.charting.data.LineDataSet;
import com.telekom.premiumwifi.R;

import com.dratetro.telekom.android.smartconnector.TestWait;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.diagnostics.PrefKey;
import sdk.measurement.ErrorInfo;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestWait.freshProcess();
        StubServer.start();
        PrefKey.GTC_CONFIRMED.setValue(app, true);
        SpeedTestFragment.testRunning = false;
        SpeedTestFragment.completedCount = 0;
    }

    private SpeedTestFragment openSpeedTest() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("Fragment", MainActivity.Section.SPEEDTEST.ordinal());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SpeedTestFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String value(View resultLayout) {
        return ((TextView) resultLayout.findViewById(R.id.speedtest_result_value)).getText().toString();
    }

    @Test
    public void simulateRunsPingDownloadUploadAndShowsWhatTheSpeedSuits() {
        SpeedTestFragment f = openSpeedTest();
        assertEquals(View.INVISIBLE, f.suitedContainer.getVisibility());

        f.simulateButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // a run is going: both buttons are off, the gauge shows the download
        assertFalse(f.startButton.isEnabled());
        assertFalse(f.simulateButton.isEnabled());
        assertEquals(View.VISIBLE, f.speedGauge.getVisibility());
        assertTrue(value(f.pingResultLayout), value(f.pingResultLayout).endsWith(" ms"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // simulated download 20-30 Mbit/s, upload 3.5-4.5 Mbit/s
        assertTrue(value(f.downloadResultLayout), value(f.downloadResultLayout).endsWith(" MBit/s"));
        assertTrue(value(f.uploadResultLayout), value(f.uploadResultLayout).endsWith(" MBit/s"));
        LineDataSet down = (LineDataSet) f.speedGraph.getData().getDataSets().get(1);
        assertEquals(49, down.getEntryCount());

        assertTrue(f.startButton.isEnabled());
        assertTrue(f.simulateButton.isEnabled());
        assertEquals(View.INVISIBLE, f.speedGauge.getVisibility());
        assertEquals(View.VISIBLE, f.suitedContainer.getVisibility());
        // web (over 1 Mbit/s) and cloud (over 10 Mbit/s) depend on the download speed alone
        assertTrue(f.suitedContainer.findViewById(R.id.speed_suited_web).isSelected());
        assertTrue(f.suitedContainer.findViewById(R.id.speed_suited_cloud).isSelected());
    }

    @Test
    public void startMeasuresAgainstTheConfiguredTestServersAndShowsTheResults() throws Exception {
        SpeedTestFragment f = openSpeedTest();
        f.startButton.performClick();
        assertTrue(SpeedTestFragment.testRunning);
        app.speedtest.SpeedTestConfiguration suite = f.testSuite;
        // ping, download and upload, each reaching the stand-in test server through the settings
        assertEquals(3, suite.configs.size());
        assertTrue(suite.testConfiguration.contains("\"download_host\": \"" + app.getString(R.string.speedtest_download_url) + "\""));
        assertTrue(suite.testConfiguration.contains("\"upload_host\": \"" + app.getString(R.string.speedtest_upload_url) + "\""));
        assertTrue(suite.testConfiguration.contains("\"ping_host\": \"" + app.getString(R.string.speedtest_ping_host) + "\""));
        // a second tap while running starts nothing new
        f.startButton.performClick();
        assertSame(suite, f.testSuite);

        // 10 pings, then download and upload of about 7 s each (the built-in measurement times)
        assertTrue(TestWait.until(() -> !SpeedTestFragment.testRunning, 60000));
        assertTrue(value(f.pingResultLayout), value(f.pingResultLayout).matches("\\d+ ms"));
        assertTrue(value(f.downloadResultLayout), value(f.downloadResultLayout).matches("[\\d,.]+ [kMGT]Bit/s"));
        assertTrue(value(f.uploadResultLayout), value(f.uploadResultLayout).matches("[\\d,.]+ [kMGT]Bit/s"));
        // the chart shows both transfers as they went
        assertTrue(((LineDataSet) f.speedGraph.getData().getDataSets().get(0)).getEntryCount() > 10);
        assertTrue(((LineDataSet) f.speedGraph.getData().getDataSets().get(1)).getEntryCount() > 10);
        assertEquals(View.INVISIBLE, f.speedGauge.getVisibility());
        assertEquals(View.VISIBLE, f.suitedContainer.getVisibility());
        assertTrue(f.suitedContainer.findViewById(R.id.speed_suited_web).isSelected());
        assertTrue(f.startButton.isEnabled());
    }

    @Test
    public void anErrorOfTheCombinedTestEndsTheRunSoAnotherCanStart() {
        SpeedTestFragment f = openSpeedTest();
        SpeedTestFragment.testRunning = true;
        f.combinedCallback.onTestStarted(null);
        f.combinedCallback.onError(null, new ErrorInfo("No SpeedTests added to THCCombinedTest"));
        assertFalse(SpeedTestFragment.testRunning);
        assertTrue(f.startButton.isEnabled());
        assertTrue(f.simulateButton.isEnabled());
    }
}
