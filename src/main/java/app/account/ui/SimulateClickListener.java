/*
 * Starts a simulated speed test when its view is clicked, using the callbacks that the screen
 * built in its latest onResume. It switches the screen to the running layout. It then chains four
 * TestStepRunner instances on one Handler, so ping, download, upload and the final summary run one
 * after another with made-up values.
 */
package app.account.ui;

import android.os.Handler;
import android.view.View;

public class SimulateClickListener implements View.OnClickListener {
        public final SpeedTestScreen screen;

        public SimulateClickListener(SpeedTestScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            SpeedTestFragment.PingTestCallback ping = screen.pingCallback;
            SpeedTestFragment.ThroughputTestCallback upload = screen.uploadCallback,
                    download = screen.downloadCallback;
            SpeedTestFragment.CombinedTestCallback combined = screen.combinedCallback;
            // new Handler() binds to the looper of the thread that handles the click, so every
            // tick runs on that thread.
            Handler handler = new Handler();

            combined.onTestStarted(null);

            // The runners are built back to front because each one takes its successor. Ping runs
            // 50 ticks 150 ms apart, download and upload each run 50 ticks 250 ms apart, and
            // finish runs a single tick.
            SpeedTestFragment.TestStepRunner simFinish = new SpeedTestFragment.TestStepRunner(1, 500, handler, (runner, step) -> SpeedTestFragment.simulateFinish(combined, runner, step), null),
                    simUpload = new SpeedTestFragment.TestStepRunner(50, 250, handler, (runner, step) -> SpeedTestFragment.simulateUpload(upload, runner, step), simFinish),
                    simDownload = new SpeedTestFragment.TestStepRunner(50, 250, handler, (runner, step) -> SpeedTestFragment.simulateDownload(download, runner, step), simUpload),
                    simPing = new SpeedTestFragment.TestStepRunner(50, 150, handler, (runner, step) -> SpeedTestFragment.simulatePing(ping, runner, step), simDownload);

            handler.postDelayed(simPing, 250);
        }
    }
