package app.scan;

import android.net.Network;
import android.util.Log;

import androidx.annotation.NonNull;

import app.scan.config.TcpConfiguration;
import app.sqm2.ClientUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Cancellable;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Represents a HTTP Speed test, which is consisting of a time interval and a set of measurement
 * breakpoints
 */
public abstract class SpeedTest implements Cancellable {
    //Intervals of the test
    public int[] intervals;
    public final int bufferSize;
    //Url to connect to
    public final String name;
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public volatile ScheduledFuture<?> nextFuture;
    public volatile int stepIndex = 0;
    public volatile long startTime = 0;
    /**
     * The actual amount of data send or received
     */
    public volatile long bytesCounter = 0;
    /**
     * Reported amount of data send/receieved
     */
    public volatile long altBytesCounter = 0;
    /**
     * Flag for telling the test to use altBytesCounter instead of bytesCounter
     */
    public boolean useAltCounter = false;
    public int timeoutMillis;
    public final TestListener listener;
    public final int expectedDuration;
    /**
     * Flag if the test has been canceled by calling cancel()
     */
    public boolean cancelled = false;
    /**
     * Flag if the test should abort or return regularly when finished
     */
    public boolean abortOnFinish = false;
    /**
     * Flag set to true if the test ran into an error
     */
    public boolean failed = false;
    public Runnable updateTask;
    public ScheduledFuture<?> updateFuture;

    /**
     * Creates a new HTTP Speed Test with special intervals
     *
     * @param intervals Interval set to test, or null to use the intervals of the configuration
     */
    public SpeedTest(TcpConfiguration configuration, TestListener listener, int[] intervals) {
        this.timeoutMillis = configuration.timeout;
        this.name = configuration.url;
        this.intervals = intervals != null ? intervals : configuration.measurementTimes;
        this.bufferSize = configuration.uiUpdateInterval;
        this.listener = listener;
        // The test is considered over once this many milliseconds have passed since startTime.
        this.expectedDuration = ClientUtil.getLastElement(this.intervals);
    }

    public void reportUiUpdate() {
        // Calling cancel() again also stops the scheduled UI update.
        if (cancelled) {
            cancel();
        }

        long received = getDownloaded();

        // Once singleTest() has failed, no further UI samples are sent.
        if (!this.failed) {
            listener.onUiUpdate(new BandwidthSample(this.startTime, System.currentTimeMillis() - this.startTime, received));
            Log.i(getTag(), this.toString() + " [" + (System.currentTimeMillis() - this.startTime) + ", " + received + "]");
        }
    }

    public void handleError(Throwable error) {
        Log.i(getTag(), "handleError() called with: ex = [" + error + "]");
        if (nextFuture != null) {
            nextFuture.cancel(false);
        }
        if (updateFuture != null) {
            updateFuture.cancel(false);
        }
        listener.onError(error);
    }

    /**
     * Signals that the test is ready and waits for the all other threads to be ready.
     *
     * @param latch The latch that all the tests are waiting for
     * @throws InterruptedException ie
     */
    public void startAfterLatch(CountDownLatch latch) throws InterruptedException {
        // Counts this test in first, then waits for the others. After timeoutMillis it proceeds
        // even if they are not all ready.
        latch.countDown();
        latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        // The clock starts only after the wait, so the wait is not counted as test time.
        this.startTime = System.currentTimeMillis();

        this.listener.onStart(this);
    }

    /**
     * Checks if all steps were done and reports new data.
     */
    public final void onIntervalElapsed() {
        this.stepIndex++;
        long elapsedMs = System.currentTimeMillis() - this.startTime;
        long totalSize = getDownloaded();

        listener.onMeasurement(new BandwidthSample(this.startTime, elapsedMs, totalSize));

        Log.i(getTag(), this.toString() + " [" + elapsedMs + ", " + totalSize + "]");

        // Delays are computed from startTime, so lateness does not accumulate. With intervals
        // {1000, 2000, 3000} and a first call at 1005 ms, the next runs after 995 ms. The last
        // entry is never scheduled here, and a negative delay runs at once.
        if (this.stepIndex < intervals.length - 1) {
            long nextStepTime = intervals[this.stepIndex] - elapsedMs;
            nextFuture = scheduler.schedule(updateTask, nextStepTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the test on the given network once all tests have reached the latch.
     */
    public void start(Network network, CountDownLatch latch) {
        Log.d(getTag(), "start() called");
        if (this.expectedDuration <= 0) {
            handleError(new IllegalStateException("Cannot call start on test without duration"));
            return;
        }

        // Without a scheduler this runs singleTest() on the calling thread and returns only when
        // it ends.
        Observable.fromCallable(() -> singleTest(network, latch)).subscribe(new TestSubscriber(this));
    }

    public abstract boolean singleTest(Network network, CountDownLatch latch) throws IOException, InterruptedException;

    /**
     * Cancels the test, ends on the next call of isStopped()
     */
    public void cancel() {
        // cancel(false) does not interrupt a running update. The log shows whether cancelling
        // succeeded.
        cancelled = true;
        if (updateFuture != null) {
            String TAG = getTag();
            StringBuilder r = new StringBuilder();
            r.append("CANCEL:");
            r.append(updateFuture);
            r.append(" -> ");
            r.append(updateFuture.cancel(false));
            Log.d(TAG, r.toString());
        }
    }

    public abstract String getTag();

    public boolean isStopped() {
        long testTime = System.currentTimeMillis() - this.startTime;

        // Before startAfterLatch() sets startTime, it is 0, so the elapsed time is huge and this
        // already reports true.
        return this.cancelled ||
                (testTime > this.expectedDuration);
    }

    public long getBytesPerSecond() {
        long testTime = System.currentTimeMillis() - this.startTime;
        long totalSize = getDownloaded();
        double timeS = testTime / 1000.0;
        // 5,000,000 bytes in 2000 ms gives 2,500,000. At zero elapsed the quotient is infinite and
        // Math.round returns Long.MAX_VALUE.
        return Math.round(totalSize / timeS);
    }

    public long getDownloaded() {
        // The reported counter is used as soon as it is positive.
        return (this.altBytesCounter > 0 ? this.altBytesCounter : this.bytesCounter);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    }
}
