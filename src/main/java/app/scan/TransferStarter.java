/*
 * Receives the resolved thread count from OptimalThreadResolver and starts the real transfer. It
 * builds a MultiThreadTransfer with that count, registers it with the owning ScanManager and runs
 * it.
 */
package app.scan;

import android.net.Network;
import android.os.Handler;
import android.util.Log;

import app.scan.ScanManager.TestType;
import app.scan.config.TcpConfiguration;

public class TransferStarter implements OptimalThreadResolver.ResolveCallback {
  public final TestType resultKind;
  public final TcpConfiguration config;
  public final Network network;
  public final TestFactory testFactory;
  public final ScanManager owner;
  public final boolean timeBased;

  public void onComplete(int threads, boolean delayed) {
    Log.i(ScanManager.TAG, "Optimal threads resolved: " + threads);

    final MultiThreadTransfer transfer = new MultiThreadTransfer(network, config, resultKind, threads, testFactory, timeBased);
    ScanManager.getLabel(owner);

    ScanManager.identity(owner, transfer);
    ScanManager.getTests(owner).add(transfer);
    // After pre-testing, the start waits 2000 ms. The no-argument Handler binds to the calling
    // thread's looper, here the resolver's handler thread, since reportResult posts this call
    // there.
    if (delayed) {
      new Handler().postDelayed(transfer::run, 2000);
    } else {
      transfer.run();
    }
  }

  public TransferStarter(ScanManager owner, TcpConfiguration config, Network network, TestType resultKind, TestFactory testFactory, boolean timeBased) {
    this.owner = owner;
    this.config = config;
    this.network = network;
    this.resultKind = resultKind;
    this.testFactory = testFactory;
    this.timeBased = timeBased;
  }
}
