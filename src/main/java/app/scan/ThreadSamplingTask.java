/*
 * Closes one OptimalThreadResolver round: sums the bytes per second of the round's workers, then
 * stops the search or tries one more thread.
 */
package app.scan;

import java.util.List;
import java.util.TimerTask;

public class ThreadSamplingTask extends TimerTask {
  public final int threadCount;
  public final OptimalThreadResolver.ResolveCallback callback;
  public final OptimalThreadResolver resolver;

  public ThreadSamplingTask(OptimalThreadResolver resolver, OptimalThreadResolver.ResolveCallback callback, int threadCount) {
    this.resolver = resolver;
    this.callback = callback;
    this.threadCount = threadCount;
  }

  @Override
  public void run() {
    if (resolver.finished) {
      return;
    }

    long bytes = 0;
    for (SpeedTest test : resolver.threadTests) {
      bytes += test.getBytesPerSecond();
    }
    // A drop below the previous round ends the search without recording this sample.
    if (resolver.samples.size() > 0) {
      List<Long> samples = resolver.samples;
      if (samples.get(samples.size() - 1) > bytes) {
        cancel();
        OptimalThreadResolver.resolveOptimal(resolver, callback);
        return;
      }
    }

    resolver.samples.add(bytes);

    // Rounds stop at maxThreads; the search resolves among the samples gathered so far.
    if (threadCount >= resolver.maxThreads) {
      OptimalThreadResolver.resolveOptimal(resolver, callback);
    } else {
      resolver.preTest(threadCount + 1, callback);
    }
  }
}
