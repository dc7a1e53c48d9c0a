/*
 * Runs several SpeedTest workers in parallel over one Network and merges their per-worker results
 * into one result for the configured listener. run creates threadCount tests from the factory,
 * each with its own ThreadTestListener, and starts each on a new thread sharing one latch. The
 * listeners work through this object's shared atomic counters. onStart starts timing once all
 * workers have started, and onComplete and onError count endings and finish the transfer when
 * every worker has ended. onUiUpdate lets one listener per round run ProgressReporter.
 * notifyComplete averages the workers' measurements index by index into the final samples and
 * speed.
 */
package app.scan;

import android.net.Network;
import android.util.Log;

import app.scan.ScanManager.CompletionState;
import app.scan.ScanManager.TestType;
import app.scan.config.TcpConfiguration;
import app.speedtest.listener.ErrorListener;
import app.speedtest.listener.SpeedTestListener;
import app.sqm2.ClientUtil;

import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static app.scan.ScanManager.CompletionState.CANCELLED;
import static app.scan.ScanManager.CompletionState.FINISHED;
import static app.util.AppHelpers.wrapStringBuilder;

public class MultiThreadTransfer implements Cancellable {
  public static final String TAG = "t";
  public int threadCount = 1;
  public List<SpeedTest> tests = Collections.emptyList();
  public Network network;
  public long startTime;
  /**
   * Set only in cancel; in time-based mode notifyComplete divides it by 100 to get the number of
   * merged samples.
   */
  public long elapsedTime;
  /**
   * Shared round counter for UI updates; each listener compares its own uiUpdates against it so
   * that only one listener per round runs updateTask.
   */
  public AtomicInteger uiCounter = new AtomicInteger(0);
  /**
   * Counts of workers that ended with an error and that finished; when their sum reaches
   * threadCount, the transfer has ended.
   */
  public AtomicInteger errorCount = new AtomicInteger(0);
  public AtomicInteger finishedCount = new AtomicInteger(0);
  public boolean cancelled = false;
  public ScanManager.TestType resultKind;
  public TcpConfiguration config;
  public TestFactory testFactory;
  public Runnable updateTask = new ProgressReporter(this);
  /**
   * Divisor of elapsed milliseconds in ProgressReporter when the transfer is not time-based.
   */
  public int sampleCount;
  public boolean timeBased;
  /**
   * Byte and time limits checked by onMeasurement and used by ProgressReporter for time-based
   * progress.
   */
  public long maxBytes;
  public int maxTime;

  public MultiThreadTransfer(Network network, TcpConfiguration config, TestType resultKind, int threadCount, TestFactory testFactory, boolean timeBased) {
    this.network = network;
    this.threadCount = threadCount;
    this.config = config;
    this.testFactory = testFactory;
    this.resultKind = resultKind;
    this.sampleCount = ClientUtil.getLastElement(config.measurementTimes);
    this.timeBased = timeBased;
    this.maxBytes = config.timeLimit;
    this.maxTime = config.totalSize;
  }

