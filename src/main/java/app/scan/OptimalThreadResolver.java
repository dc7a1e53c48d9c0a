/*
 * Finds a worker thread count by measuring throughput with increasing numbers of parallel
 * SpeedTest workers. run creates a handler thread and starts a round at minThreads. Each preTest
 * round posts a progress update, starts that many workers with a listener that ignores results,
 * and schedules a ThreadSamplingTask after timeoutMs. That task records the combined bytes per
 * second and either starts a round with one more thread or calls resolveOptimal. resolveOptimal
 * picks the count with the highest sample and posts it to the TransferStarter callback on the
 * handler thread.
 */
package app.scan;

import android.net.Network;
import android.os.Handler;
import android.util.Log;

import android.os.HandlerThread;

import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import static app.util.AppHelpers.wrapStringBuilder;

public class OptimalThreadResolver implements Cancellable {
  public TestFactory testFactory;
  public Network network;
  public long timeoutMs;
  public int minThreads = 1;
  public int maxThreads = 4;
  public int optimalThreads;
  /**
   * Volatile because it is read on the timer thread that runs ThreadSamplingTask.
   */
  public volatile boolean finished = false;
  /**
   * One combined bytes-per-second sample per round, in order of thread count starting at
   * minThreads.
   */
  public List<Long> samples;
  public final List<SpeedTest> threadTests = new ArrayList<>();
  public final NoOpListener noOpCallback = new NoOpListener();
  public Handler handler;
  /**
   * Set by preTest and passed to the callback, which then delays the transfer start.
   */
  public boolean preTesting = false;

  public OptimalThreadResolver(TestFactory testFactory, Network network, int timeoutMs, int minThreads, int maxThreads) {
    this.testFactory = testFactory;
    this.network = network;
    this.timeoutMs = timeoutMs;
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
  }

  /**
   * Starts the rounds at minThreads on a handler thread of its own; the resolved count goes to the
   * callback through reportResult.
   */
  public void run(ResolveCallback callback) {
    HandlerThread thread = new HandlerThread("OptimalThreadResolver");
    thread.start();
    handler = new Handler(thread.getLooper());
    samples = new ArrayList<>();
    preTest(minThreads, callback);
  }

  @Override
  public void cancel() {
    // Setting finished first keeps a pending sampling task from starting another round; then the
    // current round's workers are cancelled.
    finished = true;
    for (SpeedTest test : threadTests) {
      test.cancel();
    }
  }

  public static void resolveOptimal(OptimalThreadResolver tr, ResolveCallback c) {
    long max = 0;
    for (Long sample : tr.samples) {
      if (sample > max) {
        max = sample;
      }
    }

    // Sample index i stands for minThreads + i threads, e.g. minThreads 1 and samples [100, 180,
    // 170] give 2; on a tie the lower count wins.
    tr.optimalThreads = tr.minThreads + tr.samples.indexOf(max);
    Log.i("OptimalThreadResolver", wrapStringBuilder("Resolved optimal number of threads: ").append(tr.optimalThreads).toString());

    tr.reportResult(c);
  }

  public final void preTest(int threads, ResolveCallback callback) {
    preTesting = true;
    Log.i("OptimalThreadResolver", "Pre-testing with " + threads + " threads");

    handler.post(() -> {
      try {
        // Progress across the range of counts: minThreads 1, maxThreads 4 and 2 threads give 33.
        float progressFloat = (float) (threads - minThreads) / (maxThreads - minThreads) * 100;
        int progress = (int) progressFloat;
        TransferStarter starter = (TransferStarter) callback;
        if (starter.config.getListener() != null) {
          starter.config.getListener().onUiProgress(progress);
        }
      } catch (Exception e) {
        Log.e("OptimalThreadResolver", e.getMessage(), e);
      }
    });

    // Only the current round's workers are kept, so cancel reaches only these.
    threadTests.clear();
    final CountDownLatch latch = new CountDownLatch(threads);
    for (int i = 0; i < threads; i++) {
      final SpeedTest test = testFactory.createTest(noOpCallback);
      threadTests.add(test);
      new Thread(() -> test.start(network, latch)).start();
    }

    new Timer().schedule(new ThreadSamplingTask(this, callback, threads), timeoutMs);
  }

  public final void reportResult(ResolveCallback c) {
    // Delivered on the handler thread; the callback must be a TransferStarter for the cast to
    // succeed.
    handler.post(() -> {
      try {
        ((TransferStarter) c).onComplete(optimalThreads, preTesting);
      } catch (Exception e) {
        Log.e("OptimalThreadResolver", e.getMessage(), e);
      }
    });
  }

  /**
   * Marker interface; the casts in this class accept only a TransferStarter.
   */
  public interface ResolveCallback {
  }

  /**
   * Pre-test workers only need to produce byte counts, so every callback except onError, which
   * logs, does nothing.
   */
  private static class NoOpListener implements TestListener {

    NoOpListener() {
    }

    @Override
    public void onMeasurement(BandwidthSample sample) {

    }

    @Override
    public void onComplete(ScanManager.CompletionState completionState) {

    }

    @Override
    public void onError(Throwable e) {
      Log.e("OptimalThreadResolver", e.getMessage(), e);
    }

    @Override
    public void onStart(SpeedTest test) {

    }

    @Override
    public void onUiUpdate(BandwidthSample sample) {

    }

  }
}
