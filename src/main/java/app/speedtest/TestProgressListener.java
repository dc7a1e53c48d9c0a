/*
 * Relays a TCP throughput test's engine events to a TestCallback, merges samples into a
 * TcpTestRecord and logs each progress value at verbose level. Handlers act only while the test's
 * id is in the manager's registry. Completion, error and progress are posted to the main looper;
 * data updates are applied on the calling thread. A FINISHED completion also hands a built result
 * and the record's name to finishHandler, and completion and error both remove the entry keyed by
 * taskKey.
 */
package app.speedtest;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;


import app.scan.BandwidthSample;
import app.scan.ScanManager;

import app.speedtest.listener.SpeedTestListener;
import net.dalvetix.result.TcpTestRecord;
import app.speedtest.sample.JitterSample;
import app.speedtest.sample.SpeedSample;

import sdk.measurement.ErrorInfo;

import java.util.List;

public class TestProgressListener implements SpeedTestListener {
    public final SpeedTestManager manager;
    public final TestSession task;
    public final TestCallback listener;
    public final TcpTestRecord dataSource;
    public final sdk.measurement.SpeedTestManager.FinishListener finishHandler;
    public final String taskKey;

    public TestProgressListener(SpeedTestManager manager, TestSession task, TestCallback listener, TcpTestRecord testRecord,
                                sdk.measurement.SpeedTestManager.FinishListener finishHandler, String taskKey) {
        this.manager = manager;
        this.task = task;
        this.listener = listener;
        this.dataSource = testRecord;
        this.finishHandler = finishHandler;
        this.taskKey = taskKey;
    }

    @Override
    public void onUiProgress(int progress) {
        // Logged before posting, so every raw progress value is logged even after the test has
        // been removed.
        Log.v(SpeedTestManager.TAG, Integer.toString(progress));
        Handler h = new Handler(Looper.getMainLooper());
        // Posted to the main thread.
        h.post(() -> listener.onProgress(task,
                SpeedTestManager.getTests(manager).containsKey(task.id) ? dataSource.getTransferProgress(progress) : new SpeedSample(0.0d, 0L, 0L, 0.0d, null)
        ));
    }

    @Override
    public void onDataUpdate(BandwidthSample packet, double instantThroughput, ScanManager.TestType testType, Integer index) {
        // Applied on the caller's thread without posting.
        if (SpeedTestManager.getTests(manager).containsKey(task.id)) dataSource.updateData(packet, instantThroughput);
    }

    @Override
    public void onComplete(List<BandwidthSample> packetBuffer, double finalPing, ScanManager.TestType testType, Integer ptime, ScanManager.CompletionState state) {
        Handler h2 = new Handler(Looper.getMainLooper());
        h2.post(() -> {
            if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
                // The final buffer is merged before lastNetworkSpeed, bytesCounter and samples are
                // read; the speed is then divided by 8.0, so 160.0 becomes 20.0.
                dataSource.updateData(packetBuffer, finalPing);
                listener.onFinish(task, new JitterSample(dataSource.lastNetworkSpeed / 8.0,
                                task.getDuration(System.currentTimeMillis()),
                                dataSource.bytesCounter,
                                dataSource.samples),
                        new ErrorInfo(state.name()));
                // Other completion states still notify the listener but skip finishHandler.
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
                // reason.getMessage() may be null, and that null becomes the ErrorInfo text.
                listener.onError(task, new ErrorInfo(reason.getMessage()));
                SpeedTestManager.getTests(manager).remove(taskKey);
            }
        });
    }
}
