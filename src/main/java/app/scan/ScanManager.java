/*
 * Starts network measurements and reports their results. A ping run is an RxJava Observable on the
 * IO scheduler: a few warm-up pings check reachability, then each measured ping is emitted and
 * failures are counted. TCP download and upload tests either resolve a thread count first
 * (runOptimalTcpTest) or start one MultiThreadTransfer with the configured minimum thread count
 * (runTcpTest, the "flash" variants). Every start method rejects a null configuration with
 * IllegalStateException before delegating. The notify methods post progress and completion to the
 * main looper, while errors go to the listener on the calling thread.
 */
package app.scan;

import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.scan.config.PingConfiguration;
import app.scan.config.TcpConfiguration;
import app.speedtest.listener.ErrorListener;
import app.speedtest.listener.PingListener;
import app.ping.PingTester;
import app.speedtest.TestResultHandler;
import app.speedtest.TestSession;
import app.sqm2.ClientUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScanManager {
    public static final String TAG = ScanManager.class.getSimpleName();

    /**
     * Direction handed to TransferStarter and MultiThreadTransfer; the start methods pick it by
     * the kind of test they build.
     */
    public enum TestType {
        DOWNLOAD,
        UPLOAD
    }

    public enum CompletionState {
        FINISHED,
        CANCELLED,
        ERROR
    }


    public String label;
    /**
     * Created empty by the constructor; nothing in this class adds to it.
     */
    public CompositeDisposable resultCache;
    /**
     * Each transfer started through runTcpTest is appended here, and this class never removes any.
     */
    public List<MultiThreadTransfer> tests;

    public ScanManager()
    {
        resultCache = new CompositeDisposable();
        tests = new ArrayList<>();
        new HashMap<>();
        entries = new HashMap<>();

        // ClientUtil.errorHandler is static, so every new ScanManager replaces the handler for all
        // instances, and the last one constructed wins.
        ClientUtil.errorHandler = (e) -> {
            // An UndeliverableException is unwrapped so that the log shows the underlying cause
            // rather than the wrapper.
            Throwable t = e instanceof UndeliverableException ? e.getCause() : e;
            Log.w(TAG, "Undeliverable exception received", t);
        };
    }

    public void runOptimalTcpTest(Network connection,  TcpConfiguration configuration, TestFactory factory,
                                   TestFactory optimalThreadFactory, TestType type,
                                   boolean oneTwoParallel) {
        TransferStarter starter = new TransferStarter(this, configuration, connection, type, factory,
                oneTwoParallel);
        Log.i(TAG, "Start resolving optimal number of threads");

        int maxThreads = configuration.getMaxThreads();
        int minThreads = configuration.minThreads;

        // divide pretest time into pieces for each value for streams
        int deviation = Math.round(configuration.getPreTestTimeout() / (maxThreads - minThreads + 1));

        // The resolver gets optimalThreadFactory, while the starter holds the main factory, the
        // type and the oneTwoParallel flag.
        new OptimalThreadResolver(optimalThreadFactory, connection, deviation, minThreads,
                maxThreads).run(starter);
    }

    public void runTcpTest(Network connection,  TcpConfiguration configuration, TestFactory factory,
                            TestType type, boolean flashTest) {
            // Uses configuration.minThreads as the fixed thread count; no resolution step runs.
            MultiThreadTransfer multiThreadTransfer = new MultiThreadTransfer(connection,
                    configuration, type, configuration.minThreads,factory, flashTest);
            String initiator = label;
            // The transfer is recorded before run() is called, so it is in tests even if run()
            // throws.
            tests.add(multiThreadTransfer);
            multiThreadTransfer.run();
    }


    /**
     * Created empty by the constructor; nothing in this class stores entries in it.
     */
    public HashMap<String, Disposable> entries;

    public static HashMap<String, Disposable> getEntries(ScanManager manager) {
        return manager.entries;
    }

    public static String getLabel(ScanManager manager) {
        return manager.label;
    }

    public static CompositeDisposable getResultCache(ScanManager manager) {
        return manager.resultCache;
    }

    public static String getTag() {
        return TAG;
    }

    public static List<MultiThreadTransfer> getTests(ScanManager manager) {
        return manager.tests;
    }

    /**
     * Returns the transfer unchanged; the manager argument is ignored.
     */
    public static MultiThreadTransfer identity(ScanManager manager, MultiThreadTransfer transfer) {
        return transfer;
    }

    public void startPing(PingConfiguration pingConfiguration) {
        Log.d(TAG, "startPing() called with: pingConfiguration = [" + pingConfiguration + "]");
        // A null configuration skips everything and throws IllegalStateException from the else
        // branch.
        if (pingConfiguration != null) {
            final int numberOfPings = pingConfiguration.numberOfPings;
            final int numberOfPingsToIgnore = pingConfiguration.numberOfPingsToIgnore;
            // Number of failures tolerated. For example, 10 pings with 8 required allow 2
            // failures, and a third failure ends the run.
            final int numberOfFailedPings = numberOfPings - pingConfiguration.numberOfPingsRequired;
            final String url = pingConfiguration.url;
            final int timeout = pingConfiguration.timeout;
            ObservableOnSubscribe test = (emitter -> {


                try {
                    List<PingSample> vals = new ArrayList<>();
                    // The timeout is converted to whole seconds and then split per ping, with both
                    // steps truncating. For example, 20000 ms over 4 pings gives 20 / 4 = 5
                    // seconds each.
                    int pingTimeout = (int) TimeUnit.MILLISECONDS.toSeconds((long)timeout) / numberOfPings;

                    int count = 0;
                    int failedCount = 0;
                    // Warm-up pings are collected but never emitted; they only feed the
                    // reachability check below.
                    for (int i = 0; i < numberOfPingsToIgnore; ++i) {
                        if(emitter.isDisposed()) {
                            return;
                        }
                        vals.add(PingTester.getPing(url, pingTimeout));
                    }
                    // check whether every ignored ping failed
                    boolean reachOnly = true;
                    for (PingSample pingSample : vals) {
                        if (pingSample.value != -1) {
                            reachOnly = false;
                        }
                    }

                    if(reachOnly && numberOfPingsToIgnore>0) {
                        // reach only
                        if(!emitter.isDisposed()) {
                            emitter.onError(new Throwable("Ping test failed: " + url +
                                    " cannot be reached"));
                        }
                    } else {
                        // regular ping test
                        while (count < numberOfPings) {
                            // A disposed emitter ends the loop silently, with no onComplete and no
                            // onError.
                            if(emitter.isDisposed()) {
                                return;
                            }
                            PingSample pingSample = PingTester.getPing(url, pingTimeout);

                            Log.d(TAG, "PING VAL:" + pingSample);
                            if(!emitter.isDisposed()) {
                                // A sample is emitted before its failure check, so the observer
                                // also receives the failing sample that ends the run.
                                emitter.onNext(pingSample);
                            }
                            if (pingSample.value == -1) {
                                failedCount++;
                                if (failedCount > numberOfFailedPings) {
                                    // Thrown inside the try, caught below and delivered as
                                    // onError.
                                    throw new RuntimeException("" + failedCount + " pings failed: " +
                                            "required ping count cannot be reached");
                                }
                            }
                            count++;
                        }
                        if(!emitter.isDisposed()) {
                            emitter.onComplete();
                        }
                    }
                } catch (Exception e) {
                    if(!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            });
            // subscribeOn moves the blocking ping loop to an IO thread, so startPing returns at
            // once; results reach the PingObserver built with this manager and the configuration.
            Observable.create(test)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new PingObserver(this, pingConfiguration));
        } else {
            throw new IllegalStateException("A PingConfiguration must be provided to ScanManager");
        }
    }

    public void notifyProgress(PingListener progressListener, PingSample pingSample, int sum) {
        Log.d(TAG, "nullSafeOnProgress() called with: progressListener = [" + progressListener + "], progress = [" + Integer.toString(sum) + "]");
        if (progressListener != null) {
            // The listener must actually be a TestResultHandler, otherwise this cast throws
            // ClassCastException.
            TestResultHandler resultHandler = (TestResultHandler) progressListener;
            Handler progressUpdateHandler = new Handler(Looper.getMainLooper());
            // task, dataBuffer and listener are read now on the calling thread, so the posted
            // runnable uses these references even if the handler's fields change before it runs.
            TestSession task = resultHandler.task;
            var dataBuffer = resultHandler.dataBuffer;
            var listener = resultHandler.listener;
            // reportProgress runs later on the main thread; this method returns without waiting
            // for it.
            progressUpdateHandler.post(() -> {
                resultHandler.reportProgress(task, dataBuffer, sum, pingSample, listener);
            });
        }
    }

    public void notifyCompletion(PingListener completionListener, List<PingSample> results, int failureCount, CompletionState completionState) {
        Log.d(TAG, "nullSafeOnComplete() called with: completionListener = [" + completionListener + "]");
        if (completionListener != null) {
            TestResultHandler resultHandler = (TestResultHandler) completionListener;
            Handler progressUpdateHandler = new Handler(Looper.getMainLooper());
            TestSession task = resultHandler.task;
            var dataBuffer = resultHandler.dataBuffer;
            var listener = resultHandler.listener;
            var finishHandler = resultHandler.finishHandler;
            // reportFinal runs on the main thread with the values read above; completionState is
            // not passed on.
            progressUpdateHandler.post(() -> {
                resultHandler.reportFinal(task, dataBuffer,
                        results, failureCount, listener, finishHandler);
            });
        }
    }

    public void notifyError(ErrorListener errorListener, Throwable e) {
        Log.d(TAG, "nullSafeOnError() called with: errorListener = [" + errorListener + "], e = [" + e + "]");
        if (errorListener != null) {
            // Unlike progress and completion, errors are delivered synchronously on the calling
            // thread.
            errorListener.onError(e);
        }
    }

    public final int[] buildStepSizes(int totalSize) {
        // Builds cumulative sizes in steps of 100. For example, totalSize 350 gives 350 / 100 = 3
        // entries, [100, 200, 300], and the remainder of 50 is dropped.
        int step = 100;
        int[] bytes = new int[0];
        // A totalSize of 100 or less, including zero or a negative value, returns an empty array.
        if (totalSize > step) {
            final long totalTransferredMb = totalSize/step;
            bytes = new int[(int) totalTransferredMb];
            for (int i = 0; i < totalTransferredMb; ++i) {
                int val = step * (i + 1);
                bytes[i] = val;
            }
        }
        return bytes;
    }

    public void startDownload(Network connection, TcpConfiguration downloadConfiguration) {
        Log.d(TAG, "startDownload() called with: downloadConfiguration = [" + downloadConfiguration + "]");
        if (downloadConfiguration != null) {
            // The main factory builds a download test from the configuration alone. The factory
            // used for thread resolution adds a one-element array holding
            // ClientUtil.getLastElement of measurementTimes.
            runOptimalTcpTest(connection, downloadConfiguration, (testConnection) ->
                    new HttpDownloadTest(downloadConfiguration, testConnection),
                    (testConnection) ->
                        new HttpDownloadTest(downloadConfiguration, testConnection, new int[] {
                                ClientUtil.getLastElement(downloadConfiguration.measurementTimes)
                        })
                    ,TestType.DOWNLOAD, false);
        } else {
            throw new IllegalStateException("A DownloadConfiguration must be provided to ScanManager");
        }
    }

    public void startFlashDownload(Network connection, TcpConfiguration downloadConfiguration) {
        Log.d(TAG, "startFlashDownload() called with: downloadConfiguration = [" + downloadConfiguration + "]");
        if (downloadConfiguration != null) {
            // The flash download skips thread resolution and passes the step sizes built from
            // totalSize to each HttpDownloadTest.
            runTcpTest(connection, downloadConfiguration, (testConnection) ->
                            new HttpDownloadTest(downloadConfiguration, testConnection,
                                    buildStepSizes(downloadConfiguration.totalSize)),
                    TestType.DOWNLOAD, true);
        } else {
            throw new IllegalStateException("A DownloadConfiguration must be provided to ScanManager");
        }
    }

    public void startFlashUpload(Network connection, TcpConfiguration uploadConfiguration) {
        Log.d(TAG, "startFlashUpload() called with: uploadConfiguration = [" + uploadConfiguration + "]");
        if (uploadConfiguration != null) {
            // Same as the flash download, but with HttpSpeedTest and TestType.UPLOAD.
            runTcpTest(connection, uploadConfiguration, (testConnection) -> new HttpSpeedTest(uploadConfiguration,
                            testConnection, buildStepSizes(uploadConfiguration.totalSize)),
                    TestType.UPLOAD, true);
        } else {
            throw new IllegalStateException("A UploadConfiguration must be provided to ScanManager");
        }
    }

    public void startUpload(Network connection, TcpConfiguration uploadConfiguration) {
        Log.d(TAG, "startUpload() called with: uploadConfiguration = [" + uploadConfiguration + "]");
        if (uploadConfiguration != null) {
            // Mirrors startDownload with HttpSpeedTest, including the one-element measurementTimes
            // array for the resolver's factory.
            runOptimalTcpTest(connection, uploadConfiguration,
                    (testConnection) -> new HttpSpeedTest(uploadConfiguration, testConnection),
                    (testConnection) -> new HttpSpeedTest(uploadConfiguration, testConnection,
                            new int[] {
                                    ClientUtil.getLastElement(uploadConfiguration.measurementTimes)
                            }),
                    TestType.UPLOAD, false);
        } else {
            throw new IllegalStateException("An UploadConfiguration must be provided to ScanManager");
        }
    }
}
