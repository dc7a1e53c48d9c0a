/*
 * Runs and shows a network speed test of ping, download and upload. onResume builds two chart
 * series, four callbacks and the measurement client, then asks the backend for settings. startTest
 * builds a suite from literal JSON plus the callbacks and hands it to the SpeedTestManager, while
 * the simulation functions and TestStepRunner push made-up values through the same callbacks.
 * PingTestCallback and ThroughputTestCallback update the shared gauge, the chart and their result
 * rows, and report into one CombinedTestCallback, which toggles the buttons and marks the
 * suitability icons when a run ends. The static testRunning flag and completedCount counter hold
 * the run state across instances.
 */
package app.account.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.telekom.premiumwifi.R;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.certs.BitrateUnits;
import app.diagnostics.PrefKey;
import app.registration.RegistrationClient;
import app.registration.callback.RegistrationService;
import app.speedtest.ResultMarker;
import app.speedtest.SpeedTestConfiguration;
import app.speedtest.TestCallback;
import app.speedtest.LatencyTestCallback;
import app.speedtest.TestSession;
import app.speedtest.TestType;
import app.speedtest.TransferDirection;
import app.speedtest.TransferListener;
import app.speedtest.sample.Bounds;
import app.speedtest.sample.JitterSample;
import app.speedtest.sample.SpeedSample;
import app.speedtest.sample.ThroughputSample;
import app.units.SpeedUnit;
import sdk.measurement.ErrorInfo;
import sdk.measurement.SpeedTestManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This fragment allows to test the DownloadSpeed, UploadSpeed and Ping between server and the phone.
 */
public class SpeedTestFragment extends Fragment {
    // Connection between SDK and app. It gets the Ping, Uploadspeed and DownloadSpeed
    public RegistrationClient speedTestController = null;
    /**
     * Null until startTest builds it. ThroughputTestCallback.onFinish reads it through
     * getTestSuite and only counts toward ending a run when it is set.
     */
    public SpeedTestConfiguration testSuite = null;
    /**
     * Static, so it is shared by every instance. CombinedTestCallback.onFinish and onError set it
     * back to false.
     */
    public static boolean testRunning;
    /**
     * The view fields below are assigned in SpeedTestScreen.onViewChanged and set back to null in
     * its onDestroyView, so they can only be used between those two points.
     */
    public ArcProgress speedGauge;
    public Button startButton,
            simulateButton;
    public LineChart speedGraph;
    public ConstraintLayout suitedContainer,
            uploadResultLayout,
            downloadResultLayout,
            pingResultLayout;
    /**
     * These are rebuilt on every onResume. The click listeners and startTest read the fields at
     * click time, so a run uses the set from the latest resume.
     */
    public PingTestCallback pingCallback;
    public ThroughputTestCallback uploadCallback;
    public ThroughputTestCallback downloadCallback;
    public CombinedTestCallback combinedCallback;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment SpeedTestFragment.
     */
    public static SpeedTestFragment newInstance() {
        // Returns the SpeedTestScreen subclass, which inflates the layout and assigns the view
        // fields. A bare SpeedTestFragment would leave them null, and onResume would then fail on
        // speedGraph.
        return new SpeedTestScreen();
    }

