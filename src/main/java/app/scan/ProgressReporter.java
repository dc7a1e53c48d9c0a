/*
 * Reports a multi-thread transfer's progress. It turns the bytes counted so far into one sample
 * running from the transfer's start until now, and sends that sample's speed as a data update. It
 * then sends a percentage. ThreadTestListener runs it once per UI update round through updateTask.
 */
package app.scan;

import android.util.Log;

import app.sqm2.ClientUtil;

import java.util.ArrayList;
import java.util.List;

import static app.scan.MultiThreadTransfer.TAG;
import static app.scan.MultiThreadTransfer.getConfig;
import static app.scan.MultiThreadTransfer.getMaxBytes;
import static app.scan.MultiThreadTransfer.getMaxTime;
import static app.scan.MultiThreadTransfer.getResultKind;
import static app.scan.MultiThreadTransfer.getSampleCount;
import static app.scan.MultiThreadTransfer.getStartTime;
import static app.scan.MultiThreadTransfer.getThreadCount;
import static app.scan.MultiThreadTransfer.isTimeBased;
import static app.scan.MultiThreadTransfer.notifyUiProgress;
import static app.util.AppHelpers.wrapStringBuilder;

public class ProgressReporter implements Runnable {
  public final MultiThreadTransfer transfer;

  public ProgressReporter(MultiThreadTransfer transfer) {
    this.transfer = transfer;
  }

  @Override
  public void run() {
    final double BYTES = transfer.getBytes();
    // The sample spans startTime to now and covers all workers' bytes, so the speed is the average
    // since every worker started.
    BandwidthSample sample = new BandwidthSample(getStartTime(transfer), (System.currentTimeMillis() - getStartTime(transfer)), Math.round(BYTES));
    List<BandwidthSample> set = new ArrayList<>();
    set.add(sample);
    double speed = ClientUtil.calculateAverageSpeed(set);
    transfer.notifyDataUpdates(getConfig(transfer).getListener(), sample, speed, getResultKind(transfer), getThreadCount(transfer));
    Log.d(TAG, wrapStringBuilder("PROGRESS SPEED:").append(new Bitrate(speed)).toString());

    double progress;

    // Time-based progress takes the larger of byte progress and time progress, each capped at 100,
    // e.g. 25% of maxBytes after 40% of maxTime gives 40.
    if (isTimeBased(transfer)) {
      float percentageBasedOnBytes = (float) BYTES / getMaxBytes(transfer) * 100;
      int floor = (int) Math.floor(percentageBasedOnBytes > 100 ? 100 : percentageBasedOnBytes);
      float percentageBasedOnTime = (float) (System.currentTimeMillis() - getStartTime(transfer)) / getMaxTime(transfer) * 100;
      int progressBasedOnTime = (int) Math.floor(percentageBasedOnTime > 100 ? 100 : percentageBasedOnTime);
      int max = Math.max(floor, progressBasedOnTime);

      progress = Math.floor(max > 100 ? 100 : max);
    } else {
      // Otherwise progress is elapsed milliseconds over sampleCount, capped at 100, e.g. 3000 ms
      // against 10000 gives 30.
      float percentageBasedOnTimeNoUnlimited = (float) (System.currentTimeMillis() - getStartTime(transfer)) / getSampleCount(transfer) * 100;

      progress = Math.floor(percentageBasedOnTimeNoUnlimited > 100 ? 100 : percentageBasedOnTimeNoUnlimited);
    }

    notifyUiProgress(transfer, (int) progress);
  }
}
