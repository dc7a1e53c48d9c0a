/*
 * Collects ping results from an RxJava stream for ScanManager. It registers the subscription with
 * the owner, appends each PingSample and reports progress as a percentage of numberOfPings. On
 * completion or error it reports the average that PingTester computes over the pings gathered so
 * far.
 */
package app.scan;

import android.util.Log;

import app.scan.config.PingConfiguration;
import app.ping.PingTester;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import static app.util.AppHelpers.wrapStringBuilder;

public class PingObserver implements Observer {
  public final ScanManager owner;
  public final PingConfiguration config;
  public List<PingSample> pings;

  public PingObserver(ScanManager owner, PingConfiguration config) {
    this.owner = owner;
    this.config = config;
    this.pings = new ArrayList<>();
  }

  @Override
  public void onSubscribe(Disposable d) {
    // Stored under the owner's current label and in its result cache, so the owner can dispose the
    // subscription later.
    ScanManager.getEntries(owner).put(ScanManager.getLabel(owner), d);
    ScanManager.getResultCache(owner).add(d);
  }

  @Override
  public void onNext(Object o) {
    PingSample sample = (PingSample) o;
    Log.d(ScanManager.getTag(), wrapStringBuilder("Next ping received: ").append(sample.value).toString());
    pings.add(sample);
    // Progress is the share of configured pings received, e.g. 3 of 10 gives 30.
    owner.notifyProgress(config.getListener(), sample, Math.round(pings.size() * 100f / config.numberOfPings));
  }

  @Override
  public void onError(Throwable e) {
    // The error is reported first, then a completion with ERROR over the partial list.
    owner.notifyError(config.getListener(), e);
    owner.notifyCompletion(config.getListener(), pings,PingTester.getPingAverage(pings, config.numberOfPingsRequired), ScanManager.CompletionState.ERROR);
  }

  @Override
  public void onComplete() {
    owner.notifyCompletion(config.getListener(), pings, PingTester.getPingAverage(pings, config.numberOfPingsRequired),ScanManager.CompletionState.FINISHED);
  }

}
