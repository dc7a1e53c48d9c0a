/*
 * Receives the outcome of a test's singleTest run, cancelling the periodic UI update task first in
 * both cases. On success it reports a final sample unless the test was cancelled, then signals
 * completion. On error it passes the failure to the test's handleError, which notifies the
 * listener.
 */
package app.scan;

import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class TestSubscriber implements Observer<Boolean> {
    public final SpeedTest test;

    public TestSubscriber(SpeedTest speedTest) {
        this.test = speedTest;
    }

    @Override
    public void onSubscribe(@NonNull Disposable disposable) {
        Log.d(this.test.getTag(), "onSubscribe() called with: d = [" + disposable + "]");
    }

    public void onNext(@NonNull Boolean value) {
        // the result of the single test is not used
    }

    @Override
    public void onError(@NonNull Throwable e) {
        if (this.test.updateFuture != null) {
            this.test.updateFuture.cancel(false);
        }
        Log.d(this.test.getTag(), "onError() called with: e = [" + e + "]");
        this.test.handleError(e);
    }

    @Override
    public void onComplete() {
        Log.d(this.test.getTag(), "onComplete() called");
        if (this.test.updateFuture != null) {
            this.test.updateFuture.cancel(false);
        }
        if (!this.test.cancelled) {
            TestListener testListener = this.test.listener;
            SpeedTest speedTest = this.test;
            // The elapsed time in this final sample is the nominal expectedDuration, not a
            // measured time; the byte count comes from getDownloaded.
            testListener.onMeasurement(new BandwidthSample(speedTest.startTime, speedTest.expectedDuration, this.test.getDownloaded()));
        }
        // A cancelled test still reports FINISHED unless abortOnFinish is also set.
        if (this.test.cancelled && this.test.abortOnFinish) {
            this.test.listener.onComplete(ScanManager.CompletionState.CANCELLED);
        } else {
            this.test.listener.onComplete(ScanManager.CompletionState.FINISHED);
        }
    }
}
