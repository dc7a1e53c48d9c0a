/*
 * Relays events from a running TCP throughput test to a TestCallback and records them in a
 * TcpTestRecord. Each handler first checks that the test's id is still in the manager's registry;
 * once it is gone, data updates are dropped and progress reports a zero sample. Completion, error
 * and progress are posted to the main looper, while onDataUpdate runs on the calling thread.
 * Completion and error remove the registry entry keyed by taskKey.
 */
package app.speedtest;

import android.os.Handler;
import android.os.Looper;


import app.scan.BandwidthSample;
import app.scan.ScanManager;

import app.speedtest.listener.SpeedTestListener;
import net.dalvetix.result.TcpTestRecord;
import app.speedtest.sample.JitterSample;
import app.speedtest.sample.SpeedSample;

import sdk.measurement.ErrorInfo;

import java.util.List;

public class TestCompletionListener implements SpeedTestListener {

    public final TestSession task;
    public final String taskKey;
    public final SpeedTestManager manager;
    public final TestCallback listener;
    public final TcpTestRecord dataSource;
    /**
     * Receives a built result only when the test ends in the FINISHED state.
     */
    public final sdk.measurement.SpeedTestManager.FinishListener finishHandler;

    public TestCompletionListener(SpeedTestManager manager, TestSession task, TestCallback listener, TcpTestRecord dataSource,
                                  sdk.measurement.SpeedTestManager.FinishListener finishHandler, String taskKey) {
        this.manager = manager;
        this.task = task;
        this.listener = listener;
        this.dataSource = dataSource;
        this.finishHandler = finishHandler;
        this.taskKey = taskKey;
    }

    @Override
    public void onDataUpdate(BandwidthSample packet, double instantThroughput, ScanManager.TestType testType, Integer index) {
        // Not posted: the sample is merged into dataSource on the caller's thread, and skipped
        // once the test has left the registry.
        if (SpeedTestManager.getTests(manager).containsKey(task.id)) dataSource.updateData(packet, instantThroughput);
    }

    @Override
    public void onComplete(List<BandwidthSample> packetBuffer, double finalPing, ScanManager.TestType testType, Integer systemApi, ScanManager.CompletionState state) {
        // The registry check runs inside the posted task, so a test removed between this callback
        // and the main-thread run is still skipped.
        Handler h2 = new Handler(Looper.getMainLooper());
        h2.post(() -> {
            if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
                // Final samples are merged first so lastNetworkSpeed, bytesCounter and samples include
                // them; lastNetworkSpeed is divided by 8.0, for example 80.0 gives 10.0.
                dataSource.updateData(packetBuffer, finalPing);
                // The CompletionState name is wrapped in ErrorInfo even for FINISHED, so callers
                // read the end state from it.
                listener.onFinish(task,
                        new JitterSample(
                                dataSource.lastNetworkSpeed / 8.0,
                                task.getDuration(System.currentTimeMillis()),
                                dataSource.bytesCounter,
                                dataSource.samples),
                        new ErrorInfo(state.name()));
                // Other completion states still reach listener.onFinish but produce no result for
                // finishHandler.
                if(state == ScanManager.CompletionState.FINISHED)
                    finishHandler.onFinish(SpeedTestManager.buildResultFor(manager, task, dataSource), dataSource.name);
                SpeedTestManager.getTests(manager).remove(taskKey);
            }
        });
    }

    @Override
    public void onError(Throwable reason) {
        Handler h2 = new Handler(Looper.getMainLooper());
        h2.post(() -> {
            if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
                // Only the throwable's message is passed on, and getMessage may return null.
                listener.onError(task, new ErrorInfo(reason.getMessage()));
                SpeedTestManager.getTests(manager).remove(taskKey);
            }
        });
    }

    @Override
    public void onUiProgress(int progress) {
        Handler h2 = new Handler(Looper.getMainLooper());
        // An unregistered test still gets a progress callback, with an all-zero sample and a null
        // last field, rather than none.
        h2.post(() ->
                listener.onProgress(task, SpeedTestManager.getTests(manager).containsKey(task.id)
                        ? dataSource.getTransferProgress(progress)
                        : new SpeedSample(0.0d, 0L, 0L, 0.0d, null))
        );
    }
}