  /**
   * Records elapsed time first so that notifyComplete can use it, then cancels every worker. Each
   * scheduler is shut down, which interrupts its pending interval and UI tasks, and is replaced
   * with a new executor, since a shut-down executor rejects new tasks.
   */
  public void cancel() {
    elapsedTime = System.currentTimeMillis()-startTime;
    this.cancelled = true;
    for (SpeedTest test : tests) {
      test.cancel();
      test.scheduler.shutdownNow();
      test.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    Log.d(TAG, "AUTO SHUTDOWN:" + this);
  }

  /**
   * Sums getDownloaded over all workers, skipping null entries; used for the byte limit and by
   * ProgressReporter.
   */
  public double getBytes () {
    double bytes = 0;
    for (SpeedTest test : tests) {
      if (test == null) {
        continue;
      }
      bytes += test.getDownloaded();
    }
    return bytes;
  }

  public final void notifyComplete(CompletionState completionState) {
    List<BandwidthSample> samples = new ArrayList<>(this.tests.size());

    // One merged sample per configured measurement time, or in time-based mode one per 100 ms of
    // elapsedTime, e.g. 5300 ms gives 53.
    int samplesLength = this.config.measurementTimes.length;
    if (timeBased) {
      samplesLength = (int) elapsedTime / 100;
    }

    for (int i = 0; i < samplesLength; i++) {
      double total = 0;
      long offset = 0;
      double bytes = 0;
      int count = 0;
      // For index i, every non-failed worker that has an i-th measurement adds its size and start
      // time to the sums and its elapsed time to the average. For example, two workers with 1000
      // ms/500 bytes and 1200 ms/700 bytes merge to elapsed 1100 and size 1200.
      for (SpeedTest test : tests) {
        if (!test.failed) {
          TestListener testCallback = test.listener;
          // The cast holds because run gives every test a ThreadTestListener.
          ThreadTestListener threadTestListener = (ThreadTestListener) testCallback;
          List<BandwidthSample> measurements = threadTestListener.measurements;
          if (measurements.size() > i) {
            BandwidthSample sample = measurements.get(i);
            total += sample.elapsed;
            bytes += sample.size;
            offset += sample.startTime;
            count++;
          }
        }
      }
      samples.add(new BandwidthSample(offset, Math.round(total / count), Math.round(bytes)));
    }

    final double speed = ClientUtil.calculateAverageSpeed(samples);
    nullSafeOnComplete(getConfig(this).getListener(), samples, speed, resultKind, threadCount, completionState);

    Log.d(TAG, wrapStringBuilder("COMPLETE SPEED:").append(new Bitrate(speed)).toString());
  }

  /**
   * Static accessors through which ThreadTestListener and ProgressReporter read and write this
   * transfer's state.
   */
  public static long getStartTime(MultiThreadTransfer t1) {
    return t1.startTime;
  }

  public static long setStartTime(MultiThreadTransfer t1, long curTime) {
    return t1.startTime = curTime;
  }

  public static void completeWith(MultiThreadTransfer transfer, CompletionState completionState) {
    transfer.notifyComplete(completionState);
  }

  public static TcpConfiguration getConfig(MultiThreadTransfer t1) {
    return t1.config;
  }

  public static List getTests(MultiThreadTransfer t1) {
    return t1.tests;
  }

  public static AtomicInteger getUiCounter(MultiThreadTransfer t1) {
    return t1.uiCounter;
  }

  public static boolean isCancelled(MultiThreadTransfer t1) {
    return t1.cancelled;
  }

  public static Runnable getUpdateTask(MultiThreadTransfer t1) {
    return t1.updateTask;
  }

  public static AtomicInteger getFinishedCount(MultiThreadTransfer t1) {
    return t1.finishedCount;
  }

  public static AtomicInteger getErrorCount(MultiThreadTransfer t1) {
    return t1.errorCount;
  }

  public static TestType getResultKind(MultiThreadTransfer tr) {
    return tr.resultKind;
  }

  public static int getThreadCount(MultiThreadTransfer tr) {
    return tr.threadCount;
  }

  public static boolean isTimeBased(MultiThreadTransfer tr) {
    return tr.timeBased;
  }

  public static int getSampleCount(MultiThreadTransfer tr) {
    return tr.sampleCount;
  }

  public static int getMaxTime(MultiThreadTransfer tr) {
    return tr.maxTime;
  }

  public static long getMaxBytes(MultiThreadTransfer tr) {
    return tr.maxBytes;
  }

  /**
   * Each notify method logs the call and skips the callback when the listener is null.
   */
  private void nullSafeOnComplete(SpeedTestListener completionListener, List<BandwidthSample> samples, double speed, TestType testType, int currentThreads, CompletionState completionState) {
    Log.d(TAG, "nullSafeOnComplete() called with: completionListener = [" + completionListener + "]");
    if (completionListener != null) {
      completionListener.onComplete(samples, speed, testType, currentThreads, completionState);
    }
  }

  public void notifyError(ErrorListener errorListener, Throwable e) {
    Log.d(TAG, "nullSafeOnError() called with: errorListener = [" + errorListener + "], e = [" + e + "]");
    if (errorListener != null) {
      errorListener.onError(e);
    }
  }

  public void notifyDataUpdates(SpeedTestListener progressListener, BandwidthSample sample, double speed, TestType resultKind, Integer threadCount) {
    Log.d(TAG, "nullSafeOnDataUpdates() called with: progressListener = [" + progressListener + "]");
    if (progressListener != null) {
      progressListener.onDataUpdate(sample, speed, resultKind, threadCount);
    }
  }

  /**
   * Static so that ProgressReporter can report progress; the listener comes from the transfer's
   * config.
   */
  public static void notifyUiProgress(MultiThreadTransfer transfer, int progress) {
    SpeedTestListener progressListener = transfer.config.getListener();
    Log.d(TAG, wrapStringBuilder("nullSafeOnUiProgress() called with: progressListener = [").append(progressListener).append("], progress = [").append(Integer.toString(progress)).append("]").toString());
    if (progressListener != null) {
      progressListener.onUiProgress(progress);
    }
  }

  /**
   * Resets the counters and startTime and replaces the test list, so each run starts from a clean
   * state. startTime stays 0 until onStart sees all workers started.
   */
  public void run() {
    finishedCount.set(0);
    errorCount.set(0);
    uiCounter.set(0);
    startTime = 0;
    tests = new ArrayList<>();
    // Sized to threadCount, so the latch opens only after every worker has counted it down.
    final CountDownLatch latch = new CountDownLatch(threadCount);
    for (int i = 0; i < threadCount; i++) {
      TestListener testListener = new ThreadTestListener();
      final SpeedTest test = testFactory.createTest(testListener);
      tests.add(test);
      new Thread(() -> test.start(network, latch)).start();
    }
  }

  /**
   * Per-worker listener: keeps that worker's measurements for notifyComplete and drives the
   * transfer's shared state through the outer instance.
   */
  private class ThreadTestListener implements TestListener {
    public List<BandwidthSample> measurements;
    public int uiUpdates = 0;

    private ThreadTestListener() {
      // Sized to the number of configured measurement times.
      measurements = new ArrayList<>(getConfig(MultiThreadTransfer.this).measurementTimes.length);
    }

    @Override
    public void onStart(SpeedTest test) {
      // A worker whose startTime is 0 has not started. allStarted takes the failed flag of each
      // such worker in turn, so failed workers, which also call onStart, count as started.
      boolean allStarted = true;
      for (SpeedTest speedTest : (List<SpeedTest>) getTests(MultiThreadTransfer.this)) {
        if (speedTest.startTime == 0) {
          allStarted = speedTest.failed;
        }
      }
      if (allStarted) {
        for (SpeedTest tes : (List<SpeedTest>) getTests(MultiThreadTransfer.this)) {
          // Skips workers already switched to the alternate counter, so timing is set up once per
          // worker even when several onStart calls reach this loop.
          if (!tes.useAltCounter && !tes.cancelled) {
            tes.startTime = System.currentTimeMillis();
            // Replaces the update task with one that calls onIntervalElapsed, first run after
            // intervals[0] ms.
            if (tes.intervals.length > 0) {
              tes.updateTask = () -> tes.onIntervalElapsed();
            }
            if (null != tes.updateTask) {
              tes.nextFuture = tes.scheduler.schedule(tes.updateTask, tes.intervals[0], TimeUnit.MILLISECONDS);
            }
            if (tes.bufferSize > 0) {
              final Runnable uiUpdateTask = () -> tes.reportUiUpdate();
              // Cancels any earlier UI task so that only one fixed-rate task runs, every
              // bufferSize ms.
              if (null != tes.updateFuture) {
                tes.updateFuture.cancel(true);
              }
              tes.updateFuture = tes.scheduler.scheduleAtFixedRate(uiUpdateTask, tes.bufferSize, tes.bufferSize, TimeUnit.MILLISECONDS);
            }
            // From here the worker counts into altBytesCounter, which keeps bytes received before
            // all workers started apart.
            tes.useAltCounter = true;
          }
        }

        // Transfer start time, read by ProgressReporter and by the time limit in onMeasurement.
        setStartTime(MultiThreadTransfer.this, System.currentTimeMillis());
      }
    }

    @Override
    public void onComplete(CompletionState completionState) {
      // Finished workers are counted; when finished plus errored equals threadCount, e.g. 3
      // finished and 1 errored out of 4, the transfer finishes. A CANCELLED state cancels all
      // workers and reports the cancellation.
      if (completionState == FINISHED) {
        int completedTests = getFinishedCount(MultiThreadTransfer.this).incrementAndGet();
        if (getErrorCount(MultiThreadTransfer.this).get() + completedTests == getThreadCount(MultiThreadTransfer.this)) {
          finish();
          return;
        }
      }

      if (completionState == CANCELLED) {
        shutdown();
        completeWith(MultiThreadTransfer.this, completionState);
      }
    }

    private void shutdown() {
      MultiThreadTransfer.this.cancel();
    }

    /** The last thread has ended, at least one of them finished: the transfer is finished. */
    private void finish() {
      // Time-based runs end on a byte or time limit, so progress is set to 100 explicitly.
      if (isTimeBased(MultiThreadTransfer.this)) {
        notifyUiProgress(MultiThreadTransfer.this, 100);
      }
      // shutdown runs first so that cancel has set elapsedTime before notifyComplete reads it.
      shutdown();
      completeWith(MultiThreadTransfer.this, FINISHED);
    }

    @Override
    public void onError(Throwable e) {
      // If every worker errored, the listener gets the error and no completion. If some finished,
      // the last worker to end finishes the transfer normally.
      int completedTests = getErrorCount(MultiThreadTransfer.this).incrementAndGet();
      if (completedTests == getThreadCount(MultiThreadTransfer.this)) {
        shutdown();
        notifyError(getConfig(MultiThreadTransfer.this).getListener(), e);
      } else if (completedTests + getFinishedCount(MultiThreadTransfer.this).get() == getThreadCount(MultiThreadTransfer.this)) {
        finish();
      }
    }

    @Override
    public void onMeasurement(BandwidthSample sample) {
      // Every measurement is kept for notifyComplete; only time-based transfers send data updates
      // and check limits here.
      measurements.add(sample);
      boolean requestedMet = false;
      if (isTimeBased(MultiThreadTransfer.this)) {
        // Sends a data update only while this listener has seen exactly as many UI updates as the
        // shared round counter.
        if (uiUpdates == getUiCounter(MultiThreadTransfer.this).get()) {
          double speed = ClientUtil.calculateAverageSpeed(measurements);
          notifyDataUpdates(getConfig(MultiThreadTransfer.this).getListener(), sample, speed, getResultKind(MultiThreadTransfer.this), getThreadCount(MultiThreadTransfer.this));
        }

        // Cancels all workers once the summed bytes reach maxBytes or the time since startTime
        // reaches maxTime.
        if (getBytes() >= getMaxBytes(MultiThreadTransfer.this)
                || (System.currentTimeMillis() - getStartTime(MultiThreadTransfer.this)) >= getMaxTime(MultiThreadTransfer.this)) {
          requestedMet = true;
        }
      }

      if (requestedMet) {
        shutdown();
      }
    }

    @Override
    public void onUiUpdate(BandwidthSample sample) {
      // After cancellation, UI updates are dropped.
      if (isCancelled(MultiThreadTransfer.this)) {
        cancel();
        Log.e("MultithreadTcpCallback", "UI UPDATE CALLED WHILE CANCELLED");
        return;
      }
      if (getConfig(MultiThreadTransfer.this).getListener() == null) {
        return;
      }
      // Example: with 3 workers and the shared counter at 0, the first worker whose uiUpdates
      // becomes 1 raises the counter to 1 and runs ProgressReporter. The other two also reach 1,
      // which is not above 1, and do nothing, so progress is reported once per round.
      uiUpdates++;
      if (uiUpdates > getUiCounter(MultiThreadTransfer.this).get()) {
        getUiCounter(MultiThreadTransfer.this).incrementAndGet();
        getUpdateTask(MultiThreadTransfer.this).run();
      }
    }
  }
}