    /**
     * Runs on every resume, so the chart series, all four callbacks and the measurement client are
     * created afresh each time. Earlier chart entries and stored results are left behind, and the
     * backend settings are requested again.
     */
    @Override
    public void onResume() {
        super.onResume();

        speedGraph.getDescription().setEnabled(false);

        // Hides the labels, axis lines and grid lines on both Y axes and on the X axis, so only
        // the filled curves remain.
        for (AxisBase ax : new AxisBase[] {speedGraph.getAxisLeft(), speedGraph.getAxisRight(), speedGraph.getXAxis() })
        {
            ax.setDrawLabels(false);
            ax.setDrawAxisLine(false);
            ax.setDrawGridLines(false);
        }

        // Upload uses the same color for its line and its fill, while download takes a separate
        // fill color.
        int downloadColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int downloadTextColor = ContextCompat.getColor(getContext(), R.color.colorTertiary);
        int uploadColor = ContextCompat.getColor(getContext(), R.color.textColorHighlight);
        int uploadTextColor = ContextCompat.getColor(getContext(), R.color.textColorHighlight);

        // The series names also become the gauge's bottom text, because
        // ThroughputTestCallback.onProgress copies the series label onto the gauge.
        LineDataSet dataSetUp = createSeries("Upload", uploadColor, uploadTextColor);
        LineDataSet dataSetDown = createSeries("Download", downloadColor, downloadTextColor);

        // The combined callback must exist first, because the ping and throughput callbacks each
        // take it and report their results into it.
        combinedCallback = new CombinedTestCallback(speedGauge, suitedContainer, startButton, simulateButton);
        pingCallback = new PingTestCallback(speedGauge, pingResultLayout, combinedCallback);
        uploadCallback = new ThroughputTestCallback(speedGauge, speedGraph, dataSetUp, uploadResultLayout, combinedCallback);
        downloadCallback = new ThroughputTestCallback(speedGauge, speedGraph, dataSetDown, downloadResultLayout, combinedCallback);

        LineData data = new LineData();

        // Both series are still empty here. calcMinMax runs again on the whole data after every
        // entry that ThroughputTestCallback.onProgress adds.
        data.calcMinMax(dataSetUp);
        data.getDataSets().add(dataSetUp);

        data.calcMinMax(dataSetDown);
        data.getDataSets().add(dataSetDown);

        // The error callback only logs the failure, so onResume carries on afterwards.
        speedTestController = new RegistrationClient(getContext(), "YOUR_SPEEDTEST_APP_ID", PrefKey.SDK_KEY_TKOM_SPEEDTEST.getStringValue(getContext()), err -> {
            Log.e(SpeedTestFragment.class.getCanonicalName(), new StringBuilder().append("Failed to create speed test controller: ").append(err.message).toString());
        }, false);

        // Load the test settings from the backend
        RegistrationClient controller = speedTestController;
        // ConfigListener receives the backend settings. The request runs on RxJava's io scheduler;
        // a failure is turned by onErrorResumeNext into RegistrationService.handleError with this
        // listener, and a success goes to RegistrationService.sendConfig.
        ResultMarker listener = new ConfigListener(SpeedTestFragment.this);
        ((RegistrationService) controller.session.measurementClient).client.apiService.getConfiguration(getString(R.string.speedtest_settings_url)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onErrorResumeNext((io.reactivex.functions.Function<Throwable, io.reactivex.ObservableSource<app.speedtest.network.api.ConfigurationEntry>>) error -> RegistrationService.handleError(listener, error)).subscribe(settings -> RegistrationService.sendConfig(listener, settings));

        // The data is attached only after both series are in it, so the chart starts out with both
        // datasets.
        speedGraph.setData(data);
    }

    /**
     * Each series starts with an empty entry list and draws only a filled line bound to the left
     * axis, with no values, icons, circles or highlight lines. textColor becomes the fill color,
     * and a null fill drawable leaves that plain color fill in place.
     */
    public final LineDataSet createSeries(String name, int lineColor, int textColor) {
        LineDataSet set = new LineDataSet(new ArrayList<>(), name);

        set.setDrawFilled(true);
        set.setDrawIcons(false);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setDrawVerticalHighlightIndicator(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setColor(lineColor);
        set.setFillColor(textColor);
        set.setFillDrawable(null);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        return set;
    }


    /**
     * Builds the suite and starts a real run, or does nothing while testRunning is set. The flag
     * is raised before anything else, so a second click during a run is ignored;
     * CombinedTestCallback.onFinish and onError lower it again.
     */
    public void startTest() {
        // Test start
        if (!testRunning) {
            testRunning = true;
            // The settings are a literal JSON document. Only the ping, download and upload hosts
            // come from string resources, and the udp host reuses the ping host.
            SpeedTestConfiguration.TestConfigList configList = new SpeedTestConfiguration.TestConfigList("{\n"
                    + "  \"nme\": \"speedtestCfg\",\n"
                    + "  \"val\": {\n"
                    + "    \"ping_host\": \"" + getString(R.string.speedtest_ping_host) + "\",\n"
                    + "    \"ping_count\": 10,\n"
                    + "    \"ping_pretest_count\": 0,\n"
                    + "    \"ping_minimal_success_count\": 5,\n"
                    + "    \"ping_time_out\": 10000,\n"
                    + "    \"download_measurement_times\": \"250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725\",\n"
                    + "    \"download_minimum_thread_count\": 4,\n"
                    + "    \"download_maximum_thread_count\": 4,\n"
                    + "    \"download_pretest_duration\": 25000,\n"
                    + "    \"download_connection_timeout\": 11000,\n"
                    + "    \"download_ui_update_interval\": 200,\n"
                    + "    \"download_host\": \"" + getString(R.string.speedtest_download_url) + "\",\n"
                    + "    \"upload_measurement_times\": \"250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725\",\n"
                    + "    \"upload_minimum_thread_count\": 4,\n"
                    + "    \"upload_maximum_thread_count\": 4,\n"
                    + "    \"upload_pretest_duration\": 25000,\n"
                    + "    \"upload_connection_timeout\": 11000,\n"
                    + "    \"upload_ui_update_interval\": 10,\n"
                    + "    \"upload_host\": \"" + getString(R.string.speedtest_upload_url) + "\",\n"
                    + "    \"upload_buffer_size\": 32768,\n"
                    + "    \"udp_host\": \"" + getString(R.string.speedtest_ping_host) + "\",\n"
                    + "    \"udp_port\": 9999,\n"
                    + "    \"udp_packet_count\": 10,\n"
                    + "    \"udp_packet_size\": 512,\n"
                    + "    \"udp_time_out\": 5000,\n"
                    + "    \"flash_test_duration_limit\": 3000,\n"
                    + "    \"flash_test_size_limit\": 300000\n"
                    + "  }\n"
                    + "}");
            // addOrReplace attaches each callback to its test config: pingCallback to the latency
            // test, and each ThroughputTestCallback to the transfer test for its direction.
            configList.addOrReplace(new SpeedTestConfiguration.LatencyConfig(pingCallback));
            configList.addOrReplace(new SpeedTestConfiguration.TransferConfig(downloadCallback, TransferDirection.download));
            configList.addOrReplace(new SpeedTestConfiguration.TransferConfig(uploadCallback, TransferDirection.upload));
            // The suite takes its name and its configs from the list built above.
            testSuite = new SpeedTestConfiguration(configList.name, configList.configs, null);

            // Run all configured tests one after another
            SpeedTestManager manager = speedTestController.session;
            SpeedTestConfiguration suite = testSuite;
            TransferListener listener = combinedCallback;
            // The combined callback becomes the manager's test listener. It is also passed to
            // handleResult below as the TransferListener.
            manager.testListener = combinedCallback;
            // finishListener captures finishedCount, so every result the manager reports reaches
            // handleResult with the same counter, the suite size and the suite. The first
            // startTest call passes the counter's current value, which is 0.
            AtomicInteger finishedCount = new AtomicInteger();
            int size = suite.configs.size();
            // An empty suite is reported through onError, which clears testRunning and re-enables
            // the buttons, so the guard above does not stay stuck.
            if (size == 0) {
                combinedCallback.onError(null, new ErrorInfo("No SpeedTests added to THCCombinedTest"));
            } else {
                manager.finishListener = (result, uuid) -> manager.handleResult(finishedCount, size, suite, listener, result, uuid);
                manager.startTest(suite, manager.finishListener, finishedCount.get());
            }
        }
    }

    /**
     * Static accessor that lets the static ThroughputTestCallback reach testSuite through the
     * fragment returned by CombinedTestCallback.getFragment.
     */
    public static SpeedTestConfiguration getTestSuite(SpeedTestFragment fragment) {
        return fragment.testSuite;
    }


    /* Simulated speed test functions */
    public static void simulateDownload(ThroughputTestCallback cb, TestStepRunner runner, int step) {
        // Simulated download tick. While step is above 0, it reports progress with a random value
        // in [2e7, 3e7) and 1.0 / step, which runs from 1/49 at step 49 up to 1.0 at step 1; step
        // 0 reports the finish instead. The tcpDownload type picks the download icon and caption
        // and files the result under tcpDownload, which CombinedTestCallback.onFinish needs for
        // the suitability icons.
        TestType t = TestType.tcpDownload;
        if (step > 0) {
            double speed = 2e7 + Math.random() * 1e7;
            SpeedSample sample = new SpeedSample(speed, 0, 0, 1.0 / step, null);
            cb.onProgress(new TestSession(null, null, t, 0, null), sample);
        } else {
            double speed = 2e7 + Math.random() * 1e7;
            JitterSample result = new JitterSample(speed, 0, 0, null);
            cb.onFinish(new TestSession(null, null, t, 0, null), result, null);

        }
    }

    /**
     * Follows the same pattern as simulateDownload, with values in [3.5e6, 4.5e6) and type
     * tcpUpload. The upload result plays no part in the suitability checks.
     */
    public static void simulateUpload(ThroughputTestCallback cb, TestStepRunner runner, int step) {
        TestType t = TestType.tcpUpload;
        if (step > 0) {
            double speed = 3.5e6 + Math.random() * 1e6;
            SpeedSample sample = new SpeedSample(speed, 0, 0, 1.0 / step, null);
            cb.onProgress(new TestSession(null, null, t, 0, null), sample);
        } else {
            double speed = 3.5e6 + Math.random() * 1e6;
            JitterSample result = new JitterSample(speed, 0, 0, null);
            cb.onFinish(new TestSession(null, null, t, 0, null), result, null);
        }
    }

    /**
     * Simulated ping tick. The first value counts up with the steps: with delay 50, step 49 gives
     * 2, step 25 gives 50 and step 1 gives 98. The second value is a random whole number in [0,
     * 250). The session is null, and PingTestCallback does not read it.
     */
    public static void simulatePing(PingTestCallback cb, TestStepRunner runner, int step) {
        if (step > 0) {
            int progress = (int) (100.0 / runner.delay * (runner.delay - step));
            int ping = (int) (Math.random() * 250.0);
            cb.onProgress(null, new Bounds(progress, ping, null));
        } else {
            // On the last step the result gets a random value below delay * 250 (12500 for 50
            // ticks), a random jitter in [0, 25) and a random whole-number count in [0, 250).
            long timestamp = (long) (Math.random() * (double) (runner.delay * 250));
            int jitter = (int) (Math.random() * 25.0);
            long count = (int) (Math.random() * 250.0);
            ThroughputSample result = new ThroughputSample(timestamp, count, null, runner.delay, jitter, null);
            cb.onFinish(null, result, null);
        }
    }

    /**
     * Ignores runner and step and ends the simulated run through the combined callback. That
     * callback clears testRunning, shows the results and re-enables the buttons.
     */
    public static void simulateFinish(CombinedTestCallback cb, TestStepRunner runner, int step) {
        cb.onFinish();
    }
    /* End of simulation functions */

    static class TestStepRunner implements Runnable {
        /**
         * delay is the number of ticks and interval the milliseconds between them. Each run
         * decrements remaining and passes the new value to the listener, so delay 3 gives steps 2,
         * 1 and 0. One interval after step 0, the run finds remaining at -1 and posts next.
         */
        public final int interval;
        public final int delay;
        public final TestStepRunner next;
        public final Handler handler;
        public final OnTickListener listener;
        /**
         * Counts down once and is never reset, so a runner is single-use: running it again after
         * it has finished only posts next.
         */
        public final AtomicInteger remaining;

        public TestStepRunner(int delay, int interval, Handler handler,
                              OnTickListener listener, TestStepRunner next) {
            this.delay = delay;
            this.interval = interval;
            this.handler = handler;
            this.listener = listener;
            this.remaining = new AtomicInteger(delay);
            this.next = next;
        }

        @Override
        public void run() {
            if (remaining.decrementAndGet() >= 0) {
                listener.onRun(this, remaining.get());
                // Rescheduling after the listener call means step 0 is followed by one more run,
                // and that run hands over to next.
                handler.postDelayed(this, interval);
            } else if (next != null) {
                // next is posted rather than called, so it starts on its own handler turn. A null
                // next ends the chain.
                handler.post(next);
            }
        }

        /**
         * step is the remaining count after the decrement, going from delay - 1 down to 0.
         */
        interface OnTickListener {
            void onRun(TestStepRunner runner, int step);
        }
    }

    /**
     * Static count of finished throughput tests, shared by every instance.
     * ThroughputTestCallback.onFinish resets it to 0 when it ends a run.
     */
    public static int completedCount = 0;
    /**
     * Non-static inner class, so getFragment can return the enclosing fragment. It collects
     * results from the other callbacks and switches the screen between its running and finished
     * states.
     */
    public final class CombinedTestCallback implements TransferListener {
        public final ArcProgress gauge;
        public final ConstraintLayout resultsLayout;
        public final Button startButton, simulateButton;
        /**
         * Final transfer results by test type, filled by ThroughputTestCallback.onFinish. Entries
         * are replaced rather than cleared between runs that use the same callback.
         */
        public final Map<TestType, JitterSample> resultsByType = new HashMap<>();
        /**
         * Set by PingTestCallback.onFinish. While it is null, onFinish skips the suitability
         * icons.
         */
        public ThroughputSample pingResult;

        public CombinedTestCallback(ArcProgress speedGauge, ConstraintLayout suitedContainer, Button startButton, Button simulateButton) {
            this.gauge = speedGauge;
            this.startButton = startButton;
            this.simulateButton = simulateButton;
            this.resultsLayout = suitedContainer;
        }

        SpeedTestFragment getFragment() {
            return SpeedTestFragment.this;
        }

        /**
         * Ends a run: it clears the flag and swaps the gauge for the results layout. When both a
         * download result and a ping result exist, it also marks each suitability icon as selected
         * or not; otherwise the icons keep their earlier state.
         */
        public void onFinish() {
            testRunning = false;
            gauge.setVisibility(View.INVISIBLE);
            resultsLayout.setVisibility(View.VISIBLE);

            // Margins for multiple conditions:
            Resources res = gauge.getContext().getResources();

            if (resultsByType.containsKey(TestType.tcpDownload) && pingResult != null) {
                // The download result's jitter field is divided by 1000, so 25,000,000 becomes
                // 25,000 before it is compared with the integer thresholds.
                double dnSpeed = resultsByType.get(TestType.tcpDownload).jitter / 1000.0;
                // VoIP needs the speed above and the timestamp below their thresholds, and games
                // also need the count below its threshold. Music and HD video check speed and
                // count, while web and cloud further down depend on speed alone.
                boolean suitedVoIP =
                        dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_voip) &&
                                pingResult.timestamp < res.getInteger(R.integer.speed_suited_threshold_pi_voip);
                boolean suitedGames =
                        dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_games) &&
                                pingResult.timestamp < res.getInteger(R.integer.speed_suited_threshold_pi_games) &&
                                pingResult.count < res.getInteger(R.integer.speed_suited_threshold_pl_games);
                boolean suitedMusic =
                        dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_music) &&
                                pingResult.count < res.getInteger(R.integer.speed_suited_threshold_pl_music);
                boolean suitedVideoHD =
                        dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_video) &&
                                pingResult.count < res.getInteger(R.integer.speed_suited_threshold_pl_video);

                resultsLayout.findViewById(R.id.speed_suited_web).setSelected(dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_surf));
                resultsLayout.findViewById(R.id.speed_suited_music).setSelected(suitedMusic);
                resultsLayout.findViewById(R.id.speed_suited_cloud).setSelected(dnSpeed > res.getInteger(R.integer.speed_suited_threshold_dl_cloud));
                resultsLayout.findViewById(R.id.speed_suited_games).setSelected(suitedGames);
                resultsLayout.findViewById(R.id.speed_suited_voip).setSelected(suitedVoIP);
                resultsLayout.findViewById(R.id.speed_suited_video).setSelected(suitedVideoHD);
            }

            // The buttons are re-enabled in every case, even when the suitability block is
            // skipped.
            startButton.setEnabled(true);
            simulateButton.setEnabled(true);
        }

        /**
         * SimulateClickListener calls this with a null session, which is not read here. It only
         * changes the views and leaves testRunning to startTest and the end handlers.
         */
        public void onTestStarted(TestSession session) {
            startButton.setEnabled(false);
            simulateButton.setEnabled(false);
            gauge.setVisibility(View.VISIBLE);
            resultsLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onError(TestSession session, ErrorInfo error) {
            // The run ends as in onFinish, so another test can be started.
            Log.e(CombinedTestCallback.class.getCanonicalName(), "Failed to run combined test");
            // Unlike onFinish, this leaves the gauge and the results layout as they are.
            testRunning = false;
            startButton.setEnabled(true);
            simulateButton.setEnabled(true);
        }
    }

    /**
     * Static nested class, so it holds no fragment reference and passes the ping result on through
     * combined.
     */
    static final class PingTestCallback implements LatencyTestCallback {
        public final ArcProgress gauge;
        public final int strokeColor;
        public final ConstraintLayout resultLayout;
        public final ProgressBar progressBar;
        public final CombinedTestCallback combined;

        public PingTestCallback(ArcProgress gauge, ConstraintLayout resultLayout, CombinedTestCallback combined) {
            this.gauge = gauge;
            this.resultLayout = resultLayout;
            // Read once at construction, so later ping progress can restore this color after a
            // throughput test has recolored the shared gauge.
            this.strokeColor = gauge.getFinishedStrokeColor();
            this.progressBar = resultLayout.findViewById(R.id.speedtest_result_progress);
            this.combined = combined;

            // The caption is fixed here, unlike the throughput rows, which set theirs on each
            // progress update.
            TextView resultCaption = resultLayout.findViewById(R.id.speedtest_result_caption);
            resultCaption.setText(R.string.speed_caption_ping);
        }

        /**
         * Resets the shared gauge for ping on every sample: a fixed maximum of 350, no decimals,
         * the stored color and the ms suffix. g.max drives the gauge and g.min drives the row's
         * progress bar.
         */
        public void onProgress(TestSession session, Bounds g) {
            gauge.setMax(350);
            gauge.setProgressFloating(0);
            gauge.setTextColor(strokeColor);
            gauge.setFinishedStrokeColor(strokeColor);
            gauge.setBottomText("Ping");
            gauge.setProgress(g.max);
            gauge.setSuffixText(" ms");
            progressBar.setProgress(g.min);
        }

        public void onFinish(TestSession session, ThroughputSample result, ErrorInfo error) {
            TextView resultValue = resultLayout.findViewById(R.id.speedtest_result_value);
            resultValue.setText(String.format("%d ms", result.timestamp));
            resultValue.setSelected(true);
            // Storing the result enables the suitability checks in combined.onFinish. Ping never
            // touches completedCount, so it cannot end the run by itself.
            combined.pingResult = result;
        }

        /**
         * Only logs. combined is not told, and pingResult keeps whatever value it had.
         */
        @Override
        public void onError(TestSession session, ErrorInfo error) {
            Log.e(PingTestCallback.class.getCanonicalName(),
                    "Failed to run Ping test: " + error);
        }
    }

    /**
     * Static nested class with one instance per direction. Each instance owns its chart series,
     * result row, peak speed and unit, while the gauge and the chart are shared by both.
     */
    static final class ThroughputTestCallback implements TestCallback {
        public final ArcProgress gauge;
        public final LineChart chart;
        public final ILineDataSet series;
        public final ConstraintLayout resultLayout;
        public final ProgressBar progressBar;
        public final ImageView icon;
        public final CombinedTestCallback combined;
        /**
         * Highest downloadRate this instance has seen. It only grows until onResume creates a new
         * callback.
         */
        public double peakSpeed = 0;
        /**
         * Chosen in onProgress and reused by onFinish to format the final value. It stays NONE if
         * no progress arrived.
         */
        public SpeedUnit unit = SpeedUnit.NONE;

        public ThroughputTestCallback(ArcProgress speedGauge, LineChart lineChart,
                                      ILineDataSet series,
                                      ConstraintLayout resultLayout,
                                      CombinedTestCallback combined) {
            this.gauge = speedGauge;
            this.chart = lineChart;
            this.series = series;
            this.resultLayout = resultLayout;
            this.icon = resultLayout.findViewById(R.id.speedtest_result_icon);
            this.progressBar = resultLayout.findViewById(R.id.speedtest_result_progress);
            this.combined = combined;
        }

        public void onFinish(TestSession session, JitterSample result, ErrorInfo error) {
            TextView resultValue = resultLayout.findViewById(R.id.speedtest_result_value);
            // The speed is divided by 10 to the unit's exponent. With exponent 6, 25,400,000
            // becomes 25.4, and the pattern prints it with up to two decimals followed by the unit
            // suffix.
            double speed = result.jitter, unitSpeed = Math.pow(10.0, unit.exponent);
            DecimalFormat format = new DecimalFormat("#,##0.## " + unit.suffix + "Bit/s");
            resultValue.setText(format.format(speed / unitSpeed));
            resultValue.setSelected(true);
            // The result is keyed by the session's type, so session must be non-null here; the
            // simulated runs pass one.
            combined.resultsByType.put(session.type, result);
            completedCount++;
            // With ping, download and upload configured, size - 1 is 2, so the run ends after both
            // transfer tests finish. A simulated run has no suite; simulateFinish ends it.
            SpeedTestConfiguration suite = getTestSuite(combined.getFragment());
            if (suite != null && completedCount == (suite.configs.size() - 1)) {
                // Reset before onFinish, so counting starts again from 0 for the next run.
                completedCount = 0;
                combined.onFinish();
            }
        }

        /**
         * On each sample it sets the icon and caption for the test type, then recolors and
         * relabels the shared gauge with this series' color and label. It moves the row's progress
         * bar by uploadRate, rescales the gauge and appends the rate to the chart.
         */
        public void onProgress(TestSession session, SpeedSample sample) {
            int iconId, captionId;

            switch (session.type) {
                case tcpUpload:
                    iconId = R.drawable.ic_upload;
                    captionId = R.string.speed_caption_up;
                    break;
                case tcpDownload:
                    iconId = R.drawable.ic_download;
                    captionId = R.string.speed_caption_down;
                    break;
                default:
                    // Any other test type falls back to the timer icon and the generic caption.
                    iconId = R.drawable.ic_timer;
                    captionId = R.string.speed_caption;
            }

            // Set text and colors for current step
            icon.setImageDrawable(ContextCompat.getDrawable(chart.getContext(), iconId));
            TextView resultCaption = resultLayout.findViewById(R.id.speedtest_result_caption);
            resultCaption.setText(captionId);
            gauge.setFinishedStrokeColor(((BaseDataSet) series).getColor());
            gauge.setTextColor(((BaseDataSet) series).getColor());
            gauge.setBottomText(((BaseDataSet) series).getLabel());
            gauge.setProgressFloating(2);
            progressBar.setProgress((int) sample.uploadRate);

            peakSpeed = Math.max(peakSpeed, sample.downloadRate);
            // Update units if needed
            int unitIndex = (int) Math.max(0.0, (Math.log10(peakSpeed) / 3.0));
            SpeedUnit[] units = SpeedUnit.values();
            unit = units[(unitIndex >= units.length) ? 0 : unitIndex];
            double speed = BitrateUnits.toUnit(sample.downloadRate, unit);

            // Add an additional 10%
            double scaledPeak = BitrateUnits.toUnit(peakSpeed, unit) * 1.1;

            // The maximum is truncated to an int: a peak of 25.0 in the current unit gives 27.5
            // and so a maximum of 27.
            gauge.setMax((int) scaledPeak);
            gauge.setSuffixText(" " + unit.suffix + "Bit/s");
            gauge.setProgress((float) speed);

            // Update the chart in the holder
            ((LineDataSet) series).addEntry(new Entry(((LineDataSet) series).getEntryCount(), (float) sample.downloadRate));
            // The min and max are recalculated across both series before the chart is notified and
            // redrawn.
            chart.getData().calcMinMax();
            chart.notifyDataSetChanged();
            chart.invalidate();
        }

        /**
         * Only logs, with the same text for both directions. Nothing here clears testRunning or
         * re-enables the buttons.
         */
        public void onError(TestSession session, ErrorInfo error) {
            Log.e(ThroughputTestCallback.class.getCanonicalName(),
                    "Failed to run download test");
        }
    }
}
