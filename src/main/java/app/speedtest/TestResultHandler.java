/*
 * Handles a ping latency test's events for a LatencyTestCallback and accumulates them in a
 * LatencyTestRecord. onError is posted to the main looper. reportProgress and reportFinal run on
 * the caller's thread and use the task, buffer and callbacks passed as arguments rather than the
 * fields. Every path acts only while the task's id is in the manager's registry, and onError and
 * reportFinal remove that id when done.
 */
package app.speedtest;

import android.os.Handler;
import android.os.Looper;


import app.scan.PingSample;

import app.speedtest.listener.PingListener;
import net.dalvetix.result.LatencyTestRecord;
import app.speedtest.sample.Bounds;
import app.speedtest.sample.ThroughputSample;

import sdk.measurement.ErrorInfo;

import java.util.List;

public class TestResultHandler implements PingListener {
    public final LatencyTestRecord dataBuffer;
    public final TestSession task;
    public final LatencyTestCallback listener;
    public final SpeedTestManager manager;
    public final sdk.measurement.SpeedTestManager.FinishListener finishHandler;

    public TestResultHandler(SpeedTestManager manager, TestSession task, LatencyTestRecord dataBuffer, LatencyTestCallback listener,
                             sdk.measurement.SpeedTestManager.FinishListener finishHandler) {
        this.manager = manager;
        this.task = task;
        this.dataBuffer = dataBuffer;
        this.listener = listener;
        this.finishHandler = finishHandler;
    }

    @Override
    public void onError(Throwable reason) {
        Handler h2 = new Handler(Looper.getMainLooper());
        h2.post(() -> {
            if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
                listener.onError(task, new ErrorInfo(reason.getMessage()));
                SpeedTestManager.getTests(manager).remove(task.id);
            }
        });
    }

    /**
     * Runs on the caller's thread, not the main looper; listener gets onProgress directly.
     */
    public void reportProgress(TestSession task, LatencyTestRecord dataBuffer, int successCount, PingSample latency, LatencyTestCallback listener) {
        if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
            // The successCount argument is written to timeoutCount and the sample value to
            // successCount, and Bounds is built from those two fields in that order.
            dataBuffer.timeoutCount = successCount;
            dataBuffer.successCount = latency.value;
            listener.onProgress(task, new Bounds(
                    dataBuffer.timeoutCount,
                    dataBuffer.successCount,
                    null
            ));
        }
    }

    /**
     * finishHandler is called whenever the test is still registered; no completion state is
     * checked.
     */
    public void reportFinal(TestSession task, LatencyTestRecord dataBuffer, List<PingSample> pingResult, int pings, LatencyTestCallback listener, sdk.measurement.SpeedTestManager.FinishListener finishHandler) {
        if (SpeedTestManager.getTests(manager).containsKey(task.id)) {
            dataBuffer.pingCount = pings;
            // pretestCount is the number of samples actually received, which can differ from
            // pings.
            dataBuffer.pretestCount = pingResult.size();
            for (PingSample ping : pingResult) {
                // A -1 value increments sampleCount from whatever it held but is still appended to
                // latencies and sampleIndexes. For example, samples 12, -1, 15 give pretestCount
                // 3, one increment of sampleCount, and latencies 12, -1, 15.
                if (ping.value == -1)
                    dataBuffer.sampleCount++;
                dataBuffer.latencies.add((long) ping.value);
                dataBuffer.sampleIndexes.add(ping.value);
            }
            listener.onFinish(task, new ThroughputSample(task.getDuration(System.currentTimeMillis()),
                    dataBuffer.pingCount,
                    dataBuffer.latencies,
                    dataBuffer.pretestCount,
                    dataBuffer.sampleCount,
                    null), null);
            // Runs after listener.onFinish on the same thread, and the registry entry is removed
            // last.
            finishHandler.onFinish(SpeedTestManager.buildResultFor(manager, task, dataBuffer), dataBuffer.name);
            SpeedTestManager.getTests(manager).remove(task.id);
        }
    }
}
